/*
 * Switches on the teacher view and loads the Teacher whose userId matches the portal login held in
 * the HTTP session, then runs the inherited action.
 */
package educate.timetabling.module;

import educate.sis.struct.entity.Teacher;

public class StudentClassroomAttendanceByTeacherModule extends ClassroomListModule {

	@Override
	public String doAction() {
		teacherView = true;
		
		// load the logged-in teacher
		String user_id = (String) request.getSession().getAttribute("_portal_login");
		teacher = (Teacher)db.get("select t from educate.sis.struct.entity.Teacher t where t.userId = '" + user_id + "'");
		
		return super.doAction();
	}
}
