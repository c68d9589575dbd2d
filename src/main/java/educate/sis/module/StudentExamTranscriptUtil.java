/*
 * Fills the Velocity context with a student's final results, read through the DbPersistence passed
 * in.
 */
package educate.sis.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

public class StudentExamTranscriptUtil {
	private VelocityContext context;
	private DbPersistence db;

	/**
	 * The request is accepted but not kept.
	 */
	public StudentExamTranscriptUtil(HttpServletRequest request, VelocityContext context, DbPersistence db) {
		this.context = context;
		this.db = db;
	}

	/** Puts the student's final results, session by session, into the context as "results". */
	public void showExamTranscript(Student student) {
		// Hashtable rejects null values, so a student with no id throws here.
		Hashtable params = new Hashtable();
		params.put("studentId", student.getId());
		context.put("results", db.list("select r from FinalResult r where r.student.id = :studentId order by r.session.startDate", params));
	}
}
