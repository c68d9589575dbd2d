/*
 * Blocks Tuesday of one slot for the Full time study mode only. It then checks that the slot's own
 * Tuesday flag and the Part time mode stay unblocked, both in storage and on the slot list of each
 * mode.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.StudyMode;
import educate.timetabling.entity.SlotTime;

public class SetupSlotTimeStudyModeModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupSlotTimeStudyModeModule";

	@Test
	public void blocksDaysForOneStudyModeOnly() throws Exception {
		SlotTime t = SetupSlotTimeModuleTest.slot(Portal.campusFor("slotmode1").getState(), 1, "08:00:00", "09:00:00");
		StudyMode full = new StudyMode(), part = new StudyMode();
		full.setName("Full time SM1");
		part.setName("Part time SM1");
		Portal.save(full, part);
		String id = t.getId();
		Portal p = new Portal("slotmode1", "admin");
		assertTrue(p.get(M).contains("studyModeId=" + full.getId() + "\">"));
		assertTrue(p.get(M + "?command=getSlotTimes&studyModeId=" + full.getId()).contains("8:00 AM - 9:00 AM"));
		// studyModeId chooses which mode's flags are set; the form field is the same
		// blockedTuesday_<id> as on the plain slot time screen.
		String page = p.post(M, "command", "setBlocked", "studyModeId", full.getId(), "slotTimeId", id, "blockedTuesday_" + id, "1");
		assertTrue(page.contains("blocked for Full time SM1 on:\n Tue</p>"));
		t = Portal.find(SlotTime.class, id);
		assertTrue(t.getBlockedTuesday(full) && !t.getBlockedTuesday(part) && !t.getBlockedTuesday());
		assertTrue(p.get(M + "?command=getSlotTimes&studyModeId=" + full.getId()).contains("name=\"blockedTuesday_" + id + "\" value=\"1\" checked"));
		assertTrue(!p.get(M + "?command=getSlotTimes&studyModeId=" + part.getId()).contains("checked"));
	}
}
