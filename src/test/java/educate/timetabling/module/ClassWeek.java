package educate.timetabling.module;

import java.sql.Time;
import java.util.Date;

import educate.Portal;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomGroupFaculty;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.SlotWeek;
import educate.timetabling.entity.StudentSubjectGroup;
import educate.timetabling.entity.TimetableSession;

/** One week of a timetable on a user's new campus: two slot times, a teacher, a room and a group, and classes put in. */
public class ClassWeek {
	/**
	 * Kept long so multiples such as 90 * DAY (7,776,000,000 ms) stay out of int arithmetic.
	 */
	public static final long DAY = 24 * 3600 * 1000L;
	public final Campus campus;
	public final Session session;
	public final int week;
	public final Teacher teacher = new Teacher();
	public final Room room = new Room();
	public final ClassroomGroupFaculty group = new ClassroomGroupFaculty();
	public final StudentSubjectGroup subjectGroup = new StudentSubjectGroup();
	public final ClassroomSection section = new ClassroomSection();
	public final SlotWeek slotWeek = new SlotWeek();

	/** A week of the given session, or of the current one (StudentRows.current()); week 0 is the week of today. */
	public ClassWeek(String login, Session given, int weekNumber) {
		campus = Portal.campusFor(login);
		session = given != null ? given : StudentRows.current();
		// get(0) throws if the session has no TimetableSession row, so the session must come from
		// session() or already have one.
		Date start = (Date) Portal.query("select t.startDate from TimetableSession t where t.session.id = :id", "id", session.getId()).get(0);
		// Weeks count from 1. A start 10 days ago gives 10 / 7 = 1, plus 1 = week 2.
		week = weekNumber > 0 ? weekNumber : (int) ((System.currentTimeMillis() - start.getTime()) / DAY / 7) + 1;
		// Columns 1 and 2 of the campus's state run 08:00-09:00 and 09:00-10:00; put() places
		// classes by these columns.
		SlotTime first = slotTime(1, "08:00:00", "09:00:00"), second = slotTime(2, "09:00:00", "10:00:00");
		ClassroomType type = new ClassroomType();
		type.setSlotCount(1);
		section.setName("Lecture " + login);
		section.setClassroomType(type);
		teacher.setName("Teacher " + login);
		teacher.setUserId(login);
		room.setName("Room " + login);
		Program program = new Program();
		program.setId("P-" + login);
		program.setName("Programme " + login);
		program.setLevel(new educate.sis.struct.entity.Level());
		group.setName("Group " + login);
		group.setProgram(program);
		subjectGroup.setFacultyGroup(group);
		slotWeek.setSession(session);
		slotWeek.setWeekNumber(week);
		// Each entity is listed after those it refers to: type before section, program before
		// group, group before subject group.
		Portal.save(first, second, type, section, teacher, room, program, group, subjectGroup, slotWeek);
	}

	/** A session of the timetable (path 10000) of 90 days from the start, with its timetable start. */
	public static Session session(String name, Date start) {
		Session session = new Session();
		session.setName("Session " + name);
		session.setPathNo(10000);
		session.setStartDate(start);
		// 90 days is 12 weeks and 6 days, which the timetable shows as 13 weeks.
		session.setEndDate(new Date(start.getTime() + 90 * DAY));
		TimetableSession ts = new TimetableSession();
		ts.setSession(session);
		ts.setStartDate(start);
		Portal.save(session, ts);
		return session;
	}

	/**
	 * A slot time belongs to the campus's state, not to the campus itself.
	 */
	private SlotTime slotTime(int posX, String start, String end) {
		SlotTime time = new SlotTime();
		time.setState(campus.getState());
		time.setPosX(posX);
		time.setStartTime(Time.valueOf(start));
		time.setEndTime(Time.valueOf(end));
		return time;
	}

	/** A class of a new subject in the slot at day posY, column posX of this week, dated the given day; its co-teachers and class teachers. */
	public Classroom put(String code, int posY, int posX, Date date, Teacher teacher, Room room, StudentSubjectGroup group, Object... coTeachers) {
		Slot slot = new Slot();
		slot.setCampus(campus);
		slot.setSlotWeek(slotWeek);
		slot.setPosX(posX);
		slot.setPosY(posY);
		slot.setSlotDate(date);
		Subject subject = new Subject();
		subject.setId(code);
		subject.setCode(code);
		subject.setName("Subject " + code);
		Classroom c = new Classroom();
		c.setSlot(slot);
		c.setCampus(campus);
		c.setSubject(subject);
		c.setClassroomSection(section);
		c.setTeacher(teacher);
		c.setRoom(room);
		// Any Teacher goes in as a co-teacher, and anything else is cast to ClassTeacher, so
		// another type throws ClassCastException.
		for (Object t : coTeachers) {
			if (t instanceof Teacher) c.getCoTeachers().add((Teacher) t); else c.getClassTeachers().add((ClassTeacher) t);
		}
		// A null group leaves the class out of every student group, which group and programme
		// filters rely on.
		if (group != null) {
			c.getStudentSubjectGroups().add(group);
		}
		// The slot and subject are saved before the class that refers to them.
		Portal.save(slot, subject, c);
		return c;
	}
}
