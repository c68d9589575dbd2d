/*
 * Week arithmetic for sessions. It counts how many weeks a session spans and which week has been
 * reached today, both numbered from 1.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.TimetableSession;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TTUtil {

	public int getNumberOfWeeksInSession(Session session){
		
		Date startDate = session.getStartDate();
		Date endDate = session.getEndDate();
		
		GregorianCalendar  calendar = new GregorianCalendar();
		Calendar startDateCal = Calendar.getInstance();
		startDateCal.setTime(startDate);
		
		GregorianCalendar  calendar2 = new GregorianCalendar();
		Calendar endDateCal = Calendar.getInstance();
		
        endDateCal.setTime(endDate);
        long milisec1 = startDateCal.getTimeInMillis();
        long milisec2 = endDateCal.getTimeInMillis();
        long milisecPerDay = 24 * 60 * 60 * 1000;
        long diff = milisec2 - milisec1;
        // Integer division turns the millisecond gap into whole days, then whole weeks, and adding
        // one numbers them from 1. For example, dates 69 days apart give 9 whole weeks, so 10.
        long days = diff / milisecPerDay;
        long weeks = days / 7;
      
        return (int)(weeks + 1);
	}
	
	public int getCurrentWeekOfSession(Session session){
		DbPersistence persistence = new DbPersistence();
		
		
		Date sessionStartDate = session.getStartDate();
		Date sessionEndDate = session.getEndDate();
		
		
		GregorianCalendar  calendar = new GregorianCalendar();
		Calendar startDateCal = Calendar.getInstance();
		startDateCal.setTime(sessionStartDate);
		
		// The current week counts from the TimetableSession start date, not the Session's. For
		// example, 13 days after it gives 13/7 = 1, so week 2.
		TimetableSession ts = (TimetableSession) persistence.get("select t from TimetableSession t where t.session.id = '" + session.getId() + "'");
		
		if (ts!=null){
			Date startDate = ts.getStartDate();
			
			Calendar start = Calendar.getInstance();
			start.setTime(startDate);
			Calendar end = Calendar.getInstance();
			long milisec1 = start.getTimeInMillis();
			long milisec2 = end.getTimeInMillis();
	        long milisecPerDay = 24 * 60 * 60 * 1000;
	        long diff = milisec2 - milisec1;
	        long days = diff / milisecPerDay;
	        // A start date up to six days in the future gives a negative gap that truncates to 0
	        // weeks, which still reads as week 1.
	        long weeks = days / 7;
	      
	        return (int)(weeks + 1);
		}
		
		// A session with no TimetableSession is treated as week 1.
		return 1;
	}
}
