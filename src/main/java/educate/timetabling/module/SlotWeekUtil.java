package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.TimetableSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SlotWeekUtil {
	/**
	 * Get total weeks by getting differences weeks from two dates in Session
	 * 
	 * @param session
	 * @return total weeks
	 */
	public static int getTotalWeeks(Session session)
	{
		Date dateStart = session.getStartDate();
		Date dateEnd = session.getEndDate();
 
		Calendar startCal = new GregorianCalendar();
		Calendar endCal = new GregorianCalendar();
		startCal = GregorianCalendar.getInstance() ;
		startCal.setTime(dateStart);
		endCal = GregorianCalendar.getInstance() ;
		endCal.setTime(dateEnd);
 
		// get differences in milliseconds
		long differencesInMilliSeconds = endCal.getTimeInMillis() - startCal.getTimeInMillis(); 

        // Convert milliseconds to days
        long diffDays = differencesInMilliSeconds / (24 * 60 * 60 * 1000);
        long totalWeeks = (diffDays / 7) + 1;
		
		return (int) totalWeeks;
	}
	
	/**
	 * Get the week number of the given date
	 * calculation: date - start date of the timetable session
	 * 
	 * @param persistence
	 * @param session
	 * @param date
	 * @return week number of the date
	 */
	public static int getWeekOfGivenDate(DbPersistence persistence, Session session, Date date)
	{
		Date dateStart = session.getStartDate();
		Date dateEnd = session.getEndDate();
		
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(dateStart);

		TimetableSession timetableSession = (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + session.getId() + "'");
		
		if (timetableSession == null) {
			// Creates the timetable session when missing. If that still yields null, week 1 is
			// returned.
			timetableSession = SlotWeekUtil.createTimetableSession(persistence, session);
		}
		
        if (timetableSession != null) {
        	Date currentStartDate = timetableSession.getStartDate();
        
        	startCal = GregorianCalendar.getInstance() ;
        	startCal.setTime(currentStartDate);
		
        	Calendar dateCal = GregorianCalendar.getInstance();
        	dateCal.setTime(date);
		
        	// get differences in milliseconds
        	long differencesInMilliSeconds = dateCal.getTimeInMillis() - startCal.getTimeInMillis(); 

        	// Convert milliseconds to days
        	long diffDays = differencesInMilliSeconds / (24 * 60 * 60 * 1000);
        	
        	long totalWeeks = (diffDays / 7) + 1;
		
        	return (int) totalWeeks;
        } else {
        	return 1;
        }
	}
	
	/**
	 * Stores or updates the session's timetable start as the Monday from getStartDateOfSession.
	 * Returns null only when that date is not a Monday.
	 */
	public static TimetableSession createTimetableSession(DbPersistence persistence, Session session) {
		TimetableSession ts = null;
		
		Date date = getStartDateOfSession(session);
		Calendar startDate = GregorianCalendar.getInstance();
		startDate.setTime(date);
		
		int day = startDate.get(Calendar.DAY_OF_WEEK);
		
		// SHOULD BE MONDAY !!!!!
		if (day == Calendar.MONDAY) {
			ts = (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + session.getId() + "'");
			// not exist create it
			if (ts == null) {
				ts = new TimetableSession();
				
				persistence.begin();
				ts.setSession(session);
				ts.setStartDate(startDate.getTime());
				persistence.persist(ts);
				persistence.commit();
			} else {
				// already exist update only
				persistence.begin();
				ts.setStartDate(startDate.getTime());
				persistence.commit();
			}
		} else {
			System.out.println("Invalid date selected... not MONDAY!");
		}
		
		return ts;
	}
	
	/**
	 * Monday of the session's start week. Wednesday (4) adds -2, while Sunday (1) adds +1 and so
	 * becomes the following Monday.
	 */
	public static Date getStartDateOfSession(Session session) {
		Date currentStartDate = session.getStartDate();
		Calendar startDate = GregorianCalendar.getInstance();
		startDate.setTime(currentStartDate);
		
		// Calculate the Monday of the week the session starts in
		int day = startDate.get(Calendar.DAY_OF_WEEK);
			
		if (day > Calendar.MONDAY) {
			// Calculate number of days back to the Monday of this week
			int daysUntilMonday = Calendar.MONDAY - day;
			startDate.add(Calendar.DAY_OF_WEEK, daysUntilMonday);
			      
		} else if (day == Calendar.SUNDAY){
			// 1 day to monday
			int daysUntilMonday = Calendar.MONDAY - day;
			startDate.add(Calendar.DAY_OF_WEEK, daysUntilMonday);
		}
		
		return startDate.getTime();
	}
	
	/**
	 * Manual check: prints the weeks of session "2016" and the week number of a fixed date.
	 */
	public static void main(String[] args) throws Exception {
		DbPersistence persistence = new DbPersistence();
		Session session = persistence.find(Session.class, "2016");
		
		int totalWeeks = SlotWeekUtil.getTotalWeeks(session);
		System.out.println("Total Weeks = " + totalWeeks);
		
		Date date = new SimpleDateFormat("dd-MM-yyyy").parse("03-10-2016");
		int weekOfDate = SlotWeekUtil.getWeekOfGivenDate(persistence, session, date);
		System.out.println("Week Of Given Date = " + weekOfDate);
		
		SlotUtil.getSlotWeek(persistence, session, weekOfDate);
		
	}

}
