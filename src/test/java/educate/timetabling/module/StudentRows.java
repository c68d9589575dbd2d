package educate.timetabling.module;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import educate.Portal;
import educate.enrollment.entity.Biodata;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;
import educate.enrollment.entity.StudentStatusType;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotWeek;
import educate.timetabling.entity.StudentAttendance;

/** Rows of the wider student system: the current session, students taking subjects in it, and classes of its timetable. */
public class StudentRows {

	/**
	 * The session the screens take as current, the one way every test gets it: the path 10000 session that holds today,
	 * made when none does (from 10 days ago, with its timetable start). No test makes another path 10000 session that holds
	 * today or starts earlier, so it is also the first by start date, which some screens take instead.
	 */
	public static Session current() {
		// Any path 10000 session whose dates include this moment counts. With several, the first
		// the query returns is used.
		List found = Portal.query("select s from Session s where s.pathNo = 10000 and :d between s.startDate and s.endDate", "d", new Date());
		// Starting 10 days back puts today inside the new session.
		return found.isEmpty() ? ClassWeek.session("current", new Date(System.currentTimeMillis() - 10 * ClassWeek.DAY)) : (Session) found.get(0);
	}

	/**
	 * The id equals the code, so the StudentSubject id matricNo-code also holds the subject id.
	 */
	public static Subject subject(String code) {
		Subject s = new Subject();
		s.setId(code);
		s.setCode(code);
		s.setName("Subject " + code);
		Portal.save(s);
		return s;
	}

	/**
	 * No id is set here. Tests read getId() after the save.
	 */
	public static ClassroomSection section(String name) {
		ClassroomSection s = new ClassroomSection();
		s.setCode(name);
		s.setName(name);
		Portal.save(s);
		return s;
	}

	public static Student enrol(String matricNo, Subject... subjects) {
		// With no classroom section, the StudentSubjects start in none.
		return enrol(matricNo, null, subjects);
	}

	/** A new student, "Name of <matricNo>", in the current session, taking the subjects in the classroom section if given; each StudentSubject's id is matricNo-code. */
	public static Student enrol(String matricNo, ClassroomSection section, Subject... subjects) {
		return enrol(current(), matricNo, section, subjects);
	}

	public static Student enrol(Session session, String matricNo, ClassroomSection section, Subject... subjects) {
		Student st = new Student();
		// Student id, matric no and status id all take matricNo, so every call needs a matricNo
		// not used before.
		st.setId(matricNo);
		st.setMatricNo(matricNo);
		st.setBiodata(new Biodata());
		st.getBiodata().setName("Name of " + matricNo);
		StudentStatus status = new StudentStatus();
		status.setId(matricNo);
		status.setStudent(st);
		status.setSession(session);
		status.setType(new StudentStatusType());
		Portal.save(st, status);
		for (Subject subject : subjects) {
			StudentSubject ss = new StudentSubject();
			ss.setId(matricNo + "-" + subject.getCode());
			ss.setStudentStatus(status);
			ss.setSubject(subject);
			// A null section leaves the StudentSubject with no classroom section at all.
			if (section != null) {
				ss.getClassroomSections().add(section);
			}
			Portal.save(ss);
		}
		return st;
	}

	/** A day well inside a month that lies in the current session: the 15th of the month 20 days from now. */
	public static Date midMonth() {
		Calendar c = Calendar.getInstance();
		// Adding 20 days before setting the 15th keeps the result ahead of today, 4 to 34 days. On
		// 11 January, +20 is 31 January, so the result is 15 January. On 12 January, +20 is 1
		// February, so it is 15 February.
		c.add(Calendar.DATE, 20);
		c.set(Calendar.DATE, 15);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** The month (1-12) or the year of midMonth(), for a form: field is Calendar.MONTH or Calendar.YEAR. */
	public static String month(int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(midMonth());
		// Calendar.MONTH counts from 0, so 1 is added: March gives 2, sent as "3".
		return String.valueOf(c.get(field) + (field == Calendar.MONTH ? 1 : 0));
	}

	/** A class of the subject and section on the date, in week 1 day 1, slot column 1 of the current session. */
	public static Classroom place(Campus campus, Subject subject, ClassroomSection section, Date date, Teacher teacher) {
		return place(current(), campus, subject, section, date, teacher);
	}

	public static Classroom place(Session session, Campus campus, Subject subject, ClassroomSection section, Date date, Teacher teacher) {
		// Each call saves its own week 1 and slot, so two calls give two week-1 rows.
		SlotWeek week = new SlotWeek();
		week.setSession(session);
		week.setWeekNumber(1);
		Slot slot = new Slot();
		slot.setCampus(campus);
		slot.setSlotWeek(week);
		slot.setSlotDate(date);
		slot.setPosX(1);
		slot.setPosY(1);
		Classroom c = new Classroom();
		c.setCampus(campus);
		c.setSlot(slot);
		c.setSubject(subject);
		c.setClassroomSection(section);
		c.setTeacher(teacher);
		Portal.save(week, slot, c);
		return c;
	}

	/**
	 * A student, matric no p, who takes subjects p1 and p2 in the classroom section p-L, each with a class in the middle of
	 * the month (p1 on midMonth(), missed; p2 a day later); p1 also has a class of another section on midMonth().
	 */
	public static Student withClasses(String p, Campus campus) {
		Subject s1 = subject(p + "1"), s2 = subject(p + "2");
		ClassroomSection lecture = section(p + "-L");
		Student student = enrol(p, lecture, s1, s2);
		StudentAttendance missed = new StudentAttendance();
		missed.setClassroom(place(campus, s1, lecture, midMonth(), null));
		missed.setStudent(student);
		// The class with this attendance value of 2 is the one the list screens show as Absent.
		// Classes with no row show as Present.
		missed.setAttendance(2);
		Portal.save(missed);
		// 86400000 ms is one day, so this class falls on the 16th, in the same month.
		place(campus, s2, lecture, new Date(midMonth().getTime() + 86400000L), null);
		// Same subject and day, but in section p-T, which the student is not in. The screens must
		// leave it out.
		place(campus, s1, section(p + "-T"), midMonth(), null);
		return student;
	}
}
