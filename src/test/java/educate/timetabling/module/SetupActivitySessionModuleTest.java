/*
 * Drives the activity session setup screen through Portal get and post calls, then checks the
 * stored rows with Portal.query and Portal.find. The browseAndEdit helper takes the screen path
 * and a login, so its campus, sessions and rows are kept apart from other tests. The second test
 * calls createCalendarActivityPeriods directly for two campuses. It checks the derived ids,
 * calendar id plus "_" plus campus id for sessions and activity id plus "_" plus campus id for
 * dates, and that a rerun updates the existing date instead of adding another.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.AcademicActivity;
import educate.timetabling.entity.AcademicCalendar;
import educate.timetabling.entity.AcademicCalendarStatus;
import educate.timetabling.entity.ActivitySession;
import educate.timetabling.entity.ActivitySessionDate;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.DeliveryPeriod;
import educate.timetabling.entity.ProgrammeDeliveryType;

public class SetupActivitySessionModuleTest {
	/**
	 * One day-month-year pattern is used both to build entity dates and to match what the screen
	 * renders, e.g. "02-03-2040" posted and later found as "<td>02-03-2040</td>".
	 */
	static final SimpleDateFormat DF = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Saves the session with a fixed path number and parsed bounds; callers rely on the id it
	 * carries after saving to fill sessionId form fields.
	 */
	static Session session(String name, String start, String end) throws Exception {
		Session s = new Session();
		s.setName(name);
		s.setPathNo(10000);
		s.setStartDate(DF.parse(start));
		s.setEndDate(DF.parse(end));
		Portal.save(s);
		return s;
	}

	/** Browses, adds, renames and deletes activity sessions and their dates through the screen at path m. */
	static void browseAndEdit(String m, String login) throws Exception {
		Campus campus = Portal.campusFor(login);
		Session now = StudentRows.current();
		// A far-future session per login, so the first page can be checked for a link to it.
		Session next = session("Next " + login, "01-01-2098", "31-12-2098");
		Portal p = new Portal(login, "admin");
		String page = p.get(m);
		// The landing page must link the new session and must not show the current-session label
		// with nothing after it.
		assertTrue(page.contains("sessionId=" + next.getId() + "\">") && !page.contains("Current session: </p>"));
		page = p.post(m, "command", "addActivitySession", "sessionId", now.getId(), "code", "LEC", "name", "Lectures");
		assertTrue(page.contains("value=\"Lectures\"") && page.contains("value=\"" + now.getId() + "\" selected"));
		// Takes the first activity session of the login's campus, so this relies on that campus
		// holding no other activity session when the test runs.
		ActivitySession a = (ActivitySession) Portal.query("select a from ActivitySession a where a.campus.id = :c", "c", campus.getId()).get(0);
		String id = a.getId();
		assertEquals(now.getId(), a.getSession().getId());
		// Code and name are changed by separate commands, each reading a field whose name carries
		// the row id as suffix, e.g. "code_" + id.
		p.post(m, "command", "updateCode", "activitySessionId", id, "code_" + id, "LAB");
		p.post(m, "command", "updateName", "activitySessionId", id, "name_" + id, "Labs");
		assertTrue(p.get(m + "?command=listActivitySessions&sessionId=" + now.getId()).contains("value=\"LAB\""));
		assertEquals("Labs", Portal.find(ActivitySession.class, id).getName());
		// The date range is posted as day-month-year text and must come back in the same form in
		// one table row.
		page = p.post(m, "command", "addActivityDate", "activitySessionId", id, "startDate", "02-03-2040", "endDate", "09-03-2040");
		assertTrue(page.contains("<td>02-03-2040</td><td>09-03-2040</td>"));
		ActivitySessionDate d = (ActivitySessionDate) Portal.query("select d from ActivitySessionDate d where d.activitySession.id = :a", "a", id).get(0);
		assertEquals(DF.parse("09-03-2040"), d.getEndDate());
		// Deleting a date is a plain GET; the page it returns must no longer list the range.
		assertTrue(!p.get(m + "?command=deleteActivityDate&activitySessionId=" + id + "&activitySessionDateId=" + d.getId()).contains("02-03-2040"));
		assertNull(Portal.find(ActivitySessionDate.class, d.getId()));
		// A date is added again so the later session delete is also shown to remove its dates.
		p.post(m, "command", "addActivityDate", "activitySessionId", id, "startDate", "02-03-2040", "endDate", "09-03-2040");
		// A second login on a campus of its own tries the delete; the session must survive, so
		// deletes are scoped to the user's campus.
		Portal.campusFor(login + "b");
		new Portal(login + "b", "admin").get(m + "?command=deleteActivitySession&activitySessionId=" + id + "&sessionId=" + now.getId());
		assertTrue(Portal.find(ActivitySession.class, id) != null);
		// The owning login's delete removes the session, and every date that pointed to it goes as
		// well.
		assertTrue(!p.get(m + "?command=deleteActivitySession&activitySessionId=" + id + "&sessionId=" + now.getId()).contains("Labs"));
		assertNull(Portal.find(ActivitySession.class, id));
		assertTrue(Portal.query("select d from ActivitySessionDate d where d.activitySession.id = :a", "a", id).isEmpty());
	}

	@Test
	public void browsesAndEditsActivitySessionsAndTheirDates() throws Exception {
		browseAndEdit("/c/educate.timetabling.module.SetupActivitySessionModule", "actsess1");
	}

	@Test
	public void createsActivitySessionsFromTheScheduledCalendarActivities() throws Exception {
		// The second test passes this campus, and another one created later, to
		// createCalendarActivityPeriods.
		Campus campus = Portal.campusFor("actsess2");
		Session session = session("Calendar actsess2", "01-01-2041", "31-12-2041");
		DeliveryPeriod period = new DeliveryPeriod();
		period.setId("DP-AS2");
		period.setDELIVERYPERIODDESC("Term AS2");
		// One calendar has a delivery period and delivery type; noPeriod has neither, to show such
		// calendars are skipped.
		AcademicCalendar calendar = new AcademicCalendar(), noPeriod = new AcademicCalendar();
		calendar.setId("AC-AS2");
		calendar.setDeliveryPeriod(period);
		calendar.setProgrammeDeliveryTypes(new ProgrammeDeliveryType());
		calendar.getProgrammeDeliveryTypes().setProgrammeDeliveryTypeDesc("Part time");
		noPeriod.setId("AC-AS2-none");
		calendar.setStatus(new AcademicCalendarStatus());
		noPeriod.setStatus(new AcademicCalendarStatus());
		// Scheduled flag 1 marks an activity to copy and 0 one to skip; lost is scheduled but sits
		// under the calendar without a period.
		AcademicActivity taught = activity("AA-AS2", calendar, 1), free = activity("AA-AS2-free", calendar, 0), lost = activity("AA-AS2-lost", noPeriod, 1);
		Portal.save(period, calendar, noPeriod, taught, free, lost);
		SetupActivitySessionModule.createCalendarActivityPeriods(new DbPersistence(), session, campus);
		Campus other = Portal.campusFor("actsess2b");
		SetupActivitySessionModule.createCalendarActivityPeriods(new DbPersistence(), session, other);
		// Running for a second campus creates a separate session whose id ends in that campus's
		// id.
		assertEquals(other.getId(), Portal.find(ActivitySession.class, "AC-AS2_" + other.getId()).getCampus().getId());
		ActivitySession a = Portal.find(ActivitySession.class, "AC-AS2_" + campus.getId());
		// The code joins the period description and the delivery type description with ", ".
		assertEquals("Term AS2, Part time", a.getCode());
		assertEquals(campus.getId(), a.getCampus().getId());
		assertEquals(session.getId(), a.getSession().getId());
		assertEquals(taught.getEndDate(), Portal.find(ActivitySessionDate.class, "AA-AS2_" + campus.getId()).getEndDate());
		// The unscheduled activity yields no date, and the calendar without a period yields no
		// session.
		assertNull(Portal.find(ActivitySessionDate.class, "AA-AS2-free_" + campus.getId()));
		assertNull(Portal.find(ActivitySession.class, "AC-AS2-none_" + campus.getId()));
		// The activity's end date is moved in its own committed transaction, so the rerun below
		// reads the new value.
		DbPersistence db = new DbPersistence();
		db.begin();
		db.find(AcademicActivity.class, "AA-AS2").setEndDate(DF.parse("30-06-2041"));
		db.commit();
		SetupActivitySessionModule.createCalendarActivityPeriods(new DbPersistence(), session, campus);
		List<ActivitySessionDate> dates = Portal.query("select d from ActivitySessionDate d where d.activitySession.id = :a", "a", a.getId());
		// The rerun keeps one date row for the session and carries the new end date, so it updates
		// rather than duplicates.
		assertEquals(1, dates.size());
		assertEquals(DF.parse("30-06-2041"), dates.get(0).getEndDate());
	}

	/**
	 * Every activity gets the same February to May 2041 range; only the id, the calendar and the
	 * scheduled flag differ.
	 */
	private static AcademicActivity activity(String id, AcademicCalendar calendar, int scheduled) throws Exception {
		AcademicActivity a = new AcademicActivity();
		a.setId(id);
		a.setAcademicCalendar(calendar);
		a.setScheduled(scheduled);
		a.setStartDate(DF.parse("01-02-2041"));
		a.setEndDate(DF.parse("31-05-2041"));
		return a;
	}
}
