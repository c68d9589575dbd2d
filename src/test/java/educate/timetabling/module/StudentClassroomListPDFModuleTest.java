/*
 * Fetches the class-list PDF module by GET with a one-day range on midMonth() and an empty
 * subject. It expects the output to name the student and the range, and to hold only that day's
 * missed SCP11 class.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import educate.Portal;

public class StudentClassroomListPDFModuleTest {

	@Test
	public void printsAStudentsClassesOfSomeDays() throws Exception {
		StudentRows.withClasses("SCP1", Portal.campusFor("scp1"));
		Portal p = new Portal("scp1", "admin");
		String day = new SimpleDateFormat("dd-MM-yyyy").format(StudentRows.midMonth());
		String page = p.get("/c/educate.timetabling.module.StudentClassroomListPDFModule?studentId=SCP1&date1=" + day + "&date2=" + day + "&subjectId=");
		// The returned text begins with the response status, which is expected to be 200 here.
		assertTrue(page.startsWith("200") && page.contains("SCP1 Name of SCP1, " + day + " to " + day));
		assertTrue(page.contains("Subject SCP11</td><td>SCP1-L</td><td>Absent") && !page.contains("Subject SCP12"));
	}
}
