package educate.timetabling.module;

import educate.timetabling.entity.Classroom;

import java.util.Date;

/**
 * A classroom on the calendar: the date its slot falls on and the days since the timetable's start.
 * Ordered by date, then by the slot's column.
 */
public class XClassroom implements Comparable<XClassroom> {
	private Classroom classroom;
	private Date date;
	private int day;
	private int posX;

	/**
	 * Takes posX from the classroom's slot, so the classroom must have one.
	 */
	public XClassroom(Classroom classroom, Date date, int day) {
		this(classroom, date, day, classroom.getSlot().getPosX());
	}

	public XClassroom(Classroom classroom, Date date, int day, int posX) {
		this.classroom = classroom;
		this.date = date;
		this.day = day;
		this.posX = posX;
	}

	public Classroom getClassroom() {
		return classroom;
	}

	public Date getDate() {
		return date;
	}

	public int getDay() {
		return day;
	}

	public int getPosX() {
		return posX;
	}

	/**
	 * On equal dates the lower column comes first: posX 1 sorts before posX 3.
	 */
	public int compareTo(XClassroom other) {
		int byDate = date.compareTo(other.date);
		return byDate != 0 ? byDate : Integer.compare(posX, other.posX);
	}
}
