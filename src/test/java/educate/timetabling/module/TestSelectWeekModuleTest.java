/*
 * Creates a session spanning 2044, then opens the week-selection page as an admin. It expects the
 * session name and one heading per month up to Month 12, each month drawn as a table starting on
 * Sunday.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;

public class TestSelectWeekModuleTest {
	@Test
	public void showsTheMonthsOfTheYear() throws Exception {
		SetupActivitySessionModuleTest.session("Weeks SW1", "01-01-2044", "31-12-2044");
		String page = new Portal("selweek1", "admin").get("/c/educate.timetabling.module.TestSelectWeekModule");
		assertTrue(page.contains("Weeks SW1") && page.contains("<h3>Month 12</h3>"));
		// Blank cells pad the first row until the weekday of day 1.
		assertTrue(page.contains("<h3>Month 2</h3>\n<table border=\"1\">\n<tr><th>Sun</th><th>Mon</th><th>Tue</th><th>Wed</th><th>Thu</th><th>Fri</th><th>Sat</th></tr>\n"
				+ "<tr><td></td><td></td><td></td><td>1</td>"));
		// The month's last row closes at 28, and the next heading follows straight after its
		// table.
		assertTrue(page.contains("<td>28</td></tr>\n</table>\n<h3>Month 3</h3>"));
	}
}
