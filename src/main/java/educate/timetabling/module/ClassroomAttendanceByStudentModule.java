/*
 * Shows one student's classroom attendance for a calendar month, reusing
 * StudentClassroomListModule. getAttendance resolves the student by matric number, or by the
 * logged-in user when none is given, builds the month's first and last day, and lets
 * ClassroomAttendanceRequest fill the classroom list for that range.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import lebah.portal.action.Command;

public class ClassroomAttendanceByStudentModule extends StudentClassroomListModule
{
	private DbPersistence persistence = new DbPersistence();
	private String modulePath = "apps/timetabling/student_classroom_attendance"; 

	private String loginUserId = "";
	
	/**
	 * Formatters are placed in the context on every request for the templates to use.
	 */
	public void preProcess()
	{
		context.put("dateFormat", new SimpleDateFormat("dd-MM-yyyy"));
		context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
		context.put("dateFormat3", new SimpleDateFormat("E, dd/MM/yyyy"));
		context.put("numFormat", new DecimalFormat("#,###,###.00"));
		context.put("pctFormat", new DecimalFormat("##"));	
		
		loginUserId = (String)request.getSession().getAttribute("_portal_login");
		
		System.out.println(command);
	}
	
	public String start()
	{		
		String matricNo = getParam("matricNo");
		context.put("matricNo", matricNo);
		
		return modulePath + "/start.vm";
	}
	
	@Command("getAttendance")
	public String getAttendance()
	{
		// An empty matricNo field falls back to the login id read in preProcess.
		String matricNo = (!"".equals(getParam("matricNo")))?getParam("matricNo"):loginUserId;
		
		int year = Integer.parseInt(getParam("year"));
		// The form sends months 1 to 12 while Calendar counts from 0; e.g. 4 becomes 3, April,
		// whose lastDay is 30. A non-numeric year or month throws NumberFormatException.
		int month = Integer.parseInt(getParam("month")) - 1;
		
		// dateFrom
		Calendar calFrom = Calendar.getInstance();
		// clear zeroes the time fields, so dateFrom is midnight of the first day.
		calFrom.clear();
		calFrom.set(year, month, 1);
		int lastDay = calFrom.getActualMaximum(Calendar.DATE);
		
		// dateTo
		Calendar calTo = Calendar.getInstance();
		// calTo is not cleared, so dateTo keeps the current time of day on the last day.
		calTo.set(year, month, lastDay);
		
		Date dateFrom = calFrom.getTime();
		Date dateTo = calTo.getTime();
		
		Hashtable params = new Hashtable();
		params.put("matricNo", matricNo);
		List students = persistence.list("select s from Student s where s.matricNo = :matricNo", params);
		// Takes the first match, or null when the matric number is unknown.
		Student student = (students == null || students.isEmpty()) ? null : (Student)students.get(0);
		context.put("student", student);
		context.put("dateFrom", dateFrom);
		context.put("dateTo", dateTo);
		
		ClassroomAttendanceRequest classroomRequest = new ClassroomAttendanceRequest(persistence, this.request, context);
		
		List classrooms = classroomRequest.getClassroomList(student, dateFrom, dateTo, "");
		context.put("classrooms", classrooms);
		
		classroomRequest.getSlotTimes();
		
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		context.put("currentYear", currentYear);
		
		context.put("date1", new SimpleDateFormat("dd-MM-yyyy").format(dateFrom));
		context.put("date2", new SimpleDateFormat("dd-MM-yyyy").format(dateTo));

		
		return modulePath + "/getAttendance.vm"; 
	}
}
