/*
 * Reads a student's statuses through a DbPersistence of its own.
 */
package educate.sis.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class StudentStatusUtil {
	/**
	 * Each instance opens its own persistence context, so entities it returns stay managed by it.
	 */
	private DbPersistence db = new DbPersistence();

	/** The student's status in the session that runs today, or null. */
	public StudentStatus getCurrentStudentStatus(Student student) {
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("studentId", student.getId());
		// Between is inclusive, so a session ending today still matches. When several sessions
		// cover today, which status comes first is not ordered.
		List list = db.list("select ss from StudentStatus ss where ss.student.id = :studentId"
				+ " and :date between ss.session.startDate and ss.session.endDate", params);
		return list.isEmpty() ? null : (StudentStatus) list.get(0);
	}

	/** The student's statuses, earliest session first. */
	public List<StudentStatus> getStudentStatuses(Student student) {
		// A student with a null id makes Hashtable.put throw.
		Hashtable params = new Hashtable();
		params.put("studentId", student.getId());
		return db.list("select ss from StudentStatus ss where ss.student.id = :studentId order by ss.session.startDate", params);
	}
}
