/*
 * Builds a week of classes with ClassWeek for login sct1 and enrols sct1 only in the subject of
 * the first class. It then signs in as a student and checks that this week's timetable shows that
 * class and not the other.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Classroom;

public class StudentClassroomTimetableModuleTest {

	@Test
	public void showsTheSignedInStudentsClassesOfThisWeek() throws Exception {
		ClassWeek w = new ClassWeek("sct1", null, 0);
		Classroom taken = w.put("SCT1", 3, 1, new Date(), w.teacher, w.room, null);
		w.put("SCT2", 3, 2, new Date(), w.teacher, w.room, null);
		// The enrolment uses the ClassWeek session and section, so the taken class matches the
		// student's session and section, and SCT2 stays out.
		StudentRows.enrol(w.session, "sct1", w.section, taken.getSubject());
		String page = new Portal("sct1", "student").get("/c/educate.timetabling.module.StudentClassroomTimetableModule");
		assertTrue(page.contains("<p>sct1, " + w.session.getName() + "</p>") && page.contains("Student: sct1"));
		assertTrue(page.contains("SCT1 Lecture sct1") && !page.contains("SCT2"));
	}
}
