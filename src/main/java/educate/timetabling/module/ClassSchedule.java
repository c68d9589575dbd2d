package educate.timetabling.module;

import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.Room;

import java.util.Date;

/**
 * A class on the calendar, with the colour it is shown in.
 */
public class ClassSchedule extends ClassroomScheduleItem {
	private String backgroundColor;

	/**
	 * The colour is stored as given and not checked.
	 */
	public ClassSchedule(Date date, Date startTime, Date endTime, Subject subject, Room room, String backgroundColor) {
		super(date, startTime, endTime, subject, room);
		this.backgroundColor = backgroundColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}
}
