/*
 * Holds one displayable entry of a classroom schedule: date, start and end times, subject, room,
 * weekday and classroom type. The full constructor moves the clock times of startTime and endTime
 * onto the calendar day of date, and it derives the weekday number and name from date. The Display
 * getters turn these values into text for views.
 */
package educate.timetabling.module;

import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.Room;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ClassroomScheduleItem {
	private Date date;
	private Date startTime;
	private Date endTime;
	private Subject subject;
	private Room room;
	private int day;
	private String dayName;
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so index 0 is
	 * an unused blank.
	 */
	private String[] dayNames = {
		"", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday" , "Friday" , "Saturday"	
	};
	
	private String classroomType;
	
	public ClassroomScheduleItem(){}
	
	public ClassroomScheduleItem(Date date, Date startTime, Date endTime,
			Subject subject, Room room){
		// Delegates with a null classroom type.
		this(date, startTime, endTime, subject, room, null);
	}
	
	public ClassroomScheduleItem(Date date, Date startTime, Date endTime,
			Subject subject, Room room, String classroomType){
		
		// Formatting to text and parsing back joins date's day with the clock time of startTime
		// and endTime. Only minute precision survives, because seconds are not in the pattern.
		String s1 = new SimpleDateFormat("dd-MM-yyyy").format(date);
		String s2 = s1 + " " + new SimpleDateFormat("hh:mm a").format(startTime);
		String s3 = s1 + " " + new SimpleDateFormat("hh:mm a").format(endTime);
		
		this.date = date;
		try {
			this.startTime = new SimpleDateFormat("dd-MM-yyyy hh:mm a").parse(s2);
			this.endTime = new SimpleDateFormat("dd-MM-yyyy hh:mm a").parse(s3);
		} catch (ParseException e){
			e.printStackTrace();
		}
		
		this.subject = subject;
		this.room = room;
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// A date that falls on a Monday gives day 2 and dayName "Monday".
		this.day = c.get(Calendar.DAY_OF_WEEK);
		this.dayName = dayNames[day];
		this.classroomType = classroomType;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public Room getRoom() {
		return room;
	}

	public void setRoom(Room room) {
		this.room = room;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public String getDayName() {
		return dayName;
	}
	
	public void setDayName(String dayName) {
		this.dayName = dayName;
	}
	
	/**
	 * Each Display getter builds a new SimpleDateFormat with the same pattern the constructor
	 * uses.
	 */
	public String getDateDisplay(){
		return new SimpleDateFormat("dd-MM-yyyy").format(date);
	}
	
	public String getStartTimeDisplay(){
		return new SimpleDateFormat("hh:mm a").format(startTime);
	}
	
	public String getEndTimeDisplay(){
		return new SimpleDateFormat("hh:mm a").format(endTime);
	}

	public String getClassroomType() {
		return classroomType;
	}
	
	public void setClassroomType(String classroomType) {
		this.classroomType = classroomType;
	}
}
