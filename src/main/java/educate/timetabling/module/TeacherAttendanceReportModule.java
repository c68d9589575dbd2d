/*
 * Produces a teacher's attendance report over a date range. start lists teachers for an
 * administrator, or lists none in teacher view, and the listAttendance commands parse two
 * day-month-year dates and hand off to showAttendance. showAttendance first marks every classroom
 * the teacher leads or co-teaches in that range as attended. It then reloads those
 * TeacherAttendance rows and turns each into a display row with times and a duration taken from
 * the slot-time grid. Minutes are summed overall and per classroom type, and every result reaches
 * the templates through the shared context. The teacherView and teacher fields are filled by a
 * subclass before preProcess runs.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.TeacherAttendance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;
import lombok.SneakyThrows;

public class TeacherAttendanceReportModule extends LebahModule {

	private String templateDir = "apps/timetabling/teacher_attendance";

	DbPersistence db = new DbPersistence();

	/**
	 * When true, start skips loading the teacher list, and preProcess exposes the flag to
	 * templates.
	 */
	boolean teacherView = false;

	/**
	 * listAttendance3 reports on this field rather than on a request parameter. Nothing in this
	 * class assigns it, so a subclass such as TeacherAttendanceViewReportModule fills it.
	 */
	Teacher teacher;

	public void preProcess() {
		System.out.println(command);
		context.put("teacherView", this.teacherView);
		context.put("dateFormat", new SimpleDateFormat("MMM dd, yyyy"));
		context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
	}

	@Override
	public String start() {

		if (!teacherView) {
			List teachers = db.list("select t from educate.sis.struct.entity.Teacher t order by t.name");

			context.put("teachers", teachers);

			return templateDir + "/start.vm";
		} else {

			return templateDir + "/start.vm";
		}
	}

	/**
	 * Administrator path: the teacher comes from the teacherId parameter. SneakyThrows lets a
	 * ParseException from a badly formatted date escape unchecked.
	 */
	@SneakyThrows
	@Command("listAttendance2")
	public String listAttendance2() {

		String teacherId = getParam("teacherId");

		Teacher teacher = db.find(Teacher.class, teacherId);

		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

		Date date1 = formatter.parse(getParam("date1"));
		Date date2 = formatter.parse(getParam("date2"));

		this.showAttendance(teacher, date1, date2);

		return templateDir + "/listAttendance2.vm";

	}

	/**
	 * Teacher's own path: same flow and template as listAttendance2, but it reports on the teacher
	 * field instead of a chosen teacher.
	 */
	@SneakyThrows
	@Command("listAttendance3")
	public String listAttendance3() {

		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

		Date date1 = formatter.parse(getParam("date1"));
		Date date2 = formatter.parse(getParam("date2"));

		this.showAttendance(this.teacher, date1, date2);

		return templateDir + "/listAttendance2.vm";

	}

	/**
	 * Fills the context with attendanceList, totalDuration, classroomTypes and summary. Combined
	 * classrooms yield one row only, for their first part.
	 */
	private void showAttendance(Teacher teacher, Date date1, Date date2) {
		context.put("teacher", teacher);
		context.put("date1", date1);
		context.put("date2", date2);

		// Prepare
		List slotTimes = SlotTimeUtil.getSlotTimes(request, db);

		// Keyed by column position, so a classroom's slot posX finds its time band.
		Map slotTimeMap = new HashMap();

		// put slot times into map
		for (int i = 0; i < slotTimes.size(); i++) {
			SlotTime slotTime = (SlotTime) slotTimes.get(i);
			slotTimeMap.put(slotTime.getPosX(), slotTime);
		}

		Hashtable params = new Hashtable();
		params.put("date1", date1);
		params.put("date2", date2);

		// Must run before the query below so that classrooms scheduled in the range already have
		// attendance rows to list.
		ensureAttendances(teacher, params);

		String query = "select a from TeacherAttendance a where a.teacher.id = '" + teacher.getId()
				+ "' "
				+ " and a.classroom.slot.slotDate between :date1 and :date2 order by a.classroom.slot.slotDate, a.classroom.slot.posX";
		List attendances = db.list(query, params);

		int totalDuration = 0;
		int seq = 0;
		List attendanceList = new ArrayList();
		context.put("attendanceList", attendanceList);
		for (int i = 0; i < attendances.size(); i++) {
			TeacherAttendance attendance = (TeacherAttendance) attendances.get(i);
			// A combined classroom spans consecutive slots. Only part 1 makes a row, and later
			// parts match neither branch, so a combined lesson is counted once.
			if (attendance.getClassroom().getCombined()
					&& attendance.getClassroom().getCombineSlotNo() == 1) {
				SlotTime slotTimeStart = (SlotTime) slotTimeMap.get(attendance.getClassroom().getSlot()
						.getPosX());
				if (slotTimeStart == null) continue; // no SlotTime at this position
				// The last slot sits slotCount - 1 columns after the start: posX 3 with slotCount
				// 2 ends at posX 4, using that slot's end time. If there is no slot time there,
				// the end time is left blank.
				SlotTime slotTimeEnd = (SlotTime) slotTimeMap.get(attendance.getClassroom().getSlot()
						.getPosX()
						+ attendance.getClassroom().getClassroomSection().getClassroomType()
								.getSlotCount() - 1);
				seq++;
				TeacherAttendanceDisplay attendanceDisplay = new TeacherAttendanceDisplay();
				attendanceDisplay.setSeq(seq);
				attendanceDisplay.setDate(attendance.getClassroom().getSlot().getSlotDate());
				attendanceDisplay.setStartTime(new SimpleDateFormat("hh:mm a").format(slotTimeStart
						.getStartTime()));
				attendanceDisplay.setEndTime(slotTimeEnd == null ? "" : new SimpleDateFormat("hh:mm a").format(slotTimeEnd
						.getEndTime()));
				attendanceDisplay.setSubject(attendance.getClassroom().getSubject());
				attendanceDisplay.setClassroom(attendance.getClassroom());
				// The start slot's length times the slot count, e.g. 50 × 2 = 100 minutes, which
				// becomes "1 h 40 m ". Zero minutes gives an empty string.
				int durationMinute = slotTimeStart.getLengthInMinutes()
						* attendance.getClassroom().getClassroomSection().getClassroomType()
								.getSlotCount();
				int hour = durationMinute / 60;
				int minute = durationMinute % 60;
				attendanceDisplay.setDurationInMinutes(durationMinute);
				String duration = "";
				if (hour > 0) {
					duration += hour + " h ";
				}
				if (minute > 0) {
					duration += minute + " m ";
				}
				attendanceDisplay.setDuration(duration);

				totalDuration += durationMinute;
				attendanceList.add(attendanceDisplay);
			} else if (!attendance.getClassroom().getCombined()) {
				SlotTime slotTimeStart = (SlotTime) slotTimeMap.get(attendance.getClassroom().getSlot()
						.getPosX());
				if (slotTimeStart == null) continue; // no SlotTime at this position
				TeacherAttendanceDisplay attendanceDisplay = new TeacherAttendanceDisplay();
				seq++;
				attendanceDisplay.setSeq(seq);
				attendanceDisplay.setDate(attendance.getClassroom().getSlot().getSlotDate());
				attendanceDisplay.setStartTime(new SimpleDateFormat("hh:mm a").format(slotTimeStart
						.getStartTime()));
				attendanceDisplay.setEndTime(new SimpleDateFormat("hh:mm a").format(slotTimeStart
						.getEndTime()));
				attendanceDisplay.setSubject(attendance.getClassroom().getSubject());
				attendanceDisplay.setClassroom(attendance.getClassroom());
				int durationMinute = slotTimeStart.getLengthInMinutes()
						* attendance.getClassroom().getClassroomSection().getClassroomType()
								.getSlotCount();
				int hour = durationMinute / 60;
				int minute = durationMinute % 60;
				attendanceDisplay.setDurationInMinutes(durationMinute);
				String duration = "";
				if (hour > 0) {
					duration += hour + " h ";
				}
				if (minute > 0) {
					duration += minute + " m ";
				}
				attendanceDisplay.setDuration(duration);

				totalDuration += durationMinute;
				attendanceList.add(attendanceDisplay);
			}
		}

		// The grand total is formatted the same way, e.g. 230 minutes gives "3 h 50 m ".
		int hour = totalDuration / 60;
		int minute = totalDuration % 60;

		String duration = "";
		if (hour > 0) {
			duration += hour + " h ";
		}
		if (minute > 0) {
			duration += minute + " m ";
		}

		context.put("totalDuration", duration);

		List classroomTypes = db.list("select t from ClassroomType t order by t.sequence");
		context.put("classroomTypes", classroomTypes);

		// Minutes per classroom type id. It is seeded with 0 for every type, so the unboxing at
		// the cast below finds an entry for each display's type.
		Map summary = new HashMap();
		context.put("summary", summary);

		for (int i = 0; i < classroomTypes.size(); i++) {
			ClassroomType type = (ClassroomType) classroomTypes.get(i);
			summary.put(type.getId(), 0);
		}

		for (int i = 0; i < attendanceList.size(); i++) {
			TeacherAttendanceDisplay display = (TeacherAttendanceDisplay) attendanceList.get(i);
			String classroomTypeId = display.getClassroom().getClassroomSection().getClassroomType()
					.getId();
			int minutes = (Integer) summary.get(classroomTypeId);
			summary.put(classroomTypeId, minutes + display.getDurationInMinutes());
		}

	}

	/**
	 * Uses the earliest Session with pathNo 10000 and finds the distinct classrooms in its slots
	 * within the date range where the teacher is the main teacher or a co-teacher. Each one gets a
	 * new attendance marked attended, or its existing one is set to attended, each in its own
	 * begin/commit. Any exception is printed and swallowed, so the report still runs on whatever
	 * rows exist.
	 */
	private void ensureAttendances(Teacher teacher, Hashtable params) {
		try {

			List sessions = db
					.list("select s from Session s  where s.pathNo = 10000 order by s.startDate");
			Session session = (Session) sessions.get(0);

			// distinct is needed because the left join over coTeachers can return a classroom once
			// per co-teacher.
			String query = "select distinct c from Slot s join s.classrooms c left join c.coTeachers t where s.slotWeek.session.id = '"
					+ session.getId()
					+ "' "
					+ " and (c.teacher.id = '"
					+ teacher.getId()
					+ "' or t.id = '"
					+ teacher.getId()
					+ "' ) "
					+ " and s.slotDate between :date1 and :date2 "
					+ " order by s.posY, s.posX";
			List classrooms = db.list(query, params);

			System.out.println("===" + classrooms.size());

			for (int i = 0; i < classrooms.size(); i++) {
				Classroom classroom = (Classroom) classrooms.get(i);

				TeacherAttendance attendance = (TeacherAttendance) db
						.get("select a from TeacherAttendance a where a.classroom.id = '"
								+ classroom.getId() + "' and a.teacher.id = '" + teacher.getId() + "'");
				if (attendance == null) {
					db.begin();
					attendance = new TeacherAttendance();
					attendance.setClassroom(classroom);
					attendance.setTeacher(teacher);
					attendance.setAttended(true);
					db.persist(attendance);
					db.commit();
				} else {
					db.begin();
					attendance.setAttended(true);
					db.commit();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Case-insensitive substring match on the name: "Ali" becomes the pattern "%ali%". An empty
	 * name matches every teacher.
	 */
	@Command("findTeacherByName")
	@SuppressWarnings("unchecked")
	public String findTeacherByName() {
		String name = this.getParam("findName");

		Hashtable params = new Hashtable();
		params.put("name", "%" + name.toLowerCase() + "%");

		String query = "select t from educate.sis.struct.entity.Teacher t where LOWER(t.name) LIKE :name order by t.name";
		List teachers = db.list(query, params);

		context.put("teachers", teachers);

		return templateDir + "/list_teachers.vm";
	}

}
