/*
 * Checks the timetable screens that only show a week. Both read-only screens list a week's
 * classes, offer no move or add links, and filter by teacher. The student screen shows only
 * classes of the student's subjects. The second setup screen adds a class to a week. Each test
 * builds its own World under a distinct name, and every page text it asserts carries that name, as
 * in "S-tv1 Lecture-tv1 R1-tv1".
 */
package educate.timetabling.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.UserCampus;
import educate.timetabling.module.SetupTimeTableModuleTest.World;

/** The timetable screen in its other modes: to view, to view the current one, for a student, and its second version. */
public class ViewTimeTableModuleTest {
	/**
	 * Module paths are this prefix plus a simple class name; for example, C +
	 * "ViewTimeTableModule" gives "/c/educate.timetabling.module.ViewTimeTableModule".
	 */
	static final String C = "/c/educate.timetabling.module.";

	@Test
	public void viewsTheWeekWithoutEditingIt() throws Exception {
		World w = new World("tv1");
		Teacher t = SetupTimeTableModuleTest.teacher("Teacher tv1");
		// Two classes in different slots, sections and rooms, so that the teacher filter below has
		// one class to keep and one to drop.
		w.add(w.slot(1, 1, 1), w.subject, w.section, w.room);
		w.add(w.slot(1, 2, 1), w.subject, w.section2, w.room2);
		// Assigns room2 and teacher t to one class through the setup screen. The assertions below
		// expect that class to read "Tutorial-tv1 R2-tv1 Teacher tv1".
		w.p.post(SetupTimeTableModuleTest.M, "command", "update_classroom", "classroomId", w.classes().get(1).getId(), "editRoomId", w.room2.getId(), "editTeacherIds", t.getId(), "h1", "");
		// Both read-only screens must pass the same checks.
		for (String m : new String[] {"ViewTimeTableModule", "ViewCurrentTimeTableModule"}) {
			assertTrue(w.p.get(C + m).contains("Timetable of Campus of tv1"));
			String page = w.p.post(C + m, "command", "show_timetable", "session_id", w.session.getId(), "week_number", "1");
			assertTrue(page.contains("S-tv1 Lecture-tv1 R1-tv1") && page.contains("S-tv1 Tutorial-tv1 R2-tv1 Teacher tv1"));
			// No move link and no add command on the page is what makes these modes view-only.
			assertFalse(page.contains("command=move") || page.contains("add_class_session"));
			page = w.p.post(C + m, "command", "filter_timetable", "session_id", w.session.getId(), "week_number", "1", "filter_teacher_id", t.getId());
			// With filter_teacher_id set, only the tutorial that carries teacher t may remain.
			assertTrue(page.contains("S-tv1 Tutorial-tv1") && !page.contains("S-tv1 Lecture-tv1"));
		}
	}

	@Test
	public void showsAStudentTheClassesOfHisSubjects() throws Exception {
		World w = new World("tv2");
		// The student takes only w.subject, so the class of "S2-tv2" added below must stay hidden
		// from them.
		w.student("tv2-st", w.subject);
		w.add(w.slot(1, 4, 3), w.subject, w.section, w.room);
		w.add(w.slot(1, 4, 4), w.subject("S2-tv2"), w.section, w.room);
		// Ties the student account to the World's campus before the student signs in.
		UserCampus uc = new UserCampus(); uc.setUserId("tv2-st"); uc.setCampus(w.campus);
		Portal.save(uc);
		// A second Portal signed in as the student, separate from the World's own.
		Portal student = new Portal("tv2-st", "student");
		String page = student.post(C + "StudentTimeTableModule", "command", "show_timetable", "session_id", w.session.getId(), "week_number", "1");
		assertTrue(page.contains("Student: tv2-st Name of tv2-st") && page.contains("S-tv2 Lecture-tv2 R1-tv2"));
		// Besides the class of the untaken subject, the student page must offer no room filter.
		assertFalse(page.contains("S2-tv2 Lecture") || page.contains("filter_room_id"));
	}

	@Test
	public void buildsAWeekInTheSecondVersion() throws Exception {
		World w = new World("tv3");
		String m2 = C + "SetupTimeTableModule2";
		// The session list on the plain page must include the World's session.
		assertTrue(w.p.get(m2).contains(">tv3 Session tv3</option>"));
		// Opens week 1 first and ignores the page. The add_class_session post that follows names
		// only the slot, subject, section and room.
		w.p.post(m2, "command", "show_timetable", "session_id", w.session.getId(), "week_number", "1");
		String page = w.p.post(m2, "command", "add_class_session", "slot_id", w.slot(1, 1, 1).getId(), "subject_id", w.subject.getId(), "classroomSection_id", w.section.getId(), "room_id", w.room.getId());
		assertTrue(page.contains("S-tv3 Lecture-tv3 R1-tv3"));
		// Fetches the week again to see that the added class is still listed.
		assertTrue(w.p.post(m2, "command", "get_timetable", "session_id", w.session.getId(), "week_number", "1").contains("S-tv3 Lecture-tv3 R1-tv3"));
	}
}
