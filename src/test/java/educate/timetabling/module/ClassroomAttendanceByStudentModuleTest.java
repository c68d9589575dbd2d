package educate.timetabling.module;

import static educate.timetabling.module.StudentRows.month;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import educate.Portal;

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
		page = p.post(M + "?command=getAttendance&matricNo=", when);
		assertTrue(page.contains("CAB1 Name of CAB1") && page.contains("Present: 1, absent: 1, classes: 2"));
	}
}
