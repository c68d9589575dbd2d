/*
 * Checks that the timetable display opens on week 13 of the current session and prints each day's
 * date as a row header with that day's classes beside it.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import educate.Portal;

public class DisplayTimeTableModuleTest {

	@Test
	public void showsTheDaysOfWeek13OfTheCurrentSessionWithTheirClasses() throws Exception {
		ClassWeek w = new ClassWeek("dt1", null, 13);
		w.put("DT1", 2, 1, null, null, w.room, null);
		Calendar tuesday = Calendar.getInstance();
		tuesday.setTime((Date) Portal.query("select t.startDate from TimetableSession t where t.session.id = :id", "id", w.session.getId()).get(0));
		// Week 13 begins 12 × 7 = 84 days after the timetable start; one more day gives day 2 of
		// that week, where DT1 was put.
		tuesday.add(Calendar.DATE, 12 * 7 + 1);
		String page = new Portal("dt1", "admin").get("/c/educate.timetabling.module.DisplayTimeTableModule");
		// The header shows the date through Date.toString, so the expected text is built the same
		// way.
		assertTrue(page.contains("<tr><th>" + tuesday.getTime() + "</th>\n<td>DT1 Lecture dt1 <br></td>"));
	}
}
