/*
 * Teacher's own attendance view: before the shared preProcess runs, it turns on teacherView and
 * loads the Teacher whose userId equals the login id held in the HTTP session. listAttendance3
 * then reports on that teacher.
 */
package educate.timetabling.module;

import educate.sis.struct.entity.Teacher;

import java.util.Hashtable;
import java.util.List;

public class TeacherAttendanceViewReportModule extends TeacherAttendanceReportModule {

	@Override
	public void preProcess() {
		this.teacherView = true;
		String userId = (String)request.getSession().getAttribute("_portal_login");
		Hashtable params = new Hashtable();
		// A missing login becomes an empty string, so the parameter is never null. When nothing
		// matches, teacher is left null.
		params.put("userId", userId != null ? userId : "");
		List teachers = db.list("select t from educate.sis.struct.entity.Teacher t where t.userId = :userId", params);
		teacher = teachers.size() > 0 ? (Teacher)teachers.get(0) : null;
		super.preProcess();
	}

}
