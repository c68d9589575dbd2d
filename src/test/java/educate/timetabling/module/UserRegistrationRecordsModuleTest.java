/*
 * Tests the screen that creates and edits timetable users. The campus helper seeds a
 * student-system AIMCampus mapped to a timetable Campus, a UserCampus for the login, and an
 * AIMDepartment linked to a timetable Department through a Division on that campus. Forms post the
 * AIM ids. The tests check that saving resolves them to the timetable campus and departments and
 * writes the login's role, secondary roles and password. They also check that edits keep the
 * password, and cover edit, find, department listing, and a delete that keeps the user.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Department;
import educate.timetabling.entity.Division;
import educate.timetabling.entity.TimetableUser;
import educate.timetabling.entity.UserCampus;
import lebah.portal.db.UserData;

public class UserRegistrationRecordsModuleTest {
	private static final String M = "/c/educate.timetabling.module.UserRegistrationRecordsModule";

	/** A campus of the student system, the timetable campus that maps it, and one department of each. */
	private static Object[] campus(String name) {
		// Every id and name carries the given name, so the rows of different tests do not collide.
		AIMCampus aimCampus = new AIMCampus();
		aimCampus.setId("aim-" + name);
		aimCampus.setName("AIM " + name);
		Campus campus = new Campus();
		campus.setName("Campus of " + name);
		campus.setAimCampus(aimCampus);
		UserCampus userCampus = new UserCampus();
		userCampus.setUserId(name);
		userCampus.setCampus(campus);
		AIMDepartment aimDepartment = new AIMDepartment();
		aimDepartment.setId("aimdept-" + name);
		aimDepartment.setName("AIM dept " + name);
		Division division = new Division();
		division.setId("div-" + name);
		division.setCampus(campus);
		Department department = new Department();
		department.setId("dept-" + name);
		department.setName("Dept " + name);
		department.setDivision(division);
		department.setAimDepartment(aimDepartment);
		Portal.save(aimCampus, campus, userCampus, aimDepartment, division, department);
		// Callers cast by position: 0 is the Campus, 1 the AIMCampus, 2 the AIMDepartment, 3 the
		// Department.
		return new Object[] { campus, aimCampus, aimDepartment, department };
	}

	private static TimetableUser user(String userId) {
		// Returns the first user with that userId, or null when none matches.
		List<TimetableUser> users = Portal.query("select u from TimetableUser u where u.userId = :u", "u", userId);
		return users.isEmpty() ? null : users.get(0);
	}

	@Test
	public void addsAUserWithCampusAndDepartment() throws Exception {
		Object[] c = campus("reguser1");
		Portal p = new Portal("reguser1", "admin");
		assertTrue(p.get(M + "?command=add").contains("value=\"aim-reguser1\""));
		// An empty recordId makes a new user. The campus and department are named by their AIM
		// ids.
		String page = p.post(M, "command", "save", "recordId", "", "userId", "reguser2", "name", "Rena", "email", "r@x",
				"role", "lecturer", "secondaryRoles", "admin", "campusIds", "aim-reguser1", "departmentIds", "aimdept-reguser1");
		assertTrue(page.contains("<td>reguser2</td><td>Rena</td><td>r@x</td><td>lecturer</td><td>" + ((Campus) c[0]).getName()));
		TimetableUser u = user("reguser2");
		// The AIM department is expected to resolve to the timetable Department that maps it.
		assertEquals("Dept reguser1", u.getDepartments().iterator().next().getName());
		assertEquals("AIM dept reguser1", u.getAimDepartments().get(0).getName());
		// Adding a user is expected to create a UserCampus row for it that points at the mapped
		// timetable campus.
		assertEquals(((Campus) c[0]).getId(), SetupUserCampusModuleTest.campusesOf("reguser2").get(0).getCampus().getId());
		assertEquals("lecturer", UserData.getUser("reguser2").getRole());
		assertArrayEquals(new String[] { "admin" }, UserData.getUser("reguser2").getSecondaryRoles());
		String password = UserData.getUser("reguser2").getPassword();
		// The stored password is only required to differ from the user id.
		assertNotEquals("reguser2", password);
		// Saving the existing record with no password field must leave the stored password as it
		// was.
		p.post(M, "command", "save", "recordId", u.getId(), "userId", "reguser2", "name", "Rena B", "role", "lecturer");
		assertEquals(password, UserData.getUser("reguser2").getPassword());
	}

	@Test
	public void editsFindsListsDepartmentsAndKeepsUsers() throws Exception {
		Object[] a = campus("reguser3");
		Object[] b = campus("reguser4");
		TimetableUser u = new TimetableUser();
		u.setUserId("reguser5");
		u.setName("Old name");
		// The user starts with campus a, and the save below moves it to campus b.
		u.getAimCampuses().add((AIMCampus) a[1]);
		TimetableUser other = new TimetableUser();
		other.setUserId("reguser6");
		Portal.save(u, other);
		Portal p = new Portal("reguser3", "admin");
		assertTrue(p.get(M + "?command=edit&recordId=" + u.getId()).contains("value=\"Old name\""));
		// The new AIM campus replaces the old one and brings its timetable campus. Unlike the add
		// case, no UserCampus row is expected.
		p.post(M, "command", "save", "recordId", u.getId(), "userId", "reguser5", "name", "New name", "role", "lecturer",
				"secondaryRoles", "lecturer", "campusIds", "aim-reguser4");
		TimetableUser saved = user("reguser5");
		assertEquals("New name", saved.getName());
		assertEquals("aim-reguser4", saved.getAimCampuses().get(0).getId());
		assertEquals(((Campus) b[0]).getId(), saved.getCampuses().get(0).getId());
		assertTrue(SetupUserCampusModuleTest.campusesOf("reguser5").isEmpty());
		String page = p.get(M + "?command=edit&recordId=" + u.getId());
		assertTrue(page.contains("value=\"lecturer\" checked") && page.contains("value=\"aim-reguser4\" checked"));

		// The name search is expected to match regardless of case. reguser6 has no name, so it
		// stays out.
		page = p.post(M, "find_name", "new NAME");
		assertTrue(page.contains("<td>reguser5</td>") && !page.contains("reguser6"));
		// Departments are listed by timetable campus id, so only campus b's department appears.
		page = p.get(M + "?command=listDepartments&ttUserId=" + u.getId() + "&campusIds=" + ((Campus) b[0]).getId());
		assertTrue(page.contains("<li>Dept reguser4</li>") && !page.contains("Dept reguser3"));
		// After delete, the list still shows the user, and the row is expected to remain stored.
		assertTrue(p.get(M + "?command=delete&recordId=" + u.getId()).contains("<td>reguser5</td>"));
		assertNotNull(user("reguser5"));
	}
}
