package educate.timetabling.module;

import educate.sis.struct.entity.Teacher;

public class TeacherAttendanceViewReportModule extends TeacherAttendanceReportModule {

	@Override
	public void preProcess() {
		this.teacherView = true;
		String userId = (String)request.getSession().getAttribute("_portal_login");
		teacher = (Teacher)db.get("select t from educate.sis.struct.entity.Teacher t where t.userId = '"+userId+"'");
		super.preProcess();
	}

}
