/*
 * Checks the activity session list: browsing and editing reuse the scenario from
 * SetupActivitySessionModuleTest, and only academic calendars whose status type is 1 are listed,
 * not those of type 0.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.AcademicCalendar;
import educate.timetabling.entity.AcademicCalendarStatus;
import educate.timetabling.entity.DeliveryPeriod;

public class ListActivitySessionModuleTest {
	private static final String M = "/c/educate.timetabling.module.ListActivitySessionModule";

	@Test
	public void browsesAndEditsActivitySessionsAndTheirDates() throws Exception {
		SetupActivitySessionModuleTest.browseAndEdit(M, "actlist1");
	}

	@Test
	public void listsTheActiveAcademicCalendars() throws Exception {
		Portal.campusFor("actlist2");
		SetupActivitySessionModuleTest.session("A actlist2", "01-01-2042", "31-12-2042");
		SetupActivitySessionModuleTest.session("B actlist2", "01-01-2043", "31-12-2043");
		// The type 1 calendar must appear under its period description; the type 0 one must not
		// appear at all.
		calendar("AL2-on", 1);
		calendar("AL2-off", 0);
		String page = new Portal("actlist2", "admin").get(M);
		assertTrue(page.contains("<td>Period AL2-on</td>") && !page.contains("AL2-off"));
	}

	/**
	 * Saves a delivery period and an academic calendar under the same id; the period's description
	 * "Period <id>" is the text the list shows, and type goes into a new status.
	 */
	private static void calendar(String id, int type) {
		DeliveryPeriod period = new DeliveryPeriod();
		period.setId(id);
		period.setDELIVERYPERIODDESC("Period " + id);
		AcademicCalendar c = new AcademicCalendar();
		c.setId(id);
		c.setDeliveryPeriod(period);
		c.setStatus(new AcademicCalendarStatus());
		c.getStatus().setType(type);
		Portal.save(period, c);
	}
}
