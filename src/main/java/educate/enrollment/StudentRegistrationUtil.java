package educate.enrollment;

import educate.sis.struct.entity.Session;
import educate.timetabling.module.ClassroomUtil;

public class StudentRegistrationUtil {

	/** The session that students are registered in today. */
	public static Session getCurrentSession() {
		// Returns the same session as SessionUtil.getCurrentSession(0).
		return ClassroomUtil.getCurrentTimetableSession();
	}
}
