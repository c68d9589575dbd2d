/*
 * Links a campus to a learning centre and unlinks it again through GET commands, checking the page
 * each returns and the centre's stored campus count.
 */
package educate.timetabling.module;

import static educate.timetabling.module.SetupCampusesModule2Test.row;
import static org.junit.Assert.*;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.LearningCentre;

public class SetupCampusLearningCentreModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupCampusLearningCentreModule";
	private static final String Q = M + "?command=";

	@Test
	public void linksAndUnlinksCampusesOfACentre() throws Exception {
		String c = Portal.campusFor("lc1").getId();
		// The row helper gives the centre the fixed id "lc1" and no parent, so the centre is
		// linked to no campus at first.
		Portal.save(row(new LearningCentre(), "lc1", "lc1 centre", null));
		Portal p = new Portal("lc1", "admin");
		assertTrue(p.get(M).contains("lc1 centre") && p.get(Q + "listCentres").contains("centreId=lc1"));
		assertTrue(p.get(Q + "listCampuses&centreId=lc1").contains("Campuses of lc1 centre"));
		// The page returned by addCampus already lists the linked campus.
		assertTrue(p.get(Q + "addCampus&centreId=lc1&campusId=" + c).contains("<td>Campus of lc1<br></td>"));
		assertEquals(1, Portal.find(LearningCentre.class, "lc1").getCampuses().size());
		assertTrue(p.get(Q + "listCampuses&centreId=lc1").contains("removeCampus&centreId=lc1&campusId=" + c));
		// The removeCampus page must drop the campus, and the stored count returns to zero.
		assertFalse(p.get(Q + "removeCampus&centreId=lc1&campusId=" + c).contains("Campus of lc1"));
		assertEquals(0, Portal.find(LearningCentre.class, "lc1").getCampuses().size());
	}
}
