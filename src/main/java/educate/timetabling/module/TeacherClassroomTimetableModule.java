/*
 * Limits ClassroomTimetableModule to the signed-in teacher. Each doAction sets teacherView and
 * userTeacher from the Teacher whose userId matches the session login, then delegates.
 */
package educate.timetabling.module;

import educate.sis.struct.entity.Teacher;

import java.util.Hashtable;
import java.util.List;

public class TeacherClassroomTimetableModule extends ClassroomTimetableModule {

	@Override
	public String doAction() {
		this.teacherView = true;
		String userId = (String)request.getSession().getAttribute("_portal_login");
		Hashtable h = new Hashtable();
		// String.valueOf turns a missing login into the text "null" rather than a null parameter.
		h.put("userId", String.valueOf(userId));
		List teachers = db.list("select t from educate.sis.struct.entity.Teacher t where t.userId = :userId", h);
		this.userTeacher = teachers.isEmpty() ? null : (Teacher)teachers.get(0);
		return super.doAction();		
	}
}
