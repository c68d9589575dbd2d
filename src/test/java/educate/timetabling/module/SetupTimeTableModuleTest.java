/*
 * Tests the timetable setup screen end to end: showing a session's weeks; adding, editing, moving
 * and deleting classes by hand; generating classes from templates; undoing and emptying weeks;
 * copying one week to another; and ordering the classes of a slot. It also covers the teacher,
 * room and student rules that refuse or report a placement. World builds, for one login, a campus
 * with its slot times, a session and the rooms, sections and subjects the tests use, then opens
 * week 1. Its helpers then create templates and students and post the screen's commands, and each
 * test uses its own login in its codes.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.db.DbPersistence;
import educate.enrollment.entity.Biodata;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;
import educate.enrollment.entity.StudentStatusType;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Level;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.SubjectSection;
import educate.sis.struct.entity.Teacher;
import educate.sis.struct.entity.TeacherSubject;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomGroupFaculty;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.ClassroomTemplateGroup;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.EquivalentSubjectGroup;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotClassroom;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.State;
import educate.timetabling.entity.StudentSubjectGroup;
import educate.timetabling.entity.TagDescription;
import educate.timetabling.entity.TeacherGroup;
import educate.timetabling.entity.TimetableSession;

public class SetupTimeTableModuleTest {
	static final String M = "/c/educate.timetabling.module.SetupTimeTableModule";

	/** A user's campus with four one-hour slot times from 08:00, a session from Monday 1 January 2035, two rooms, two sections and a subject. */
	static class World {
		/**
		 * room is the only room of the Lecture type; room2 has the same capacity but is in no
		 * World type, which several tests use to put a second class in the same slot without a
		 * room clash.
		 */
		Campus campus; Session session = new Session(); Room room = new Room(), room2 = new Room();
		ClassroomType type = new ClassroomType(); ClassroomSection section = new ClassroomSection(), section2 = new ClassroomSection();
		Subject subject; Portal p;

		World(String login) throws Exception {
			campus = Portal.campusFor(login);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			session.setCode(login); session.setName("Session " + login); session.setPathNo(10000);
			// 1 January to 23 March 2035 spans 82 days counting both ends, just under 84, and the
			// screen shows it as 12 weeks, with week 1 running 01-01-2035 to 07-01-2035.
			session.setStartDate(f.parse("2035-01-01")); session.setEndDate(f.parse("2035-03-23"));
			room.setCode("R1-" + login); room.setCapacity(40); room2.setCode("R2-" + login); room2.setCapacity(40);
			// A slot count of 1 makes each Lecture class take one slot; the Lab type of count 2 in
			// emptiesOneWeekAndCopiesAnother yields two classes instead.
			type.setName("Lecture"); type.setSlotCount(1); type.getRooms().add(room);
			section.setCode("L-" + login); section.setName("Lecture-" + login); section.setClassroomType(type);
			section2.setCode("T-" + login); section2.setName("Tutorial-" + login); section2.setClassroomType(type);
			subject = subject("S-" + login);
			Portal.save(session, room, room2, type, section, section2);
			// Four slot times in the campus state: x = 1 gives posX 1 from 8:00:00 to 9:00:00, up
			// to x = 4 giving 11:00:00 to 12:00:00, so time 2 starts at 09:00.
			for (int x = 1; x <= 4; x++) {
				SlotTime t = new SlotTime();
				t.setState(campus.getState()); t.setPosX(x);
				t.setStartTime(Time.valueOf((7 + x) + ":00:00")); t.setEndTime(Time.valueOf((8 + x) + ":00:00"));
				Portal.save(t);
			}
			p = new Portal(login, "admin");
			// Week 1 is shown only after the slot times are saved; tests that need slots of other
			// weeks show those weeks first, as emptiesOneWeekAndCopiesAnother does for weeks 2 and
			// 3.
			p.post(M, "command", "show_timetable", "session_id", session.getId(), "week_number", "1");
		}

		/**
		 * Each subject gets its own department D-<code>, so the programme that template() hangs
		 * off it differs per subject.
		 */
		Subject subject(String code) {
			AIMDepartment dept = new AIMDepartment(); dept.setId("D-" + code);
			Subject s = new Subject(); s.setId(code); s.setCode(code); s.setDepartment(dept);
			Portal.save(dept, s);
			return s;
		}

		/** The slot of day y (Monday is 1), time x, of a week already shown. */
		Slot slot(int week, int y, int x) {
			// Matches campus, session, week number, day posY and time posX; get(0) fails when no
			// slot matches.
			return (Slot) Portal.query("select s from Slot s where s.campus.id = :c and s.slotWeek.session.id = :s and s.slotWeek.weekNumber = :w and s.posY = :y and s.posX = :x",
					"c", campus.getId(), "s", session.getId(), "w", week, "y", y, "x", x).get(0);
		}

		/**
		 * Sends the add_class_session fields, then any extra name and value pairs: with
		 * subject_topic and Intro, the array grows from 10 to 12 entries.
		 */
		String add(Slot slot, Subject subject, ClassroomSection section, Room room, String... more) throws Exception {
			String[] pairs = {"command", "add_class_session", "slot_id", slot.getId(), "subject_id", subject.getId(), "classroomSection_id", section.getId(), "room_id", room.getId()};
			// copyOf pads the array with nulls to the full length, and arraycopy then fills the
			// tail with the extra pairs.
			String[] all = java.util.Arrays.copyOf(pairs, pairs.length + more.length);
			System.arraycopy(more, 0, all, pairs.length, more.length);
			return p.post(M, all);
		}

		/** Places the template by hand at time 2 of day 4 of week 1. */
		String place(ClassroomTemplate t) throws Exception {
			// Day 4 is Thursday and time 2 runs 09:00 to 10:00; the week goes under both
			// weekNumber and week_number.
			return p.post(M, "command", "saveFailedTemplate", "classroomTemplateId", t.getId(), "session_id", session.getId(), "weekNumber", "1", "week_number", "1", "posY", "4", "posX", "2");
		}

		List<Classroom> classes() {
			// Classes without a subject, such as slot dividers, are left out; only the week number
			// is ordered, so classes within one week come in the database's order.
			return Portal.query("select c from educate.timetabling.entity.Classroom c where c.campus.id = :c and c.subject is not null order by c.slot.slotWeek.weekNumber", "c", campus.getId());
		}

		String week(int week) throws Exception {
			return p.post(M, "command", "get_timetable", "session_id", session.getId(), "week_number", "" + week);
		}

		/** A template of the subject for a student group of a programme of the subject's department; at time x on Mondays if x is not 0. */
		ClassroomTemplate template(Subject subject, int groupNumber, int scheduleType, int x, Teacher... teachers) {
			// The chain of programme, faculty group, student subject group and template group
			// gives the template the students of a programme; templates that lack the group or
			// whose programme is nulled are refused by the generator in
			// generationPassesOverATemplateWithNoGroupOrNoProgramme.
			Program programme = new Program(); programme.setId("P-" + subject.getId() + groupNumber);
			programme.setDepartment(subject.getDepartment()); programme.setLevel(new Level());
			ClassroomGroupFaculty faculty = new ClassroomGroupFaculty(); faculty.setProgram(programme);
			StudentSubjectGroup group = new StudentSubjectGroup(); group.setFacultyGroup(faculty);
			ClassroomTemplateGroup tg = new ClassroomTemplateGroup(); tg.getStudentSubjectGroups().add(group);
			ClassroomTemplate t = new ClassroomTemplate();
			// Size 30 fits the rooms, whose capacity is 40.
			t.setCampus(campus); t.setSubject(subject); t.setSection(section); t.setGroup(tg); t.setSize(30); t.setGroupNumber(groupNumber);
			t.setScheduleType(scheduleType); t.getCoTeachers().addAll(java.util.Arrays.asList(teachers));
			// x = 1 gives a Monday template spanning posX 1 to 2; x = 0 leaves Monday off and both
			// positions at 0, and such templates are placed by the generator.
			t.setMonday(x > 0); t.setFirstPosX(x); t.setLastPosX(x > 0 ? x + 1 : 0);
			Portal.save(programme, faculty, group, tg, t);
			return t;
		}

		/** A student of the session taking the subjects in the first section. */
		Student student(String matricNo, Subject... subjects) {
			// Student, status and subject section all take the matric number as id; each
			// StudentSubject takes the matric number plus the subject id, for example
			// tt10-stB-tt10, and lists the World's Lecture section.
			Student s = new Student(); s.setId(matricNo); s.setMatricNo(matricNo); s.setBiodata(new Biodata()); s.getBiodata().setName("Name of " + matricNo);
			StudentStatus st = new StudentStatus(); st.setId(matricNo); st.setStudent(s); st.setSession(session); st.setType(new StudentStatusType());
			SubjectSection ss = new SubjectSection(); ss.setId(matricNo);
			Portal.save(s, st, ss);
			for (Subject subject : subjects) {
				StudentSubject sub = new StudentSubject(); sub.setId(matricNo + subject.getId());
				sub.setStudentStatus(st); sub.setSubject(subject); sub.setSection(ss); sub.getClassroomSections().add(section);
				Portal.save(sub);
			}
			return s;
		}
	}

	/** A teacher of up to 100 hours a day; if given, the hours he keeps free on Mondays, and a group of teachers who keep none. */
	static Teacher teacher(String name, String... monday) {
		// A limit of 100 hours is far above the few one-hour classes the tests give a teacher; a
		// teacher with no limit set, as in generationKeepsToTheConstraintsOfTheTeachers, is
		// refused at 60 minutes against 0.
		Teacher t = new Teacher(); t.setName(name); t.setLimitTeachingHours(100);
		if (monday.length > 0) {
			t.setMondayStartTime(monday[0]); t.setMondayEndTime(monday[1]);
			// The free Monday hours come with a teacher group whose own limit is also 100.
			TeacherGroup g = new TeacherGroup(); g.setLimitTeachingHours(100);
			Portal.save(g);
			t.getTeacherGroups().add(g);
		}
		Portal.save(t);
		return t;
	}

	@Test
	public void buildsAWeekByHand() throws Exception {
		World w = new World("tt1");
		assertTrue(w.p.get(M).contains(">tt1 Session tt1</option>"));
		assertTrue(w.week(1).contains("week 1 of 12 (01-01-2035 to 07-01-2035)"));
		// Day 3, time 2 is Wednesday at 09:00, which becomes the class's actual start time.
		String page = w.add(w.slot(1, 3, 2), w.subject, w.section, w.room, "subject_topic", "Intro");
		assertTrue(page.contains("S-tt1 Lecture-tt1 R1-tt1"));
		Classroom c = w.classes().get(0);
		assertEquals(3, c.getSlot().getPosY());
		assertEquals("Intro", c.getSubjectTopic());
		assertEquals(Time.valueOf("09:00:00"), c.getActualStartTime());

		// The same slot and room with the Tutorial section clashes on the room, and the class is
		// not added, leaving one class.
		page = w.add(w.slot(1, 3, 2), w.subject, w.section2, w.room);
		assertTrue(page.contains("Room conflict occurred for S-tt1, Tutorial-tt1 : "));
		assertEquals(1, w.classes().size());

		Teacher t = teacher("Teacher tt1");
		teacher("Other tt1");
		assertTrue(w.p.get(M + "?command=edit_classroom&classroomId=" + c.getId()).contains("R1-tt1"));
		// The edit moves the class to room2 and sets one teacher; h1 is sent empty.
		w.p.post(M, "command", "update_classroom", "classroomId", c.getId(), "editRoomId", w.room2.getId(), "editTeacherIds", t.getId(), "subjectTopic", "Sets", "h1", "");
		c = w.classes().get(0);
		assertEquals("Sets", c.getSubjectTopic());
		assertEquals(w.room2.getId(), c.getRoom().getId());
		assertEquals(t.getId(), c.getCoTeachers().get(0).getId());

		assertTrue(w.p.get(M + "?command=move&classroomId=" + c.getId() + "&session_id=" + w.session.getId()).contains("Move S-tt1 Lecture-tt1 (week 1, day 3"));
		// Moves the class to week 2, Friday (posY 5), time 1, with no room change requested; the
		// reply shows week 1, which is now empty.
		page = w.p.post(M, "command", "moveClassroom", "classroomId", c.getId(), "session_id", w.session.getId(), "moveWeek", "2", "posY", "5", "posX", "1", "move_room_id", "", "weekNumber", "1");
		assertTrue(page.contains("No classes in this week."));
		c = w.classes().get(0);
		assertEquals(2, c.getSlot().getSlotWeek().getWeekNumber());
		assertEquals(5, c.getSlot().getPosY());

		SlotClassroom sc = (SlotClassroom) Portal.query("select sc from SlotClassroom sc where sc.classroom.id = :c", "c", c.getId()).get(0);
		// Deletion goes by the SlotClassroom entry that puts the class in its slot, not by the
		// class id.
		page = w.p.get(M + "?command=delete_class_session&slotClassroomId=" + sc.getId() + "&slot_id=" + c.getSlot().getId());
		assertFalse(page.contains("S-tt1"));
		assertTrue(w.classes().isEmpty());
	}

	@Test
	public void generatesAWeekAndUndoesIt() throws Exception {
		World w = new World("tt2");
		// Group 1, schedule type 0 and x 0, so the generator chooses the day and time.
		ClassroomTemplate t = w.template(w.subject, 1, 0, 0);
		assertTrue(w.week(1).contains("Templates left to place in this week: 1"));
		String page = w.p.post(M, "command", "auto_generate_timetable", "session_id", w.session.getId(), "week_number", "1", "spanWeeks", "1", "tagNumber", "", "excludeTagNumber", "");
		assertTrue(page.contains("S-tt2 Lecture-tt2 R1-tt2 (auto)") && !page.contains("Classroom already available"));
		assertTrue(page.contains("Templates left to place in this week: 0"));
		Classroom c = w.classes().get(0);
		assertEquals(t.getId(), c.getClassroomTemplate().getId());
		assertTrue(c.getSlot().getPosY() <= 3);

		// undo_timetable removes the generated class from week 1.
		page = w.p.post(M, "command", "undo_timetable", "session_id", w.session.getId(), "week_number", "1");
		assertTrue(page.contains("No classes in this week."));
		assertTrue(w.classes().isEmpty());

		// next_iteration places the template again from the same fields as a generation.
		page = w.p.post(M, "command", "next_iteration", "session_id", w.session.getId(), "week_number", "1", "spanWeeks", "1", "tagNumber", "", "excludeTagNumber", "");
		assertTrue(page.contains("S-tt2 Lecture-tt2 R1-tt2 (auto)"));
		c = w.classes().get(0);
		// Deleting a generated class returns its template to those left to place and records it as
		// a FailedClassroomTemplate for week 1.
		page = w.p.get(M + "?command=deleteGeneratedClassroom&classroomId=" + c.getId() + "&slotClassroomId=" + entry(c).getId() + "&slot_id=" + c.getSlot().getId() + "&session_id=" + w.session.getId() + "&week_number=1");
		assertTrue(page.contains("Templates left to place in this week: 1"));
		assertTrue(w.classes().isEmpty());
		assertEquals(1, Portal.query("select f from FailedClassroomTemplate f where f.classroomTemplate.id = :t and f.weekNumber = 1", "t", t.getId()).size());

		w.template(w.subject("S2-tt2"), 2, 1, 0);
		// A second template with schedule type 1 and spanWeeks 2 yields only one class, in week 1
		// or 2.
		w.p.post(M, "command", "auto_generate_timetable", "session_id", w.session.getId(), "week_number", "1", "spanWeeks", "2", "tagNumber", "", "excludeTagNumber", "");
		assertEquals(1, w.classes().size());
		assertTrue(w.classes().get(0).getSlot().getSlotWeek().getWeekNumber() <= 2);
	}

	@Test
	public void generationKeepsToTheConstraintsOfTheTeachers() throws Exception {
		World w = new World("tt9");
		Teacher t = teacher("Teacher tt9");
		w.template(w.subject, 1, 0, 0, t);
		String page = w.p.post(M, "command", "auto_generate_timetable", "session_id", w.session.getId(), "week_number", "1", "spanWeeks", "1", "tagNumber", "", "excludeTagNumber", "");
		// The teacher with a limit of 100 hours is placed and named in the class line.
		assertTrue(page.contains("S-tt9 Lecture-tt9 R1-tt9 Teacher tt9 (auto)"));
		Teacher none = new Teacher(); none.setName("None tt9");
		Portal.save(none);
		w.template(w.subject("S2-tt9"), 2, 0, 0, none);
		page = w.p.post(M, "command", "auto_generate_timetable", "session_id", w.session.getId(), "week_number", "1", "spanWeeks", "1", "tagNumber", "", "excludeTagNumber", "");
		// The second teacher has no limit set, so the one-hour slot asks for 60 minutes against 0
		// allowed, and that template stays unplaced.
		assertTrue(page.contains("Lecturer Preferences Constraint: Exceed teaching time duration: None tt9, 60 minutes / 0 minutes"));
		assertTrue(page.contains("Templates not placed: 1") && page.contains("Templates left to place in this week: 1"));
		assertEquals(1, w.classes().size());
	}

	@Test
	public void generationJudgesTheStudentsOfEachClassOnItsOwn() throws Exception {
		World w = new World("tt10");
		Subject b = w.subject("B-tt10"), c = w.subject("C-tt10");
		// The student takes S and B; S already fills Monday times 1 and 2 in room2, leaving room
		// free for the templates.
		w.student("tt10-st", w.subject, b);
		w.add(w.slot(1, 1, 1), w.subject, w.section, w.room2);
		w.add(w.slot(1, 1, 2), w.subject, w.section, w.room2);
		// B is fixed at Monday time 1, where the student's S class sits, so it clashes; C, fixed
		// at time 2 and taken by no student, is placed beside the S class there.
		w.template(b, 1, 0, 1);
		w.template(c, 2, 0, 2);
		String page = w.p.post(M, "command", "auto_generate_timetable", "session_id", w.session.getId(), "week_number", "1", "spanWeeks", "1", "tagNumber", "", "excludeTagNumber", "", "studentsConflict", "yes");
		assertTrue(page.contains("There are 1 student(s) conflict in this Slot.") && page.contains("Templates not placed: 1"));
		assertTrue(page.contains("C-tt10 Lecture-tt10 R1-tt10 (auto)"));
	}

	@Test
	public void generationPassesOverATemplateWithNoGroupOrNoProgramme() throws Exception {
		World w = new World("tt11");
		// bare is given no group; it and the template whose programme is nulled below both get the
		// room-fit message, while the normal S2 template is placed.
		ClassroomTemplate bare = new ClassroomTemplate();
		bare.setCampus(w.campus); bare.setSubject(w.subject); bare.setSection(w.section); bare.setGroupNumber(1);
		Portal.save(bare);
		w.template(w.subject("S2-tt11"), 1, 0, 0);
		ClassroomTemplate faculty = w.template(w.subject("S3-tt11"), 2, 0, 0);
		DbPersistence db = new DbPersistence();
		// The programme is cleared after saving, inside a DbPersistence transaction, leaving the
		// rest of the template's chain in place.
		db.begin(); db.find(ClassroomTemplate.class, faculty.getId()).getGroup().getStudentSubjectGroups().get(0).getFacultyGroup().setProgram(null); db.commit();
		String page = w.p.post(M, "command", "auto_generate_timetable", "session_id", w.session.getId(), "week_number", "1", "spanWeeks", "1", "tagNumber", "", "excludeTagNumber", "");
		assertTrue(page.contains("S-tt11, Lecture-tt11, Can't select a room that fit with the classroom size!"));
		assertTrue(page.contains("S3-tt11, Lecture-tt11, Can't select a room that fit with the classroom size!"));
		assertTrue(page.contains("S2-tt11 Lecture-tt11 R1-tt11 (auto)"));
	}

	@Test
	public void emptiesOneWeekAndCopiesAnother() throws Exception {
		World w = new World("tt3");
		w.week(2);
		w.week(3);
		// Lab has slot count 2, so one Lab class yields two classes sharing a combine id, as the
		// copy checks below show.
		ClassroomType pair = new ClassroomType(); pair.setSlotCount(2); pair.getRooms().add(w.room);
		ClassroomSection lab = new ClassroomSection(); lab.setCode("B-tt3"); lab.setName("Lab-tt3"); lab.setClassroomType(pair);
		Portal.save(pair, lab);
		w.add(w.slot(1, 3, 2), w.subject, lab, w.room);
		w.add(w.slot(2, 1, 1), w.subject, w.section, w.room);
		// Emptying week 2 drops its one lecture, and the two Lab classes of week 1 remain.
		w.p.post(M, "command", "empty_timetable", "session_id", w.session.getId(), "week_number", "2");
		assertEquals(2, w.classes().size());
		assertEquals(1, w.classes().get(1).getSlot().getSlotWeek().getWeekNumber());

		// Weeks up to 12 are offered as copy sources.
		assertTrue(w.p.get(M + "?command=listWeeksToCopy&timetableSessionId=" + w.session.getId()).contains("<option>12</option>"));
		// Copying week 1 into week 3 adds two classes, four in all; ordered by week, indexes 2 and
		// 3 are the copies, still on Wednesday.
		String page = w.p.post(M, "command", "copy_timetable", "session_id", w.session.getId(), "week_number", "3", "timetableSessionId", w.session.getId(), "week_copy", "1");
		assertTrue(page.contains("week 3 of 12") && page.contains("S-tt3 Lab-tt3"));
		List<Classroom> c = w.classes();
		assertEquals(3, c.get(3).getSlot().getSlotWeek().getWeekNumber());
		assertEquals(3, c.get(3).getSlot().getPosY());
		// The copies share a combine id of their own, apart from the week 1 pair, so editing one
		// copy updates its partner but not the originals.
		assertEquals(c.get(2).getCombineId(), c.get(3).getCombineId());
		assertFalse(c.get(0).getCombineId().equals(c.get(2).getCombineId()));
		w.p.post(M, "command", "update_classroom", "classroomId", c.get(2).getId(), "editRoomId", w.room.getId(), "subjectTopic", "Copied", "h1", "", "h2", "");
		assertEquals("Copied", Portal.find(Classroom.class, c.get(3).getId()).getSubjectTopic());
		assertFalse("Copied".equals(Portal.find(Classroom.class, c.get(0).getId()).getSubjectTopic()));
	}

	@Test
	public void refusesWhatARuleForbids() throws Exception {
		World w = new World("tt4");
		// Teacher tt4 keeps all of Monday free, from 0000 to 2359.
		Teacher t = teacher("Teacher tt4", "0000", "2359");
		w.add(w.slot(1, 2, 1), w.subject, w.section, w.room);
		Classroom a = w.classes().get(0);
		w.p.post(M, "command", "update_classroom", "classroomId", a.getId(), "editRoomId", w.room.getId(), "editTeacherIds", t.getId(), "h1", "");
		// Moving to Monday time 1 is refused because of the teacher's free hours, and the class
		// stays on Tuesday, posY 2.
		String page = w.p.post(M, "command", "moveClassroom", "classroomId", a.getId(), "session_id", w.session.getId(), "moveWeek", "", "posY", "1", "posX", "1", "move_room_id", "", "weekNumber", "1");
		assertTrue(page.contains("Lecturer Personal Preference Constraint: , blocked at slot 1"));
		assertEquals(2, w.classes().get(0).getSlot().getPosY());

		w.add(w.slot(1, 2, 1), w.subject, w.section2, w.room2);
		Classroom b = w.classes().get(1);
		// Giving the same teacher to a second class in the same Tuesday slot, in room2, is
		// refused; slot 2, 1 reads as day 2, time 1, and the reply links to the conflict list.
		page = w.p.post(M, "command", "update_classroom", "classroomId", b.getId(), "editRoomId", w.room2.getId(), "editTeacherIds", t.getId(), "h1", "");
		assertTrue(page.contains("Teacher conflict occurred for S-tt4, Tutorial-tt4 : Teacher tt4 was already occupied when using slot 2, 1"));
		assertTrue(Portal.find(Classroom.class, b.getId()).getCoTeachers().isEmpty());
		assertTrue(page.contains("command=list_conflict_teachers&slot_id=" + b.getSlot().getId()));
		page = w.p.get(M + "?command=list_conflict_teachers&slot_id=" + b.getSlot().getId() + "&subject_id=" + w.subject.getId() + "&section_id=&room_id=" + w.room2.getId());
		assertTrue(page.contains("<li>Teacher tt4</li>"));

		Subject other = w.subject("S2-tt4");
		w.student("tt4-st", w.subject, other);
		Slot wednesday = w.slot(1, 3, 1);
		w.add(wednesday, w.subject, w.section, w.room);
		// The student takes both subjects, so a second class in the Wednesday slot reports one
		// student conflict, and the class is still added, making three classes.
		page = w.add(wednesday, other, w.section, w.room2, "studentsConflict", "yes");
		assertTrue(page.contains("There are 1 student(s) conflict in this Slot."));
		assertEquals(3, w.classes().size());
		// The conflict list names the student and the class already in the slot.
		page = w.p.get(M + "?command=list_conflict_students&slot_id=" + wednesday.getId() + "&subject_id=" + other.getId() + "&section_id=&room_id=" + w.room2.getId());
		assertTrue(page.contains("tt4-st Name of tt4-st: S-tt4 Lecture-tt4"));
	}

	@Test
	public void movesAClassWithNoRoomBesideARoomedClassOfItsTeacher() throws Exception {
		World w = new World("tt26");
		Teacher t = teacher("Teacher tt26");
		// The Field type has no rooms, so the field trip class is added with an empty room_id.
		ClassroomType field = new ClassroomType(); field.setName("Field"); field.setSlotCount(1);
		ClassroomSection trip = new ClassroomSection(); trip.setCode("F-tt26"); trip.setName("Field-tt26"); trip.setClassroomType(field);
		Portal.save(field, trip);
		Subject other = w.subject("S2-tt26");
		w.add(w.slot(1, 1, 1), w.subject, w.section, w.room);
		w.p.post(M, "command", "add_class_session", "slot_id", w.slot(1, 1, 3).getId(), "subject_id", other.getId(), "classroomSection_id", trip.getId(), "room_id", "");
		for (Classroom c : w.classes()) {
			// Each class gets the same teacher; the class with no room sends an empty editRoomId.
			w.p.post(M, "command", "update_classroom", "classroomId", c.getId(), "editRoomId", c.getRoom() == null ? "" : c.getRoom().getId(), "editTeacherIds", t.getId(), "h1", "");
		}
		Classroom b = (Classroom) Portal.query("select c from educate.timetabling.entity.Classroom c where c.subject.id = 'S2-tt26'").get(0);
		// Moving the roomless class to Monday time 2, right after the teacher's roomed class at
		// time 1, goes through.
		w.p.post(M, "command", "moveClassroom", "classroomId", b.getId(), "session_id", w.session.getId(), "moveWeek", "", "posY", "1", "posX", "2", "move_room_id", "", "weekNumber", "1");
		assertEquals(2, Portal.find(Classroom.class, b.getId()).getSlot().getPosX());
	}

	/**
	 * Returns the first SlotClassroom entry linking the class to a slot.
	 */
	static SlotClassroom entry(Classroom c) {
		return (SlotClassroom) Portal.query("select sc from SlotClassroom sc where sc.classroom.id = :c", "c", c.getId()).get(0);
	}

	@Test
	public void ordersDividesAndListsTheClassesOfASlot() throws Exception {
		World w = new World("tt5");
		w.student("tt5-st", w.subject);
		Slot first = w.slot(1, 1, 1), second = w.slot(1, 1, 2);
		w.add(first, w.subject, w.section, w.room);
		Classroom a = w.classes().get(0);
		// A divider is a SlotClassroom whose classroom has no subject; it shows as -----.
		assertTrue(w.p.get(M + "?command=addDivider&slot_id=" + first.getId()).contains("-----"));
		SlotClassroom divider = (SlotClassroom) Portal.query("select sc from SlotClassroom sc where sc.slot.id = :s and sc.classroom.subject is null", "s", first.getId()).get(0);
		assertTrue(w.p.get(M + "?command=getSlot&slotId=" + first.getId()).contains("<option value=\"" + divider.getId() + "\">-----</option>"));
		// updateSequence takes SlotClassroom ids in the new order, so putting the divider first
		// moves the class to 2; updateClassroomSequence, with other field names, reverses this to
		// 1.
		w.p.post(M, "command", "updateSequence", "slotId", first.getId(), "slotClassroomIds", divider.getId(), "slotClassroomIds", entry(a).getId());
		assertEquals(2, entry(a).getSequence());
		w.p.post(M, "command", "updateClassroomSequence", "reloadSlotId", first.getId(), "classroomIds", entry(a).getId(), "classroomIds", divider.getId());
		assertEquals(1, entry(a).getSequence());
		assertFalse(w.p.get(M + "?command=deleteDivider&slotClassroomId=" + divider.getId()).contains("-----"));
		assertTrue(w.p.get(M + "?command=reload_class_session&slot_id=" + first.getId()).contains("1. S-tt5 Lecture-tt5"));

		w.p.get(M + "?command=addDivider&slot_id=" + second.getId());
		w.add(second, w.subject, w.section, w.room);
		divider = (SlotClassroom) Portal.query("select sc from SlotClassroom sc where sc.slot.id = :s and sc.classroom.subject is null", "s", second.getId()).get(0);
		// The divider was added before the class, yet after rearranging, the class is at 1 and the
		// divider at 3.
		w.p.get(M + "?command=rearrangeClassroomSequence&reloadSlotId=" + second.getId());
		assertEquals(1, entry(w.classes().get(1)).getSequence());
		assertEquals(3, Portal.find(SlotClassroom.class, divider.getId()).getSequence());

		// list_students for the class shows the student who takes its subject in the Lecture
		// section.
		String page = w.p.get(M + "?command=list_students&slot_id=" + first.getId() + "&class_session_id=" + a.getId());
		assertTrue(page.contains("<li>tt5-st Name of tt5-st</li>"));
	}

	@Test
	public void placesATemplateByHandAndUnplacesIt() throws Exception {
		World w = new World("tt6");
		ClassroomTemplate t = w.template(w.subject, 1, 0, 0);
		StudyMode mode = new StudyMode();
		Subject other = w.subject("E-tt6");
		// The subject and E-tt6 form an equivalent group, and both templates get the same study
		// mode, so placing one template places the equivalent one too: two classes, both on
		// Thursday at 09:00.
		EquivalentSubjectGroup same = new EquivalentSubjectGroup(); same.getSubjects().add(w.subject); same.getSubjects().add(other);
		ClassroomTemplate equivalent = new ClassroomTemplate();
		equivalent.setCampus(w.campus); equivalent.setSubject(other); equivalent.setSection(w.section); equivalent.setStudyMode(mode);
		Portal.save(mode, same, equivalent);
		DbPersistence db = new DbPersistence();
		// The study mode is set after saving, through a DbPersistence transaction.
		db.begin(); db.find(ClassroomTemplate.class, t.getId()).setStudyMode(mode); db.commit();
		Slot slot = w.slot(1, 1, 1);
		// Lists the templates for a slot; each line links to putFailedTemplate with the template
		// id.
		String page = w.p.get(M + "?command=listClassroomTemplates&slotId=" + slot.getId() + "&week_number=1&spanWeeks=1&tagNumber=&excludeTagNumber=");
		assertTrue(page.contains("S-tt6 Lecture-tt6 group 1 <a href=\"?command=putFailedTemplate&templateId=" + t.getId()));
		page = w.p.get(M + "?command=putFailedTemplate&templateId=" + t.getId() + "&weekNumber=1&slotId=" + slot.getId());
		assertTrue(page.contains("Place S-tt6 Lecture-tt6 (group 1) in week 1"));
		page = w.place(t);
		assertTrue(page.contains("Templates left to place in this week: 0"));
		assertEquals(2, w.classes().size());
		for (Classroom c : w.classes()) {
			assertEquals(4, c.getSlot().getPosY());
			assertEquals(2, c.getSlot().getPosX());
		}
	}

	@Test
	public void placesATemplateOnlyInARoomFreeInTheCell() throws Exception {
		World w = new World("tt19");
		// Another class already takes room in Thursday time 2, the cell that place() uses.
		w.add(w.slot(1, 4, 2), w.subject("O-tt19"), w.section2, w.room);
		ClassroomTemplate alone = w.template(w.subject, 1, 0, 0), twoRooms = w.template(w.subject("S2-tt19"), 1, 0, 0);
		ClassroomType type = new ClassroomType(); type.setName("Lab"); type.getRooms().add(w.room); type.getRooms().add(w.room2);
		ClassroomSection lab = new ClassroomSection(); lab.setCode("B-tt19"); lab.setClassroomType(type);
		Portal.save(type, lab);
		DbPersistence db = new DbPersistence();
		db.begin(); db.find(ClassroomTemplate.class, twoRooms.getId()).setSection(lab); db.commit();
		// alone can use only room, which is taken, so it gets the room-fit message and no room
		// conflict; twoRooms, moved to the Lab type offering both rooms, gets room2.
		String page = w.place(alone);
		assertTrue(page.contains("Can't select a room that fit with the classroom size!"));
		assertFalse(page.contains("Room conflict"));
		w.place(twoRooms);
		assertEquals(w.room2.getId(), ((Classroom) Portal.query("select c from educate.timetabling.entity.Classroom c where c.subject.id = 'S2-tt19'").get(0)).getRoom().getId());
	}

	@Test
	public void filtersTheWeekByRoomAndByStudent() throws Exception {
		World w = new World("tt7");
		w.student("tt7-st", w.subject);
		w.add(w.slot(1, 1, 1), w.subject, w.section, w.room);
		w.add(w.slot(1, 2, 1), w.subject, w.section2, w.room2);
		// Filtering by room shows room's Lecture but not the Tutorial in room2; matric_no is sent
		// empty.
		String page = w.p.post(M, "command", "filter_timetable", "session_id", w.session.getId(), "week_number", "1", "filter_room_id", w.room.getId(), "matric_no", "");
		assertTrue(page.contains("S-tt7 Lecture-tt7 R1-tt7"));
		assertFalse(page.contains("S-tt7 Tutorial-tt7"));

		assertTrue(w.p.get(M + "?command=search_student_page").contains("filter_name"));
		// The name search matches part of a name: of tt7-st finds Name of tt7-st.
		page = w.p.post(M, "command", "filter_students", "filter_name", "of tt7-st");
		assertTrue(page.contains("tt7-st Name of tt7-st <a href=\"?command=filter_timetable_student&matric_no=tt7-st"));
		page = w.p.post(M, "command", "filter_timetable_student", "matric_no", "tt7-st", "session_id", w.session.getId(), "week_number", "1");
		// The student's week shows the Tutorial too, though the student's subject lists only the
		// Lecture section.
		assertTrue(page.contains("Student: tt7-st") && page.contains("S-tt7 Lecture-tt7 R1-tt7") && page.contains("S-tt7 Tutorial-tt7 R2-tt7"));
	}

	@Test
	public void looksUpWeeksTagsTeachersAndRooms() throws Exception {
		World w = new World("tt8");
		Teacher t = teacher("Teacher tt8");
		TeacherSubject ts = new TeacherSubject(); ts.setTeacher(t); ts.setSubject(w.subject); ts.setSection(w.section);
		TagDescription tag = new TagDescription(); tag.setId("8"); tag.setDescription("Tag tt8");
		Portal.save(ts, tag);
		String week = "&session_id=" + w.session.getId() + "&week_number=2";
		// show_weeks links weeks up to totalWeeks, here to week 12.
		assertTrue(w.p.get(M + "?command=show_weeks" + week + "&totalWeeks=12&weekNumberStart=1&weekNumberEnd=1").contains("week_number=12\">12</a>"));
		assertTrue(w.p.get(M + "?command=selectIncludeTag").contains("<option value=\"8\">8 Tag tt8</option>"));
		assertTrue(w.p.get(M + "?command=selectExcludeTag").contains("<option value=\"8\">8 Tag tt8</option>"));
		String subject = "&subject_id=" + w.subject.getId();
		// Four teacher lookups, only the first with a section, all list Teacher tt8, whom a
		// TeacherSubject links to the subject.
		for (String c : new String[] {"get_teachers&section_id=" + w.section.getId(), "get_teachers1", "get_teachers2", "get_teachers3"}) {
			assertTrue(w.p.get(M + "?command=" + c + subject).contains(">Teacher tt8</option>"));
		}
		assertTrue(w.p.get(M + "?command=get_room_list&classroomSection_id=" + w.section.getId()).contains("R1-tt8"));
		assertTrue(w.p.get(M + "?command=set_start_date&session_id=" + w.session.getId()).contains("value=\"01-01-2035\""));
		// The new start date is written in dd-MM-yyyy and stored on the session's
		// TimetableSession.
		w.p.post(M, "command", "update_start_date", "session_id", w.session.getId(), "start_date", "08-01-2035");
		TimetableSession ts2 = (TimetableSession) Portal.query("select t from TimetableSession t where t.session.id = :s", "s", w.session.getId()).get(0);
		assertEquals("08-01-2035", new SimpleDateFormat("dd-MM-yyyy").format(ts2.getStartDate()));
	}

	@Test
	public void generatesWithoutTheTagFields() throws Exception {
		World w = new World("ta1");
		w.template(w.subject, 1, 0, 0);
		// No tagNumber or excludeTagNumber fields are sent at all.
		String page = w.p.post(M, "command", "auto_generate_timetable", "session_id", w.session.getId(), "week_number", "1", "spanWeeks", "1");
		assertTrue(page.contains("S-ta1 Lecture-ta1 R1-ta1 (auto)"));
	}

	@Test
	public void judgesATeacherByTheSlotTimesOfTheCampusState() throws Exception {
		// State before is saved before the World and has a time 1 at 07:00; after is saved later
		// with 13:00 to 15:00.
		State before = new State(), after = new State();
		Portal.save(before);
		SetupSlotTimeModuleTest.slot(before, 1, "07:00:00", "08:00:00");
		World w = new World("ta3");
		SlotTime mine = (SlotTime) Portal.query("select t from SlotTime t where t.state.id = :s and t.posX = 1", "s", w.campus.getState().getId()).get(0);
		DbPersistence db = new DbPersistence();
		// The campus state's own time 1 becomes 13:00 to 14:00, inside the teacher's free hour of
		// 1300 to 1359.
		db.begin(); mine = db.find(SlotTime.class, mine.getId()); mine.setStartTime(Time.valueOf("13:00:00")); mine.setEndTime(Time.valueOf("14:00:00")); db.commit();
		Portal.save(after);
		SetupSlotTimeModuleTest.slot(after, 1, "13:00:00", "15:00:00");
		Teacher t = new Teacher(); t.setName("Teacher ta3"); t.setLimitTeachingHours(1); t.setMondayStartTime("1300"); t.setMondayEndTime("1359");
		Portal.save(t);
		w.add(w.slot(1, 2, 1), w.subject, w.section, w.room);
		Classroom a = w.classes().get(0);
		w.p.post(M, "command", "update_classroom", "classroomId", a.getId(), "editRoomId", w.room.getId(), "editTeacherIds", t.getId(), "h1", "");
		// The refusal shows the move is judged by a time 1 of 13:00, the campus state's slot time,
		// not by before's slot at 07:00.
		String page = w.p.post(M, "command", "moveClassroom", "classroomId", a.getId(), "session_id", w.session.getId(), "moveWeek", "", "posY", "1", "posX", "1", "move_room_id", "", "weekNumber", "1");
		assertTrue(page.contains("Lecturer Personal Preference Constraint: , blocked at slot 1"));
	}
}
