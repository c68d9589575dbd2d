package educate.sis.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.module.ClassroomUtil;

import java.util.List;

public class SessionUtil {

	/** The session that runs today, or the one offset sessions after it (before it when negative). */
	public Session getCurrentSession(int offset) {
		Session current = ClassroomUtil.getCurrentTimetableSession();
		if (offset == 0 || current == null) {
			return current;
		}
		// Only sessions with pathNo 10000, in start order. An offset of 1 is the next one, -1 the
		// one before.
		List<Session> sessions = new DbPersistence().list("select s from Session s where s.pathNo = 10000 order by s.startDate");
		for (int i = 0; i < sessions.size(); i++) {
			if (sessions.get(i).getId().equals(current.getId())) {
				int j = i + offset;
				// Example: current at index 3 of 5 with offset 2 gives 5, out of range, so null.
				return j >= 0 && j < sessions.size() ? sessions.get(j) : null;
			}
		}
		// The current session is not among the pathNo 10000 sessions.
		return null;
	}
}
