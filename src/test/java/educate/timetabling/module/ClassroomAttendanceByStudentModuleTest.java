/*
 * Checks the attendance-by-student module. It covers the matric number form, one month of a named
 * student's attendance, the signed-in student's own record when the number is blank, and the
 * unknown-number message. It also checks that a class on the first day of a month counts in that
 * month.
 */
package educate.timetabling.module;

import static educate.timetabling.module.StudentRows.month;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.ClassroomSection;

public class ClassroomAttendanceByStudentModuleTest {
	private static final String M = "/c/educate.timetabling.module.ClassroomAttendanceByStudentModule";

	@Test
	public void showsAStudentsAttendanceOfAMonthAndTheSignedInStudentsOwn() throws Exception {
		StudentRows.withClasses("CAB1", Portal.campusFor("CAB1"));
		Portal p = new Portal("CAB1", "student");
		assertTrue(p.get(M + "?matricNo=CAB1").contains("name=\"matricNo\" value=\"CAB1\""));
		String[] when = { "month", month(Calendar.MONTH), "year", month(Calendar.YEAR) };
		String page = p.post(M + "?command=getAttendance&matricNo=CAB1", when);
		assertTrue(page.contains("Subject CAB11</td><td>CAB1-L</td><td>Absent") && page.contains("Subject CAB12</td><td>CAB1-L</td><td>Present"));
		// A blank matric number falls back to the signed-in student, CAB1, who has one present and
		// one absent class.
		page = p.post(M + "?command=getAttendance&matricNo=", when);
		assertTrue(page.contains("CAB1 Name of CAB1") && page.contains("Present: 1, absent: 1, classes: 2"));
		assertTrue(p.post(M + "?command=getAttendance&matricNo=NO-CAB1", when).contains("No student has that matric number."));
	}

	@Test
	public void aMonthBeginsAtMidnightOnItsFirstDay() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// The session runs 90 days from 2037-01-01 and so covers 1 March.
		Session s = ClassWeek.session("CAB2", f.parse("2037-01-01"));
		Subject subject = StudentRows.subject("CAB2");
		ClassroomSection lecture = StudentRows.section("CAB2-L");
		StudentRows.enrol(s, "CAB2", lecture, subject);
		// The class is dated 2037-03-01 at midnight, so asking for month 3 finds it only if the
		// month's lower bound includes 00:00 on day 1.
		StudentRows.place(s, Portal.campusFor("CAB2"), subject, lecture, f.parse("2037-03-01"), null);
		String page = new Portal("CAB2", "student").post(M + "?command=getAttendance&matricNo=", "month", "3", "year", "2037");
		assertTrue(page.contains("Subject CAB2</td><td>CAB2-L</td><td>Present"));
	}
}
