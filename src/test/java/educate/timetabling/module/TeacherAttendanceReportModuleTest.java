/*
 * Tests the teacher attendance screens. The admin report can pick any teacher, while the view
 * report shows the signed-in teacher's own attendance. Helpers build a campus with one-hour slot
 * times, teachers, classroom types with a slot count, and classes placed by teach in week 7 of the
 * earliest path 10000 session, on a day offset given to days(). The tests post list commands over
 * a date range and check the rows, the hours per type, and the TeacherAttendance rows marked
 * attended. The workload report test reuses campus2, day, teach and teacher.
 */
package educate.timetabling.module;

import static educate.timetabling.module.ClassroomScheduleModuleTest.campus;
import static educate.timetabling.module.ClassroomScheduleModuleTest.days;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.SlotWeek;
import lebah.db.UniqueID;

public class TeacherAttendanceReportModuleTest {
	private static final String M = "/c/educate.timetabling.module.TeacherAttendance";

	/**
	 * Gives the day offset as dd-MM-yyyy, the form the date fields are posted in.
	 */
	static String day(int n) {
		return new SimpleDateFormat("dd-MM-yyyy").format(days(n));
	}

	/** A campus for the login with slots 1 (08:00-09:00) and 2 (09:00-10:00). */
	static Campus campus2(String login) {
		Campus campus = campus(login);
		// Slot times are tied to the campus's state, not the campus, so classes at slot column 2
		// on this campus run 09:00-10:00.
		SlotTime t = new SlotTime();
		t.setState(campus.getState());
		t.setPosX(2);
		t.setStartTime(Time.valueOf("09:00:00"));
		t.setEndTime(Time.valueOf("10:00:00"));
		Portal.save(t);
		return campus;
	}

	static Teacher teacher(String name, String userId) {
		Teacher t = new Teacher();
		t.setName(name);
		t.setUserId(userId);
		Portal.save(t);
		return t;
	}

	static ClassroomType type(String name, int slotCount) {
		ClassroomType type = new ClassroomType();
		type.setName(name);
		type.setSlotCount(slotCount);
		Portal.save(type);
		return type;
	}

	/** A class of a new subject taught by the teacher (and the co-teacher, if any), in the first timetable session (the current one), on the day at the slot. */
	static Classroom teach(Campus campus, Teacher teacher, Teacher coTeacher, ClassroomType type, String code, int day, int posX, int combineSlotNo, ClassTeacher... classTeachers) {
		// Called to make sure a session holding today exists. By the rule noted on
		// StudentRows.current(), the earliest path 10000 session is then that same session, so
		// get(0) has a row to return.
		StudentRows.current();
		Session session = (Session) Portal.query("select s from Session s where s.pathNo = 10000 order by s.startDate").get(0);
		SlotWeek week = new SlotWeek();
		week.setSession(session);
		week.setWeekNumber(7);
		Slot slot = new Slot();
		slot.setCampus(campus);
		slot.setSlotWeek(week);
		slot.setSlotDate(days(day));
		slot.setPosX(posX);
		Classroom c = new Classroom();
		// Every call makes a new subject with a unique id and a new classroom section. A code
		// given twice, like TAT202, therefore names two separate subjects.
		c.setSubject(new Subject());
		c.getSubject().setId(UniqueID.getUID());
		c.getSubject().setCode(code);
		c.setClassroomSection(new ClassroomSection());
		c.getClassroomSection().setClassroomType(type);
		c.setSlot(slot);
		c.setTeacher(teacher);
		if (coTeacher != null) {
			c.getCoTeachers().add(coTeacher);
		}
		// A class counts as combined only when combineSlotNo is above zero. Each call also gets
		// its own fresh combineId.
		c.setCombined(combineSlotNo > 0);
		c.setCombineSlotNo(combineSlotNo);
		c.setCombineId(UniqueID.getUID());
		c.setCampus(campus);
		c.getClassTeachers().addAll(Arrays.asList(classTeachers));
		Portal.save(week, slot, c.getSubject(), c.getClassroomSection(), c);
		return c;
	}

	@Test
	public void listsTheClassesATeacherTaughtOrCoTaughtAndMarksThemAttended() throws Exception {
		Campus campus = campus2("tatt1");
		Teacher t = teacher("Tatt Alone", "tatt-t1");
		Teacher other = teacher("Tatt Other", "tatt-t2");
		ClassroomType lecture = type("TattLecture", 1);
		ClassroomType lab = type("TattLab", 2);
		// TAT101 is t's own lecture on day 0. TAT202 is a two-slot lab on day 1 that t co-teaches.
		// TAT303 has no part for t, and TAT404 falls on day 20, outside the range.
		teach(campus, t, null, lecture, "TAT101", 0, 1, 0);
		teach(campus, other, t, lab, "TAT202", 1, 1, 1);
		teach(campus, other, t, lab, "TAT202", 1, 2, 2);
		teach(campus, other, null, lecture, "TAT303", 0, 2, 0);
		teach(campus, t, null, lecture, "TAT404", 20, 1, 0);
		Portal p = new Portal("tatt1", "admin");
		assertTrue(p.get(M + "ReportModule").contains("<option value=\"" + t.getId() + "\">Tatt Alone</option>"));
		assertTrue(p.post(M + "ReportModule", "command", "findTeacherByName", "findName", "tatt al").contains("value=\"" + t.getId() + "\"> Tatt Alone"));
		// The range day(-1) to day(2) covers days 0 and 1 but not day 20.
		String page = p.post(M + "ReportModule", "command", "listAttendance2", "teacherId", t.getId(), "date1", day(-1), "date2", day(2));
		assertTrue(page.contains("Attendance of Tatt Alone"));
		assertTrue(page.contains("<td>08:00 AM</td><td>09:00 AM</td><td>TAT101</td><td>TattLecture</td><td>1 h </td>"));
		// The two TAT202 slots are expected as one row from 08:00 to 10:00 lasting 2 h.
		assertTrue(page.contains("<td>08:00 AM</td><td>10:00 AM</td><td>TAT202</td><td>TattLab</td><td>2 h </td>"));
		// Splitting gives two pieces when TAT202 appears exactly once on the page.
		assertEquals(2, page.split("TAT202").length);
		assertFalse(page.contains("TAT303") || page.contains("TAT404"));
		// TAT101's 1 h plus TAT202's 2 h gives 3 h. Per type, that is 60 minutes of lecture and
		// 120 of lab.
		assertTrue(page.contains("Total: 3 h") && page.contains("<td>TattLecture</td><td>60</td>") && page.contains("<td>TattLab</td><td>120</td>"));
		// Three attended rows are expected, one for each of t's class slots in the range: TAT101
		// and both TAT202 slots.
		assertEquals(3, Portal.query("select a from TeacherAttendance a where a.teacher.id = :t and a.attended = true", "t", t.getId()).size());
	}

	@Test
	public void aTeacherSeesOwnAttendanceWhateverTheLoginId() throws Exception {
		// The login holds a quote character, and the teacher's userId is the same string.
		Campus campus = campus("o'tatt3");
		Teacher t = teacher("Tatt Self", "o'tatt3");
		teach(campus, t, null, type("TattTutorial", 1), "TAT505", 0, 1, 0);
		teach(campus, teacher("Tatt Else", "tatt-t4"), null, type("TattTalk", 1), "TAT606", 0, 1, 0);
		Portal p = new Portal("o'tatt3", "teacher");
		assertTrue(p.get(M + "ViewReportModule").contains("value=\"listAttendance3\""));
		// listAttendance3 sends no teacher id, so the teacher comes from the login.
		String page = p.post(M + "ViewReportModule", "command", "listAttendance3", "date1", day(0), "date2", day(0));
		assertTrue(page.contains("Attendance of Tatt Self") && page.contains("<td>TAT505</td><td>TattTutorial</td><td>1 h </td>"));
		assertFalse(page.contains("TAT606"));
	}
}
