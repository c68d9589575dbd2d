/*
 * Drives the student class-list screen as an admin through Portal and checks the HTML it returns.
 * StudentRows.withClasses seeds each test's student with classes of section p-L: subject p1 on
 * midMonth(), stored as missed, and subject p2 a day later. It also adds one class of another
 * section. The first test lists a month, then filters that listing by subject. The second lists a
 * date range by subject and checks the message for an unknown matric number.
 */
package educate.timetabling.module;

import static educate.timetabling.module.StudentRows.month;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import educate.Portal;

public class StudentClassroomListModuleTest {
	private static final String M = "/c/educate.timetabling.module.StudentClassroomListModule";

	/**
	 * Counts table rows by splitting on the row opening, which gives one more piece than there are
	 * rows. For example, two rows give three pieces, and subtracting one gives 2.
	 */
	static int rows(String page) {
		return page.split("<tr><td>").length - 1;
	}

	@Test
	public void listsAStudentsClassesOfAMonthWithAttendance() throws Exception {
		StudentRows.withClasses("SCL1", Portal.campusFor("scl1"));
		Portal p = new Portal("scl1", "admin");
		assertTrue(p.get(M).contains("name=\"matricNo\""));
		// The month and year come from midMonth(), with the month already shifted to 1-12, so the
		// listed month holds both seeded class days.
		String page = p.post(M, "command", "listClassrooms", "matricNo", "SCL1", "month", month(Calendar.MONTH), "year", month(Calendar.YEAR));
		assertTrue(page.contains("SCL1 Name of SCL1"));
		// The seeded attendance of 2 on the p1 class is expected to read Absent, while the p2
		// class, which has no attendance row, reads Present.
		assertTrue(page.contains("SCL11 Subject SCL11</td><td>SCL1-L</td><td>Absent") && page.contains("SCL12 Subject SCL12</td><td>SCL1-L</td><td>Present"));
		assertEquals(2, rows(page));
		// One present out of two classes gives the expected 50%.
		assertTrue(page.contains("Present: 1, absent: 1, classes: 2, 50% present"));
		// This post sends only subjectId, so the filtered page depends on the listing from the
		// previous post on the same Portal.
		page = p.post(M, "command", "filterBySubject", "subjectId", "SCL12");
		assertTrue(page.contains("Subject SCL12") && !page.contains("Subject SCL11</td>"));
	}

	@Test
	public void listsAStudentsClassesOfSomeDaysBySubject() throws Exception {
		StudentRows.withClasses("SCL2", Portal.campusFor("scl2"));
		Portal p = new Portal("scl2", "admin");
		SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
		// 86400000 ms is one day, so next is the day of the p2 class.
		String day = f.format(StudentRows.midMonth()), next = f.format(new Date(StudentRows.midMonth().getTime() + 86400000L));
		// With both dates on midMonth() and no subject, only the p1 lecture of that day is
		// expected.
		String page = p.post(M, "command", "listClassroomsBySubject", "matricNo", "SCL2", "date1", day, "date2", day, "subjectId", "");
		assertTrue(page.contains("SCL21 Subject SCL21</td><td>SCL2-L</td><td>Absent") && rows(page) == 1);
		// The range now covers both days, but subjectId narrows the list to the single p2 class.
		page = p.post(M, "command", "listClassroomsBySubject", "matricNo", "SCL2", "date1", day, "date2", next, "subjectId", "SCL22");
		assertTrue(page.contains("Subject SCL22</td><td>SCL2-L</td><td>Present") && rows(page) == 1);
		assertTrue(page.contains("Present: 1, absent: 0, classes: 1, 100% present"));
		assertTrue(p.post(M, "command", "listClassrooms", "matricNo", "NOBODY", "month", "1", "year", "2000").contains("No student has that matric number."));
	}
}
