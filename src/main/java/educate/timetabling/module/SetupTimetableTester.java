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
		Session session = (Session) persistence.find(Session.class, "2016");
		
		Date dateStart = session.getStartDate();
		Date dateEnd = session.getEndDate();
		
		Calendar start = Calendar.getInstance();
		start.setTime(dateStart);
		
		Calendar end = Calendar.getInstance();
		end.setTime(dateEnd);
		
		long milliseconds1 = start.getTimeInMillis();
        long milliseconds2 = end.getTimeInMillis();
        long diff = milliseconds2 - milliseconds1;

        // Convert milliseconds to days
        long diffDays = diff / (24 * 60 * 60 * 1000);
        
        long totalWeeks = (diffDays / 7) + 1;
        System.out.println("We have total weeks of = " + totalWeeks);
        
        Date date2 = new SimpleDateFormat("dd-MM-yyyy").parse("28-07-2016");
        System.out.println(date2);
        
        Session session1 = session;
		int weeks = 31;
		
		DbPersistence persistence1 = persistence;
		TimetableSession ts = (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + session1.getId() + "'");
		if (ts == null) {
			Session session2 = session1;
			Date currentStartDate = session1.getStartDate();
			Calendar calendarStartDate = Calendar.getInstance();
			calendarStartDate.setTime(currentStartDate);
			int day = calendarStartDate.get(Calendar.DAY_OF_WEEK);
			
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
			
			Session session3 = session2;
			DbPersistence persistence2 = persistence1;
			Calendar calendarStartDate2 = Calendar.getInstance();
			calendarStartDate2.setTime(date);
			
			int day2 = calendarStartDate2.get(Calendar.DAY_OF_WEEK);
			if (day2 == Calendar.MONDAY) {
				TimetableSession timetableSession = (TimetableSession) persistence2.get("select t from TimetableSession t where t.session.id = '" + session3.getId() + "'");
				// not exist create it
				if (timetableSession == null) {
					timetableSession = new TimetableSession();
					
					persistence2.begin();
					timetableSession.setSession(session3);
					timetableSession.setStartDate(calendarStartDate2.getTime());
					persistence2.persist(timetableSession);
					persistence2.commit();
				} else {
					// already exist update only
					persistence2.begin();
					timetableSession.setStartDate(calendarStartDate2.getTime());
					persistence2.commit();
				}
			} else {
				System.out.println("Invalid date selected... not MONDAY!");
			}
			
			ts = (TimetableSession) persistence1.get("select t from TimetableSession t where t.session.id = '" + session1.getId() + "'");
		}
		
		if (ts != null) {
			Date currentStartDate = ts.getStartDate();
			
			int weekDay = (weeks - 1) * 7;
			
			Calendar startDate = GregorianCalendar.getInstance();
			startDate.setTime(currentStartDate);
			startDate.add(Calendar.DAY_OF_WEEK, weekDay);
			Date currentDateInWeeks = startDate.getTime();
	        System.out.println("date start = "  + startDate.getTime());
	        
	        Calendar endDate = GregorianCalendar.getInstance();
			endDate.setTime(startDate.getTime());
			endDate.add(Calendar.DAY_OF_WEEK, 6);
	        System.out.println("date end = "  + endDate.getTime());
		} else {
			System.out.println("Start Date not set!");
		}
	}
}
