/*
 * Serves the classroom attendance screens. doAction reads the command parameter and takes one of
 * three paths, each of which fills the Velocity context and sets the shared template field that
 * doAction returns. With no command it lists the current session's classrooms, each stamped with
 * the date its slot falls on. listStudents loads a classroom's enrolled students together with the
 * session's attendance records, and saveAttendance creates or updates one student's record. The
 * protected teacherView and teacher fields let buildClassroomList keep only one teacher's
 * classrooms.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.StudentAttendance;
import educate.timetabling.entity.TimetableSession;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lebah.portal.action.AjaxModule;

public class StudentClassroomAttendanceModule extends AjaxModule	{

	private String viewDirectory = "apps/timetabling/list_classrooms/";	
	/**
	 * Each command branch overwrites this value, so a command that no branch recognises returns
	 * whatever path the field last held, which is empty at first.
	 */
	private String template = "";
	
	protected DbPersistence db = new DbPersistence();
	/**
	 * When true, buildClassroomList drops every classroom that teacher neither teaches nor
	 * co-teaches, and it drops all of them if teacher is null.
	 */
	protected boolean teacherView;
	protected Teacher teacher;

	public String doAction() {
		
		context.put("dateFormat", new SimpleDateFormat("dd-MM-yyyy"));
		context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
		context.put("dateFormat3", new SimpleDateFormat("E, dd/MM/yyyy"));
		
		NumberFormat numFormat = new DecimalFormat("#,###,###.00");
		context.put("numFormat", numFormat);
		
		String command = request.getParameter("command");
		System.out.println(command);
		
		if(command == null || "".equals(command))
		{
			loadSlotTimes();
			getStudentClassroomAttendance();
		}		
		else if("listStudents".equals(command))
		{			
			template = viewDirectory + "listStudents.vm";
			
			String classroomId = getParam("classroomId");
			Classroom classroom = db.find(Classroom.class, classroomId);
			context.put("classroom", classroom);
			
			Subject subject = classroom.getSubject();
			context.put("subject", subject);
			
			ClassroomSection classroomSection = classroom.getClassroomSection();
			context.put("classroomSection", classroomSection);
			
			String sessionId = getParam("sessionId");
			Session session = db.find(Session.class, sessionId);
			context.put("session", session);
			
			// list students
			Hashtable params = new Hashtable();
			// Students whose enrolment status belongs to a session running today and who take this
			// subject in this classroom section, ordered by name; the sessionId parameter plays no
			// part in this query.
			params.put("date", new Date());
			String q = "select stu from StudentSubject ss " +
					" Join ss.studentStatus st Join st.student stu " +
					" Join ss.classroomSections cs " +
					" where st.session.startDate <= :date and st.session.endDate >= :date " +
					" and ss.subject.id = '"+ subject.getId() +"' and cs.id = '"+ classroomSection.getId() +"'" +
							" order by st.student.biodata.name";
			List students = db.list(q, params);
			context.put("students", students);
			
			// attendance
			Date startDate = session.getStartDate();
			Date endDate = session.getEndDate();
			
			Hashtable params2 = new Hashtable();
			params2.put("date1", startDate);
			params2.put("date2", endDate);
			// Loads every attendance record whose slot date lies between the session's start and
			// end dates, for every classroom rather than only this one.
			List attendanceList = db.list("select t from StudentAttendance t where t.classroom.slot.slotDate between :date1 and :date2", params2);
			System.out.println("attendanceList = "+ attendanceList.size());
			
			StudentAttendanceData attendanceData = new StudentAttendanceData(attendanceList);
			context.put("attendanceData", attendanceData);
			
			// the class list as a spreadsheet (ClassroomStudentListServlet) reads these
			request.getSession().setAttribute("classroom", classroom);
			request.getSession().setAttribute("classroomId", classroomId);
			request.getSession().setAttribute("students", students);
			request.getSession().setAttribute("attendanceData", attendanceData);
			
			loadSlotTimes();			
		}
		else if("saveAttendance".equals(command))
		{
			template = viewDirectory + "empty.vm";
			
			String studentId = getParam("studentId");
			Student student = db.find(Student.class, studentId);
			
			String classroomId = getParam("classroomId");
			Classroom classroom = db.find(Classroom.class, classroomId);
			
			// The value comes from a per-student field named attendance_ plus the student id, e.g.
			// attendance_42 for student 42; a missing or non-numeric value throws
			// NumberFormatException before anything is written.
			int attendance = Integer.parseInt(getParam("attendance_" +studentId));
			
			Hashtable saParams = new Hashtable();
			saParams.put("classroomId", classroomId != null ? classroomId : "");
			saParams.put("studentId", studentId != null ? studentId : "");
			List found = db.list("select a from StudentAttendance a where a.classroom.id = :classroomId and a.student.id = :studentId", saParams);
			// Only the first matching record is used; any further records for the same classroom
			// and student are left untouched.
			StudentAttendance sa = found.size() > 0 ? (StudentAttendance)found.get(0) : null;
			
			if(sa == null)
			{				
				db.begin();
				
				sa = new StudentAttendance();
				sa.setClassroom(classroom);
				sa.setStudent(student);
				sa.setAttendance(attendance);
				
				db.persist(sa);
				db.commit();
			}
			else
			{
				db.begin();
				
				sa.setAttendance(attendance);
				
				db.commit();
			}
		}
		
		return template;
	}

	/**
	 * Puts the slot times into the context both as the list and as a map keyed by column posX, so
	 * a template can look up a column's time; if two slot times share a posX, the later one wins.
	 */
	private void loadSlotTimes() {
		List<SlotTime> slotTimeList = SlotTimeUtil.getSlotTimes(request, db);
		context.put("slotTimeList", slotTimeList);
		
		Map slotTimes = new HashMap();
		for (SlotTime slotTime : slotTimeList) {
			slotTimes.put(slotTime.getPosX(), slotTime);
		}		
		context.put("slotTimes", slotTimes);
	}
	
	public void getStudentClassroomAttendance()
	{
		template = viewDirectory + "list_attendance_classrooms.vm";
		
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		
		// Only the first session with pathNo 10000 whose dates enclose today is used; with none
		// found, session stays null and the classroom list is empty.
		List sessions = db.list("select s from Session s where s.pathNo = 10000 and :date between s.startDate and s.endDate", params);
		Session session = null;
		if(sessions.size() > 0)
		{
			session = (Session)sessions.get(0);
		}
		context.put("session", session);
		
		List classrooms = session != null ? buildClassroomList(session.getId()) : new ArrayList();
		context.put("classrooms", classrooms);
		
		loadSlotTimes();
	}
	
	private List buildClassroomList(String sessionId)
	{
		TimetableSession ts = (TimetableSession)db.get("select t from TimetableSession t where t.session.id = '"+ sessionId +"'");
		if(ts == null)
		{
			return new ArrayList();
		}
		Date startDate = ts.getStartDate();
		
		Calendar ts_cal = Calendar.getInstance();
		ts_cal.setTime(startDate);
		
		// Distinct classrooms from every slot in the session's weeks, ordered by week, day (posY)
		// and then column (posX); the final sort replaces this order.
		String q = "select distinct c from Slot s join s.classrooms c " +
				" where s.slotWeek.session.id = '"+ sessionId +"'" +
				" order by s.slotWeek.weekNumber, s.posY, s.posX";
		List classrooms = db.list(q);
		
		List classroomList = new ArrayList();
		for(Iterator i=classrooms.iterator(); i.hasNext();)
		{
			Classroom classroom = (Classroom)i.next();
			// In the teacher view a classroom is kept only when teacher is its main teacher or one
			// of its co-teachers, and a missing teacher skips every classroom.
			if(teacherView && (teacher == null || (classroom.getTeacher() != teacher && !classroom.getCoTeachers().contains(teacher))))
			{
				continue;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(ts_cal.getTime());
			
			// number of days from the timetable start date to this slot's day
			int weekNum = classroom.getSlot().getSlotWeek().getWeekNumber();
			int slotNum = classroom.getSlot().getPosY();
			
			// posY counts days from 1. Week 1 with posY 3 gives 3 - 1 = 2 days after the start,
			// and week 3 with posY 2 gives 7*2 + 2 - 1 = 15. For week 1 the general formula gives
			// the same value.
			int startDay = slotNum;
			if(weekNum != 1)
			{
				startDay = (7 * (weekNum-1)) + slotNum;
			}
			
			startDay = startDay - 1;
			cal.add(Calendar.DAY_OF_MONTH, startDay);
			
			XClassroom xclassroom = new XClassroom(classroom, cal.getTime(), startDay);
			classroomList.add(xclassroom);
		}
		
		// The list is ordered by XClassroom's natural ordering, not by the query's week, day and
		// column order.
		Collections.sort(classroomList);
		
		return classroomList;
	}
}
