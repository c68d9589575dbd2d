/*
 * Checks that the list-by-subject module shows a subject code form and, for a posted code, lists
 * only the students enrolled in that subject; an unknown code gets a message.
 */
package educate.sis.module;

import static educate.timetabling.module.StudentRows.enrol;
import static educate.timetabling.module.StudentRows.subject;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;

public class ListStudentBySubjectModuleTest {
	private static final String M = "/c/educate.sis.module.ListStudentBySubjectModule";

	@Test
	public void listsTheStudentsTakingASubjectThisSession() throws Exception {
		Portal.campusFor("bysubj1");
		Subject subject = subject("LSB1");
		enrol("LSB1-A", subject);
		// LSB1-B takes a different subject, so its absence from the page shows the filter works.
		enrol("LSB1-B", subject("LSB1X"));
		Portal p = new Portal("bysubj1", "admin");
		assertTrue(p.get(M).contains("name=\"subjectCode\""));
		String page = p.post(M, "command", "getStudents", "subjectCode", "LSB1");
		assertTrue(page.contains("Students of LSB1 Subject LSB1") && page.contains("<td>LSB1-A</td><td>Name of LSB1-A</td>"));
		assertTrue(!page.contains("LSB1-B"));
		assertTrue(p.post(M, "command", "getStudents", "subjectCode", "NONE1").contains("No subject has that code."));
	}
}
