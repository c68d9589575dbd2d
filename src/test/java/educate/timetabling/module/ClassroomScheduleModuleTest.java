/*
 * Checks the class schedule modules for admins and students. Helpers build a campus whose state
 * has slot 1 at 08:00-09:00, a student in a session dated relative to today, and classes that the
 * student is tied to through a StudentSubject row linking a section. The tests expect several
 * things: only classes of the student's subjects dated within their session are listed, they are
 * ordered by time, actual times show when set, a student always gets their own schedule, and an
 * unknown or out-of-session student gets an empty page.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.time.LocalDate;
import java.util.Date;

import org.junit.Test;

import educate.Portal;
import educate.enrollment.entity.Biodata;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;
import educate.enrollment.entity.StudentStatusType;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;

public class ClassroomScheduleModuleTest {
	/**
	 * Base path; Module, StudentModule or PDFModule is appended to reach each module.
	 */
	private static final String M = "/c/educate.timetabling.module.ClassroomSchedule";

	/** Midnight of the day n days from today. */
	static Date days(int n) {
		// java.sql.Date.valueOf gives local midnight of that day, so days(0) is today at 00:00.
		return java.sql.Date.valueOf(LocalDate.now().plusDays(n));
	}

	/** A campus for the login whose state has slot 1 at 08:00-09:00. */
	static Campus campus(String login) {
		Campus campus = Portal.campusFor(login);
		// Column 1 of the campus's state runs 08:00-09:00, which is what classes without actual
		// times are expected to show.
		SlotTime t = new SlotTime();
		t.setState(campus.getState());
		t.setPosX(1);
		t.setStartTime(Time.valueOf("08:00:00"));
		t.setEndTime(Time.valueOf("09:00:00"));
		Portal.save(t);
		return campus;
	}

	/** A student enrolled in a session running from the given days from today. */
	static StudentStatus student(String matricNo, int from, int to) {
		Session session = new Session();
		// Only the dates are set; from -30 and to 30 give a session that spans today.
		session.setStartDate(days(from));
		session.setEndDate(days(to));
		Student s = new Student();
		s.setId(matricNo);
		s.setMatricNo(matricNo);
		s.setBiodata(new Biodata());
		s.getBiodata().setName("Name of " + matricNo);
		StudentStatus status = new StudentStatus();
		status.setId(matricNo);
		status.setStudent(s);
		status.setSession(session);
		status.setType(new StudentStatusType());
		Portal.save(session, s, status);
		return status;
	}

	/** A class of a new subject in a new section on the day, at the given times if any; the student takes it if given. */
	static Classroom course(Campus campus, String code, boolean exam, int day, StudentStatus takenBy, String start, String end) {
		Classroom c = new Classroom();
		c.setSubject(new Subject());
		// Appending the campus id keeps the subject id distinct when the same code is used on
		// another campus.
		c.getSubject().setId(code + campus.getId());
		c.getSubject().setCode(code);
		ClassroomType type = new ClassroomType();
		// exam sets both the type name and its exam flag; every test here passes false.
		type.setName(exam ? "Exam" : "Lecture");
		type.setExamType(exam);
		c.setClassroomSection(new ClassroomSection());
		c.getClassroomSection().setClassroomType(type);
		c.setRoom(new Room());
		c.getRoom().setName("Room " + code);
		Portal.save(c.getSubject(), type, c.getClassroomSection(), c.getRoom());
		// With takenBy given, a StudentSubject row links the status to the subject and this
		// class's section. Classes without such a row are expected to stay off the schedule.
		if (takenBy != null) {
			StudentSubject ss = new StudentSubject();
			ss.setId(code + takenBy.getId());
			ss.setStudentStatus(takenBy);
			ss.setSubject(c.getSubject());
			ss.getClassroomSections().add(c.getClassroomSection());
			Portal.save(ss);
		}
		// The first class is built by clazz as well, so every class gets its slot the same way.
		return clazz(campus, c, day, start, end);
	}

	/** Another class of the same subject, section and room at slot 1 on the day. */
	static Classroom clazz(Campus campus, Classroom like, int day, String start, String end) {
		// Each class gets its own slot at column 1 on the given day.
		Slot slot = new Slot();
		slot.setCampus(campus);
		slot.setSlotDate(days(day));
		slot.setPosX(1);
		Classroom c = new Classroom();
		c.setSlot(slot);
		c.setSubject(like.getSubject());
		c.setClassroomSection(like.getClassroomSection());
		c.setRoom(like.getRoom());
		// Slot number 1 with a fresh combine id keeps each class separate from the others.
		c.setCombineSlotNo(1);
		c.setCombineId(lebah.db.UniqueID.getUID());
		c.setCampus(campus);
		// end is read only when start is given.
		if (start != null) {
			c.setActualStartTime(Time.valueOf(start));
			c.setActualEndTime(Time.valueOf(end));
		}
		Portal.save(slot, c);
		return c;
	}

	@Test
	public void listsTheCurrentSessionClassesOfTheStudentsSubjectsOnce() throws Exception {
		Campus campus = campus("sched1");
		StudentStatus st = student("SC1", -30, 30);
		// Of the four SCA101 classes, two are today and one is tomorrow with actual times
		// 14:00-16:30. The class 40 days ahead falls past the session's end.
		Classroom c = course(campus, "SCA101", false, 0, st, null, null);
		clazz(campus, c, 0, null, null);
		clazz(campus, c, 1, "14:00:00", "16:30:00");
		clazz(campus, c, 40, null, null);
		course(campus, "SCB202", false, 0, null, null, null);
		Portal p = new Portal("sched1", "admin");
		assertTrue(p.get(M + "Module").contains("name=\"matricNo\""));
		String page = p.post(M + "Module", "command", "getClassroomSchedule", "matricNo", "SC1");
		assertTrue(page.contains("Class schedule of SC1 Name of SC1"));
		// Splitting gives one more piece than there are matches, so 3 pieces means this cell
		// appears exactly twice.
		assertEquals(3, page.split("<td>SCA101 </td>").length);
		assertTrue(page.contains("<td>08:00 AM</td><td>09:00 AM</td><td>SCA101 </td><td>Lecture</td><td>Room SCA101</td>"));
		// The 08:00 class must come before the one at 14:00-16:30, and times are shown in 12-hour
		// form.
		assertTrue(page.indexOf("08:00 AM") < page.indexOf("<td>02:00 PM</td><td>04:30 PM</td>"));
		// SCB202 has no StudentSubject row for SC1.
		assertFalse(page.contains("SCB202"));
	}

	@Test
	public void aStudentSeesAndPrintsOwnSchedule() throws Exception {
		Campus campus = campus("SC2");
		// The class is two days ahead, inside the student's session.
		course(campus, "SCC303", false, 2, student("SC2", -30, 30), null, null);
		Portal p = new Portal("SC2", "student");
		assertTrue(p.get(M + "StudentModule").contains("command=getStudentClassroomSchedule"));
		String page = p.get(M + "StudentModule?command=getStudentClassroomSchedule");
		assertTrue(page.contains("Class schedule of SC2") && page.contains("SCC303"));
		page = p.get(M + "PDFModule?matricNo=SC2");
		assertTrue(page.contains("SC2 Name of SC2") && page.contains("<td>08:00 AM</td><td>09:00 AM</td><td>SCC303 </td>"));
	}

	@Test
	public void aStudentAskingForAnotherStudentsScheduleGetsOwn() throws Exception {
		Campus campus = campus("SC4");
		course(campus, "SCE505", false, 2, student("SC4", -30, 30), null, null);
		course(campus, "SCF606", false, 2, student("SC5", -30, 30), null, null);
		// A student posting another student's number must still get their own schedule.
		String page = new Portal("SC4", "student").post(M + "StudentModule", "command", "getClassroomSchedule", "matricNo", "SC5");
		assertTrue(page.contains("Class schedule of SC4") && page.contains("SCE505") && !page.contains("SCF606"));
	}

	@Test
	public void aStudentOutsideAnySessionOrAnUnknownOneHasNoClasses() throws Exception {
		Campus campus = campus("sched3");
		// The session ran from 60 to 40 days ago and the class was 50 days ago: inside that
		// session but not in one covering today.
		course(campus, "SCD404", false, -50, student("SC3", -60, -40), null, null);
		Portal p = new Portal("sched3", "admin");
		String page = p.post(M + "Module", "command", "getClassroomSchedule", "matricNo", "SC3");
		// Portal responses begin with the status code and a newline, so these checks also require
		// a 200.
		assertTrue(page.startsWith("200") && page.contains("Class schedule of SC3"));
		assertFalse(page.contains("SCD404"));
		// An unknown number still renders the heading, with a blank number and name.
		assertTrue(p.post(M + "Module", "command", "getClassroomSchedule", "matricNo", "NO-SC3").startsWith("200\n<html><body>\n<h1>Class schedule of  </h1>"));
		assertTrue(p.get(M + "PDFModule?matricNo=NO-SC3").startsWith("200"));
	}
}
