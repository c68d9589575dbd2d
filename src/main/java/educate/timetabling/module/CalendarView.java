package educate.timetabling.module;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A month of a year (month 0 is January): how many days it has and the weekday of its first day
 * (Calendar.SUNDAY is 1).
 */
public class CalendarView {
	private int numberOfDays;
	private int startDay;

	public CalendarView(int year, int month) {
		// GregorianCalendar is lenient by default, so an out-of-range month rolls over: month 12
		// is January of the next year. A leap-year February gives 29 days.
		Calendar first = new GregorianCalendar(year, month, 1);
		numberOfDays = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		startDay = first.get(Calendar.DAY_OF_WEEK);
	}

	public int getNumberOfDays() {
		return numberOfDays;
	}

	public int getStartDay() {
		return startDay;
	}
}
