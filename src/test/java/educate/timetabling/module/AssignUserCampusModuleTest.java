/*
 * Checks the campus assignment module. Opening an unknown user creates its UserCampusAssign row.
 * Campuses are then added one at a time, removed by id and replaced as a set, and each step is
 * checked on the page and by counting the stored campuses.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.UserCampusAssign;

public class AssignUserCampusModuleTest {
	private static final String M = "/c/educate.timetabling.module.AssignUserCampusModule";

	/**
	 * Size of the campus collection on the user's stored assignment row.
	 */
	private static int campusCount(String userId) {
		return Portal.find(UserCampusAssign.class, userId).getCampuses().size();
	}

	@Test
	public void opensAUserAndAddsAndRemovesCampuses() throws Exception {
		Campus a = Portal.campusFor("assigncampus1");
		Campus b = Portal.campusFor("assigncampus2");
		Portal p = new Portal("assigncampus1", "admin");
		assertTrue(p.get(M).contains("name=\"userId\""));
		assertTrue(p.post(M, "command", "getUser", "userId", "assigncampus3").contains("Campuses of assigncampus3"));
		assertNotNull(Portal.find(UserCampusAssign.class, "assigncampus3"));
		// The same campus is posted twice, so the count of 1 below shows that a repeat is not
		// stored again.
		p.post(M, "command", "assignCampus", "userId", "assigncampus3", "campusId", a.getId());
		String page = p.post(M, "command", "assignCampus", "userId", "assigncampus3", "campusId", a.getId());
		assertTrue(page.contains("<td>" + a.getName() + "</td>"));
		assertEquals(1, campusCount("assigncampus3"));
		page = p.get(M + "?command=removeCampus&userId=assigncampus3&deleteCampusId=" + a.getId());
		assertTrue(!page.contains("<td>" + a.getName() + "</td>"));
		assertEquals(0, campusCount("assigncampus3"));
		// Repeating campusIds posts a list, so the saved set holds both campuses.
		page = p.post(M, "command", "saveCampuses", "userId", "assigncampus3", "campusIds", a.getId(), "campusIds", b.getId());
		assertTrue(page.contains("<td>" + a.getName() + "</td>") && page.contains("<td>" + b.getName() + "</td>"));
		assertEquals(2, campusCount("assigncampus3"));
	}
}
