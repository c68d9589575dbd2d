/*
 * Test page for choosing a week: start lists the sessions that have a fixed path number, selects
 * the earliest one, and builds one CalendarView for each month of a hard-coded year for the
 * template. getWeekList works out how many calendar weeks a session spans and only prints the
 * result.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lebah.portal.action.LebahModule;

public class TestSelectWeekModule extends LebahModule {

	private DbPersistence db = new DbPersistence();
	
	private String path = "testSelectWeek";
	
	public TestSelectWeekModule() {
		
	}
	
	public String start() {
		
		List<Session> sessions = db.list("select s from Session s  where s.pathNo = 10000 order by s.startDate");
		
		context.put("sessions", sessions);
		
		// Sessions are ordered by start date, so the earliest is selected; with no matching
		// sessions, get(0) throws IndexOutOfBoundsException.
		Session session = sessions.get(0);
		
		context.put("session", session);
		
		prepareCalendars();
		
		return path + "/start.vm";
	}
	
	private void prepareCalendars() {
		
		int year = 2017;
		
		List<CalendarView> calendars = new ArrayList<CalendarView>();
		
		context.put("calendars", calendars);
		
		// Month indexes run from 0 to 11, and the calendars are added in that order.
		for (int m = 0; m < 12; m++) {
			
			CalendarView cv = new CalendarView(year, m);
			calendars.add(cv);
			
		}
		
	}
	
	private void getWeekList(Session session) {
		
		Date startDate = session.getStartDate();
		Date endDate = session.getEndDate();
		
		System.out.println(startDate + " -- " + endDate);
		
		Calendar start = Calendar.getInstance();
		start.setTime(startDate);
		
		Calendar end = Calendar.getInstance();
		end.setTime(endDate);
		
		long diffMillis = end.getTimeInMillis() - start.getTimeInMillis();
		
		// The day count uses whole 24-hour days, so a daylight-saving shift in the range can
		// remove one day from the count.
		long diffDays = diffMillis / (1000 * 60 * 60 * 24);
		
		long diffWeeks = diffDays / 7;
		
		// The count includes the partial week at the end, so a 20-day span gives 20 / 7 = 2, plus
		// 1, which is 3 weeks.
		diffWeeks += 1;
		
		System.out.println("total weeks = " + diffWeeks);
		
	}
	
	public static void main(String[] args) throws Exception {
		
		int year = 2017;
		int month = 1;
		
		CalendarView cv = new CalendarView(year, month);
		
		System.out.println(cv.getNumberOfDays() + ", " + cv.getStartDay());
		
	}
	
}
