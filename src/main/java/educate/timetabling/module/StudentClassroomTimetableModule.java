package educate.timetabling.module;

import educate.enrollment.entity.Student;

public class StudentClassroomTimetableModule extends ClassroomTimetableModule {
	@Override
	public String doAction(){
		studentView = true;
		String loginId = (String)request.getSession().getAttribute("_portal_login");
			
		userStudent = (Student)db.get("select s from Student s where s.matricNo = '" + loginId + "'");
	
		return super.doAction();
	}
}
