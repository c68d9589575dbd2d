/*
 * Puts three classes into a ClassWeek for login tct1: one taught by tct1's teacher, one taught by
 * another teacher with tct1's teacher passed as an extra argument, and one by the other teacher
 * alone. Signed in as a lecturer, the page is expected to show the first two and not the third.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Teacher;

public class TeacherClassroomTimetableModuleTest {

	@Test
	public void showsTheSignedInTeachersClassesOfThisWeek() throws Exception {
		ClassWeek w = new ClassWeek("tct1", null, 0);
		Teacher other = new Teacher();
		Portal.save(other);
		w.put("TCT1", 2, 1, new Date(), w.teacher, w.room, null);
		w.put("TCT2", 2, 2, new Date(), other, w.room, null, w.teacher);
		// TCT3 involves only the other teacher, so it must not appear.
		w.put("TCT3", 4, 1, new Date(), other, w.room, null);
		String page = new Portal("tct1", "lecturer").get("/c/educate.timetabling.module.TeacherClassroomTimetableModule");
		assertTrue(page.contains("My teaching timetable this week") && page.contains("Teacher: Teacher tct1"));
		assertTrue(page.contains("TCT1") && page.contains("TCT2") && !page.contains("TCT3"));
	}
}
