/*
 * Portal module that finds a student by matric number and shows that student's classroom schedule.
 * preProcess puts date and time formatters, today, yesterday and a studentMode flag into the
 * context. The command methods resolve the Student, ask ClassroomScheduleUtil for the schedule
 * items and return the classrooms view. When studentId is set, it takes the place of the matricNo
 * request parameter.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class ClassroomScheduleModule extends LebahModule {
	private DbPersistence persistence = new DbPersistence();
	private String viewPath = "apps/classroomSchedule";
	/**
	 * Empty means no fixed student: studentMode is false and the matric number comes from the
	 * request.
	 */
	private String studentId = "";
	
	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}
	
	public void preProcess() {
		System.out.println("studentId = " + studentId);
		context.put("dateFormat", new SimpleDateFormat("dd/MM/yyyy"));
		context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
		context.put("studentMode", !"".equals(studentId));
		context.put("today", new Date());
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// yesterday is the current moment minus one calendar day, with the time of day kept.
		c.add(Calendar.DATE,  -1);
		context.put("yesterday", c.getTime());
	}
	
	public String start(){
		return viewPath + "/start.vm";
	}
	
	@Command("getClassroomSchedule")
	public String getClassroomSchedule(){
		//a signed-in student sees only own schedule
		String matricNo = "".equals(studentId) ? getParam("matricNo") : studentId;
		
		//get student by matric no, passed as a query parameter
		String hqlStudent = "select s from Student s where s.matricNo = :matricNo";
		Hashtable h = new Hashtable();
		h.put("matricNo", String.valueOf(matricNo));
		List students = persistence.list(hqlStudent, h);
		// When no student matches, null goes into the context, and ClassroomScheduleUtil.getItems
		// then returns null, so items is null too.
		Student student = students.isEmpty() ? null : (Student)students.get(0);
		context.put("student", student);
		
		List items = ClassroomScheduleUtil.getItems(request, persistence, student);
		context.put("items", items);
		return viewPath + "/classrooms.vm";
	}	
	
	@Command("getStudentClassroomSchedule")
	public String getStudentClassroomSchedule(){
		//get student by matric no
		String hqlStudent = "select s from Student s where s.matricNo = :matricNo";
		Hashtable h = new Hashtable();
		// Unlike getClassroomSchedule, this ignores the matricNo parameter and always looks up
		// studentId.
		h.put("matricNo", String.valueOf(studentId));
		List students = persistence.list(hqlStudent, h);
		Student student = students.isEmpty() ? null : (Student)students.get(0);
		context.put("student", student);
		
		List items = ClassroomScheduleUtil.getItems(request, persistence, student);
		context.put("items", items);
		return viewPath + "/classrooms.vm";
	}	
}
