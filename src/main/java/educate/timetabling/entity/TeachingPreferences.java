package educate.timetabling.entity;

import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * The teaching limits and the preferred hours of each weekday (as HHmm text) that a teacher and a
 * teacher group hold.
 */
@MappedSuperclass
@Getter
@Setter
public abstract class TeachingPreferences {
	/**
	 * Plain ints, 0 when unset.
	 */
	private int limitTeachingHours;
	private int limitTeachingHoursWeek;
	private String mondayStartTime;
	private String mondayEndTime;
	private String tuesdayStartTime;
	private String tuesdayEndTime;
	private String wednesdayStartTime;
	private String wednesdayEndTime;
	private String thursdayStartTime;
	private String thursdayEndTime;
	private String fridayStartTime;
	private String fridayEndTime;
	private String saturdayStartTime;
	private String saturdayEndTime;
	private String sundayStartTime;
	private String sundayEndTime;

	/**
	 * Each weekday pairs its own start and end fields. Both must be set for the day to count.
	 */
	public boolean hasMonday() {
		return has(mondayStartTime, mondayEndTime);
	}

	public boolean hasTuesday() {
		return has(tuesdayStartTime, tuesdayEndTime);
	}

	public boolean hasWednesday() {
		return has(wednesdayStartTime, wednesdayEndTime);
	}

	public boolean hasThursday() {
		return has(thursdayStartTime, thursdayEndTime);
	}

	public boolean hasFriday() {
		return has(fridayStartTime, fridayEndTime);
	}

	public boolean hasSaturday() {
		return has(saturdayStartTime, saturdayEndTime);
	}

	public boolean hasSunday() {
		return has(sundayStartTime, sundayEndTime);
	}

	/** Whether the day has its preferred hours (as HHmm text) set. */
	private static boolean has(String start, String end) {
		return start != null && !start.isEmpty() && end != null && !end.isEmpty();
	}
}
