/*
 * Checks the printable week timetable, whose encodeParam is a semicolon list that starts with the
 * session id and week number. A subject id in the third place keeps only that subject's classes, a
 * teacher id in the sixth only that teacher's, and a student id in the seventh only the sections
 * the student is enrolled in. With only session and week, everything is printed with no filter
 * heading. With no parameters, the current week of the current session is printed, and asking for
 * a week with no slots makes them.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import educate.Portal;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;
import educate.enrollment.entity.StudentStatusType;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.SubjectSection;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotClassroom;
import educate.timetabling.entity.SlotWeek;
import educate.timetabling.entity.TimetableSession;
import lebah.db.UniqueID;

public class PrintTimeTableModuleTest {
	private static final String M = "/c/educate.timetabling.module.PrintTimeTableModule?encodeParam=";
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Saves a session lasting 100 days from start, in milliseconds, and its timetable session
	 * beginning on the same date.
	 */
	private static Session session(String name, long start) {
		Session s = new Session();
		s.setName(name);
		s.setPathNo(10000);
		s.setStartDate(new Date(start));
		s.setEndDate(new Date(start + 100 * DAY));
		TimetableSession t = new TimetableSession();
		t.setSession(s);
		t.setStartDate(s.getStartDate());
		Portal.save(s, t);
		return s;
	}

	/**
	 * Saves a subject under a fresh unique id with the given code.
	 */
	private static Subject subject(String code) {
		Subject s = new Subject();
		s.setId(UniqueID.getUID());
		s.setCode(code);
		Portal.save(s);
		return s;
	}

	/** A class of the subject and section in the slot at posX of Monday, week 1. */
	private static Classroom place(Campus campus, SlotWeek week, int posX, Subject subject, Teacher teacher, ClassroomSection section) {
		Slot slot = new Slot();
		slot.setSlotWeek(week);
		// Each call gets its own slot: posX tells the classes apart, and posY 1 keeps them all on
		// the first day.
		slot.setPosX(posX);
		slot.setPosY(1);
		Classroom c = new Classroom();
		c.setCampus(campus);
		c.setSubject(subject);
		c.setTeacher(teacher);
		c.setClassroomSection(section);
		c.setSlot(slot);
		SlotClassroom sc = new SlotClassroom();
		sc.setSlot(slot);
		sc.setClassroom(c);
		Portal.save(slot, c, sc);
		return c;
	}

	@Test
	public void printsAWeekOfASessionFilteredBySubjectTeacherOrStudent() throws Exception {
		Campus campus = Portal.campusFor("print1");
		// The session starts 200 days from now, so its timetable is reached only through its
		// explicit id.
		Session session = session("Print session", System.currentTimeMillis() + 200 * DAY);
		SlotWeek week = new SlotWeek();
		week.setSession(session);
		week.setWeekNumber(1);
		Teacher teacher = new Teacher();
		teacher.setName("Teacher print1");
		Portal.save(week, teacher);
		Subject px = subject("PX-print1");
		// PX has a teacher but no section; both PY classes have no teacher, so the teacher filter
		// must print PX alone.
		place(campus, week, 1, px, teacher, null);
		Subject other = subject("PY-print1");
		ClassroomSection lecture = StudentRows.section("Lecture print1");
		place(campus, week, 2, other, null, lecture);
		place(campus, week, 3, other, null, StudentRows.section("Tutorial print1"));
		Student student = new Student();
		student.setId(UniqueID.getUID());
		StudentStatus status = new StudentStatus();
		status.setId(UniqueID.getUID());
		status.setStudent(student);
		status.setSession(session);
		status.setType(new StudentStatusType());
		StudentSubject enrolment = new StudentSubject();
		enrolment.setId(UniqueID.getUID());
		enrolment.setStudentStatus(status);
		enrolment.setSubject(other);
		// Only the lecture section is listed, so the student filter must show PY's lecture but not
		// its tutorial.
		enrolment.getClassroomSections().add(lecture);
		enrolment.setSection(new SubjectSection());
		enrolment.getSection().setId(UniqueID.getUID());
		Portal.save(student, status, enrolment.getSection(), enrolment);
		Portal p = new Portal("print1", "admin");
		String s = session.getId() + ";1;";
		// The null fields are sent as the literal text "null".
		String page = p.get(M + s + px.getId() + ";null;null;null;null");
		assertTrue(page.contains("Timetable of Print session, week 1") && page.contains("PX-print1") && !page.contains("PY-print1"));
		page = p.get(M + s + "null;null;null;" + teacher.getId() + ";null");
		assertTrue(page.contains("Teacher: Teacher print1") && page.contains("PX-print1") && !page.contains("PY-print1"));
		// Trailing fields may be left off; the subject filter still applies.
		page = p.get(M + s + other.getId());
		assertTrue(page.contains("Subject: ") && page.contains("PY-print1") && !page.contains("PX-print1"));
		page = p.get(M + s + "null;null;null;null;" + student.getId());
		assertTrue(page.contains("PY-print1 Lecture print1") && !page.contains("Tutorial print1") && !page.contains("PX-print1"));
		page = p.get(M + session.getId() + ";1");
		assertTrue(page.contains("PX-print1") && page.contains("PY-print1") && !page.contains("Subject: "));
	}

	@Test
	public void printsTheCurrentWeekOfTheCurrentSessionAndMakesTheSlotsOfANewWeek() throws Exception {
		Session current = StudentRows.current(), later = session("Later print2", System.currentTimeMillis() + 200 * DAY);
		Portal.campusFor("print2");
		// The current session's timetable began 10 days ago: days 0–6 are week 1 and days 7–13
		// week 2, so day 10 gives week 2.
		Portal p = new Portal("print2", "admin");
		// The current session's timetable began 10 days ago.
		assertTrue(p.get("/c/educate.timetabling.module.PrintTimeTableModule").contains("Timetable of " + current.getName() + ", week 2</h1>"));
		// Printing week 3 of the later session also leaves saved slots for that week, which the
		// query below finds.
		assertTrue(p.get(M + later.getId() + ";3").contains("Timetable of Later print2, week 3</h1>"));
		assertFalse(Portal.query("select s from Slot s where s.slotWeek.session.id = :s and s.slotWeek.weekNumber = 3", "s", later.getId()).isEmpty());
	}
}
