/*
 * Checks that a signed-in user can switch their recorded campus to another one listed on their
 * TimetableUser. A user with no record gets one from the same command. The stored choice is read
 * back through SetupUserCampusModuleTest.campusesOf.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.TimetableUser;

public class ChangeAssignUserCampusModuleTest {
	private static final String M = "/c/educate.timetabling.module.ChangeAssignUserCampusModule";

	@Test
	public void changesMyCampusToAnotherOfMine() throws Exception {
		Campus home = Portal.campusFor("mycampus1");
		Campus other = Portal.campusFor("mycampus2");
		TimetableUser me = new TimetableUser();
		me.setUserId("mycampus1");
		me.getCampuses().add(home);
		me.getCampuses().add(other);
		// Both campuses belong to the user, so the one not current is offered as an option.
		Portal.save(me);
		Portal p = new Portal("mycampus1", "staff");
		String page = p.get(M);
		assertTrue(page.contains("Campus: " + home.getName()) && page.contains("<option value=\"" + other.getId() + "\">"));
		page = p.post(M, "command", "assignUserCampus", "campusId", other.getId());
		assertTrue(page.contains("<td>mycampus1</td><td>" + other.getName() + "</td>"));
		assertEquals(other.getId(), SetupUserCampusModuleTest.campusesOf("mycampus1").get(0).getCampus().getId());
		assertTrue(p.get(M).contains("Campus: " + other.getName()));
	}

	@Test
	public void givesACampusToAUserWithoutOne() throws Exception {
		Campus campus = Portal.campusFor("mycampus3");
		Portal p = new Portal("mycampus4", "staff");
		// No TimetableUser exists for mycampus4, so the page first reports it as not registered.
		assertTrue(p.get(M).contains("not registered"));
		p.post(M, "command", "assignUserCampus", "campusId", campus.getId());
		// The first stored campus of the user is the one just posted.
		assertEquals(campus.getId(), SetupUserCampusModuleTest.campusesOf("mycampus4").get(0).getCampus().getId());
	}
}
