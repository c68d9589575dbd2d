/*
 * Command-line run that loads the Session with id "2016", prints how many weeks it spans, and
 * makes sure a TimetableSession exists for it anchored on the Monday of its first week. It then
 * prints the first and last date of week 31 counted from that anchor. The week count, the Monday
 * alignment and the week-window arithmetic are done inline against the live database through one
 * DbPersistence.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.TimetableSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SetupTimetableTester {
	public static void main(String[] args) throws Exception{
		DbPersistence persistence = new DbPersistence();
		Session session = persistence.find(Session.class, "2016");
		
		Date dateStart = session.getStartDate();
		Date dateEnd = session.getEndDate();
		
		Calendar start = Calendar.getInstance();
		start.setTime(dateStart);
		
		Calendar end = Calendar.getInstance();
		end.setTime(dateEnd);
		
		long milliseconds1 = start.getTimeInMillis();
        long milliseconds2 = end.getTimeInMillis();
        // Elapsed time between session start and end in milliseconds, divided below by 86,400,000
        // to get whole days, truncating any remainder.
        long diff = milliseconds2 - milliseconds1;

        // Convert milliseconds to days
        long diffDays = diff / (24 * 60 * 60 * 1000);
        
        // Partial weeks count as a full week. For example, 13 days gives 13/7 = 1, plus 1 = 2
        // weeks, and a span under 7 days still gives 1.
        long totalWeeks = (diffDays / 7) + 1;
        System.out.println("We have total weeks of = " + totalWeeks);
        
        Date date2 = new SimpleDateFormat("dd-MM-yyyy").parse("28-07-2016");
        System.out.println(date2);
        
		// Fixed week number whose Monday-to-Sunday dates are printed at the end.
		int weeks = 31;
		
		TimetableSession ts = (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + session.getId() + "'");
		// The Monday anchor is computed and stored only when the session has no TimetableSession
		// yet.
		if (ts == null) {
			Date currentStartDate = session.getStartDate();
			Calendar calendarStartDate = Calendar.getInstance();
			calendarStartDate.setTime(currentStartDate);
			// DAY_OF_WEEK runs from 1 (Sunday) through 2 (Monday) to 7 (Saturday).
			int day = calendarStartDate.get(Calendar.DAY_OF_WEEK);
			
			// Tuesday to Saturday step back: Thursday (5) gives 2-5 = -3, three days back to
			// Monday. Sunday (1) gives 2-1 = +1, forward to the next day. A Monday start is kept.
			if (day > Calendar.MONDAY) {
			    // Calculate number of days back to the Monday of this week
			    int daysUntilMonday = Calendar.MONDAY - day;
			    calendarStartDate.add(Calendar.DAY_OF_WEEK, daysUntilMonday);
			      
			} else if (day == Calendar.SUNDAY){
			    // 1 day to monday
			    int daysUntilMonday = Calendar.MONDAY - day;
			    calendarStartDate.add(Calendar.DAY_OF_WEEK, daysUntilMonday);
			}
			
			Date date = calendarStartDate.getTime();
			
			Calendar calendarStartDate2 = Calendar.getInstance();
			calendarStartDate2.setTime(date);
			
			int day2 = calendarStartDate2.get(Calendar.DAY_OF_WEEK);
			if (day2 == Calendar.MONDAY) {
				// Existing rows only get their start date moved. New ones are persisted inside the
				// same begin/commit pair.
				TimetableSession timetableSession = (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + session.getId() + "'");
				// not exist create it
				if (timetableSession == null) {
					timetableSession = new TimetableSession();
					
					persistence.begin();
					timetableSession.setSession(session);
					timetableSession.setStartDate(calendarStartDate2.getTime());
					persistence.persist(timetableSession);
					persistence.commit();
				} else {
					// already exist update only
					persistence.begin();
					timetableSession.setStartDate(calendarStartDate2.getTime());
					persistence.commit();
				}
			} else {
				System.out.println("Invalid date selected... not MONDAY!");
			}
			
			// Reloaded so the week calculation below uses the stored row. It stays null if nothing
			// was written.
			ts = (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + session.getId() + "'");
		}
		
		if (ts != null) {
			Date currentStartDate = ts.getStartDate();
			
			// Days from the anchor to the week's Monday: week 31 gives (31-1)*7 = 210 days.
			int weekDay = (weeks - 1) * 7;
			
			Calendar startDate = GregorianCalendar.getInstance();
			startDate.setTime(currentStartDate);
			startDate.add(Calendar.DAY_OF_WEEK, weekDay);
			Date currentDateInWeeks = startDate.getTime();
	        System.out.println("date start = "  + startDate.getTime());
	        
	        Calendar endDate = GregorianCalendar.getInstance();
			endDate.setTime(startDate.getTime());
			// Six days after the week's first day, so the printed range spans seven days.
			endDate.add(Calendar.DAY_OF_WEEK, 6);
	        System.out.println("date end = "  + endDate.getTime());
		} else {
			System.out.println("Start Date not set!");
		}
	}
}
