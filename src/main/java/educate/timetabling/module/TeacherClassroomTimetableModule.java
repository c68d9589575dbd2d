package educate.timetabling.module;

import educate.sis.struct.entity.Teacher;

public class TeacherClassroomTimetableModule extends ClassroomTimetableModule {

	@Override
	public String doAction() {
		this.teacherView = true;
		String userId = (String)request.getSession().getAttribute("_portal_login");
		this.userTeacher = (Teacher)db.get("select t from educate.sis.struct.entity.Teacher t where t.userId = '"+userId+"'");
		return super.doAction();		
	}
}
