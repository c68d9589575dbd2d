/*
 * Checks the campus timetable module and the teacher timetable module against one week built once
 * for the whole class. The tests share the static session, week and other teacher, and some add
 * rows without removing them. Each filter (by teacher, student, group, programme or room) is
 * expected to keep CTA1, CTB1 or both, and the campus list must leave out classes of other
 * campuses.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.StudentSubjectGroup;

public class ClassroomTimetableModuleTest {
	private static final String M = "/c/educate.timetabling.module.ClassroomTimetableModule";
	/**
	 * GregorianCalendar months start at 0, so this is 3 March 2031.
	 */
	private static final Date START = new GregorianCalendar(2031, 2, 3).getTime();
	private static Session session;
	private static ClassWeek w;
	private static Teacher other = new Teacher();

	/** Week 2 of a session on campus "ctt1": class A1 by its teacher, room and group; B1 by another, with it as co-teacher. */
	@BeforeClass
	public static void timetable() {
		// Runs once before all tests, so any change here affects every test below.
		session = ClassWeek.session("ctt1", START);
		w = new ClassWeek("ctt1", session, 2);
		other.setName("Other ctt1");
		Room room = new Room();
		room.setName("Hall ctt1");
		StudentSubjectGroup group = new StudentSubjectGroup();
		Portal.save(other, room, group);
		Classroom a = w.put("CTA1", 1, 1, day(7), w.teacher, w.room, w.subjectGroup);
		// The trailing w.teacher is a Teacher, so ClassWeek.put adds it as CTB1's co-teacher.
		w.put("CTB1", 2, 2, day(8), other, room, group, w.teacher);
		// M-ctt1 takes CTA1's subject in the week's section, which is what the student filter is
		// expected to match.
		StudentRows.enrol(session, "M-ctt1", w.section, a.getSubject());
	}

	private static Date day(int days) {
		// A date n days after START; day(7) is 10 March 2031, the first day of week 2 as the page
		// shows it.
		return new Date(START.getTime() + days * ClassWeek.DAY);
	}

	private String show(String command, String filter) throws Exception {
		// Each call opens a new admin portal and asks for week 2 of the session with one filter
		// parameter.
		return new Portal("ctt1", "admin").get(M + "?command=" + command + "&sessionId=" + session.getId() + "&week=2&" + filter);
	}

	@Test
	public void browsesTheWeeksOfASessionAndAWeeksClassesOfTheCampus() throws Exception {
		// A class on campus ctt2 in the same session and week; the ctt1 admin's list must leave it
		// out.
		ClassWeek elsewhere = new ClassWeek("ctt2", session, 2);
		elsewhere.put("CTC1", 1, 2, day(7), elsewhere.teacher, elsewhere.room, null);
		Portal p = new Portal("ctt1", "admin");
		String page = p.get(M);
		assertTrue(page.contains("<option value=\"" + session.getId() + "\"") && page.contains(">Session ctt1</option>"));
		// The session's 90 days make 12 full weeks and part of a 13th, and 13 weeks are shown.
		assertTrue(p.get(M + "?command=getWeeks&sessionId=" + session.getId()).contains("Session ctt1: 13 weeks"));
		page = show("getClassroomList", "");
		assertTrue(page.contains("10-03-2031 - 16-03-2031"));
		// colspan 1 matches the slot count of 1 that ClassWeek sets on the section's type.
		assertTrue(page.contains("<tr><td>10-03-2031</td>") && page.contains("<td colspan=\"1\">CTA1 Lecture ctt1<br/>Room ctt1<br/>Teacher ctt1</td>"));
		assertTrue(page.contains("<tr><td>11-03-2031</td>") && page.contains("CTB1"));
		assertFalse(page.contains("CTC1"));
		// Week 3 holds neither class.
		assertFalse(p.get(M + "?command=getClassroomList&sessionId=" + session.getId() + "&week=3").contains("CTA1"));
		// With no week given, the whole session is listed and no week's date range is shown.
		page = p.get(M + "?command=getClassroomList&sessionId=" + session.getId());
		assertTrue(page.contains("CTA1") && page.contains("CTB1") && !page.contains("10-03-2031 - 16-03-2031"));
	}

	@Test
	public void filtersByTeacherAsMainOrCoTeacherFoundByName() throws Exception {
		Portal p = new Portal("ctt1", "admin");
		// "TEACHER ctt" finds "Teacher ctt1", so the name search ignores case and matches part of
		// a name.
		assertTrue(p.get(M + "?command=findTeacherByName&findName=TEACHER%20ctt").contains("<li>Teacher ctt1</li>"));
		String page = show("filterByTeacher", "teacherId=" + w.teacher.getId());
		assertTrue(page.contains("Teacher: Teacher ctt1") && page.contains("CTA1") && page.contains("CTB1"));
		// The other teacher teaches only CTB1, so CTA1 must not appear.
		page = show("filterByTeacher", "teacherId=" + other.getId());
		assertTrue(page.contains("CTB1") && !page.contains("CTA1"));
	}

	@Test
	public void filtersByStudentToTheSectionsTaken() throws Exception {
		String page = show("filterByStudent", "matricNo=M-ctt1");
		assertTrue(page.contains("Student: M-ctt1") && page.contains("CTA1") && !page.contains("CTB1"));
	}

	@Test
	public void filtersByStudentPastAnUnknownMatricNoOrAClassWithoutASection() throws Exception {
		// An unknown matric number still gives a 200 response.
		assertTrue(show("filterByStudent", "matricNo=none").startsWith("200\n"));
		// Adds a CTA1 class dated START in week 1 with no section; the student filter must pass
		// over it.
		StudentRows.place(session, w.campus, Portal.find(Subject.class, "CTA1"), null, START, null);
		String page = new Portal("ctt1", "admin").get(M + "?command=filterByStudent&sessionId=" + session.getId() + "&week=1&matricNo=M-ctt1");
		assertTrue(page.contains("Student: M-ctt1") && !page.contains("CTA1"));
	}

	@Test
	public void showsAnEmptyTimetableToALoginThatIsNoTeacherWhateverTheLoginId() throws Exception {
		// Called only for its effect; the session it returns is not kept.
		StudentRows.current();
		// A login with a quote and no Teacher row; the page must still load with its heading.
		Portal.campusFor("o'ctt3");
		String page = new Portal("o'ctt3", "lecturer").get("/c/educate.timetabling.module.TeacherClassroomTimetableModule");
		assertTrue(page.startsWith("200\n") && page.contains("My teaching timetable this week"));
	}

	@Test
	public void filtersByGroupFoundByName() throws Exception {
		Portal p = new Portal("ctt1", "admin");
		assertTrue(p.get(M + "?command=findGroupByName&findGroupName=group%20ctt1").contains("<li>Group ctt1</li>"));
		// The weeks page also offers the group as an option.
		assertTrue(p.get(M + "?command=getWeeks&sessionId=" + session.getId()).contains("<option value=\"" + w.group.getId() + "\">Group ctt1</option>"));
		String page = show("filterByGroup", "groupId=" + w.group.getId());
		assertTrue(page.contains("CTA1") && !page.contains("CTB1"));
	}

	@Test
	public void filtersByProgrammeFoundByName() throws Exception {
		assertTrue(new Portal("ctt1", "admin").get(M + "?command=findProgramByName&findProgramName=Programme%20ctt1").contains("<li>Programme ctt1</li>"));
		// P-ctt1 is the programme id ClassWeek gives login ctt1, and only CTA1 is in that
		// programme's group.
		String page = show("filterByProgram", "programId=P-ctt1");
		assertTrue(page.contains("CTA1") && !page.contains("CTB1"));
	}

	@Test
	public void filtersByRoomFoundByName() throws Exception {
		assertTrue(new Portal("ctt1", "admin").get(M + "?command=findRoomByName&findRoomName=room%20ctt1").contains("<li>Room ctt1</li>"));
		// Only CTA1 is in the week's room, since CTB1 uses the other hall.
		String page = show("filterByRoom", "roomId=" + w.room.getId());
		assertTrue(page.contains("CTA1") && !page.contains("CTB1"));
	}
}
