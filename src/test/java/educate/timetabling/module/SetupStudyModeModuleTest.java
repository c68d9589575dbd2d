/*
 * Adds a study mode and finds it by code. It then updates the code and name through fields
 * suffixed with the mode's id, and checks the stored name and the relisted code.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.StudyMode;

public class SetupStudyModeModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupStudyModeModule";

	@Test
	public void addsListsAndUpdatesStudyModes() throws Exception {
		Portal p = new Portal("mode1", "admin");
		String page = p.post(M, "command", "addStudyMode", "code", "PTX", "name", "Part time X");
		assertTrue(page.contains("value=\"Part time X\""));
		StudyMode m = (StudyMode) Portal.query("select m from StudyMode m where m.code = 'PTX'").get(0);
		assertTrue(p.get(M).contains("name=\"name_" + m.getId() + "\" value=\"Part time X\""));
		// The update reply is plain text whose first line is the status 200, read by splitting on
		// new lines.
		assertEquals(200, Integer.parseInt(p.post(M, "command", "updateStudyMode", "studyModeId", m.getId(),
				"code_" + m.getId(), "DLX", "name_" + m.getId(), "Distance X").split("\n")[0]));
		assertEquals("Distance X", Portal.find(StudyMode.class, m.getId()).getName());
		assertTrue(p.get(M + "?command=listStudyModes").contains("value=\"DLX\""));
	}
}
