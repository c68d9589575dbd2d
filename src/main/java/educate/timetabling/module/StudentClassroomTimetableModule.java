/*
 * Marks the timetable as a student view and sets userStudent to the Student whose matric number
 * equals the portal login id, or null if there is none, before running the
 * ClassroomTimetableModule action.
 */
package educate.timetabling.module;

import educate.enrollment.entity.Student;

import java.util.Hashtable;
import java.util.List;

public class StudentClassroomTimetableModule extends ClassroomTimetableModule {
	@Override
	public String doAction(){
		studentView = true;
		String loginId = (String)request.getSession().getAttribute("_portal_login");
			
		Hashtable h = new Hashtable();
		h.put("matricNo", String.valueOf(loginId));
		List students = db.list("select s from Student s where s.matricNo = :matricNo", h);
		userStudent = students.isEmpty() ? null : (Student)students.get(0);
	
		return super.doAction();
	}
}
