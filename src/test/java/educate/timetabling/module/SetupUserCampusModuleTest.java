/*
 * Exercises the module that links users to campuses: listing, assigning, reassigning and deleting.
 * Each change is checked both in the rendered rows and by querying UserCampus records directly.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.UserCampus;

public class SetupUserCampusModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupUserCampusModule";

	/**
	 * Reads assignments straight from storage, so the counts and ids checked below do not depend
	 * on what the page renders.
	 */
	static List<UserCampus> campusesOf(String userId) {
		return Portal.query("select uc from UserCampus uc where uc.userId = :u", "u", userId);
	}

	@Test
	public void assignsThenReassignsAUsersCampus() throws Exception {
		// campusFor is relied on to leave a UserCampus row for the named user, which is why
		// usercampus1 already appears in the first listing.
		Campus first = Portal.campusFor("usercampus1");
		Campus second = Portal.campusFor("usercampus2");
		Portal p = new Portal("usercampus1", "admin");
		assertTrue(p.get(M).contains("<td>usercampus1</td><td>" + first.getName() + "</td>"));
		String page = p.post(M, "command", "assignUserCampus", "userId", "usercampus3", "campusId", first.getId());
		assertTrue(page.contains("<td>usercampus3</td><td>" + first.getName() + "</td>"));
		// A second assignment for the same user replaces the first rather than adding to it.
		// Exactly one row must remain, and it must point at the second campus.
		page = p.post(M, "command", "assignUserCampus", "userId", "usercampus3", "campusId", second.getId());
		assertTrue(page.contains("<td>usercampus3</td><td>" + second.getName() + "</td>"));
		assertEquals(1, campusesOf("usercampus3").size());
		assertEquals(second.getId(), campusesOf("usercampus3").get(0).getCampus().getId());
	}

	@Test
	public void deletesAnAssignment() throws Exception {
		Portal.campusFor("usercampus4");
		Portal p = new Portal("usercampus4", "admin");
		// The id of the row that campusFor created is needed because deletion works by
		// userCampusId, not by user.
		String id = campusesOf("usercampus4").get(0).getId();
		String page = p.get(M + "?command=deleteUserCampus&userCampusId=" + id);
		// The response text must begin with 200 and must no longer list the user.
		assertTrue(page.startsWith("200") && !page.contains("<td>usercampus4</td>"));
		assertTrue(campusesOf("usercampus4").isEmpty());
	}
}
