/*
 * Lists the students taking a subject in the current session. start shows the search page.
 * getStudents looks the subject up by code and returns nullSubject.vm when none matches. Otherwise
 * it puts the StudentStatus records for that subject and session in the context, sorted by student
 * name, for getStudents.vm. main runs the same lookup for one fixed code and prints the names.
 */
package educate.sis.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.StudentStatus;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;

import java.util.Iterator;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

/**
 * List student by subject
 */
public class ListStudentBySubjectModule extends LebahModule{
	private DbPersistence persistence = new DbPersistence();
	
	private String viewFolder = "apps/listStudentBySubject";
	
	//doubles single quotes so a value cannot break out of a query string literal
	private static String escape(String value) {
		// Example: O'Brien becomes O''Brien, and null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public String start() {
		return viewFolder + "/start.vm";
	}
	
	@Command("getStudents")
	public String getStudents(){
		String subjectCode = getParam("subjectCode");
		Subject subject = (Subject)persistence.get("select s from Subject s where s.code = '" + escape(subjectCode) + "'");
		if (subject == null) return viewFolder + "/nullSubject.vm";

		context.put("subject", subject);
		
		//get the current session		
		Session session = new SessionUtil().getCurrentSession(0);		
		
		// Selects the StudentStatus side of the join, so each row is one student's status in the
		// current session, ordered by biodata name.
		String q = "select s from StudentSubject ss Join ss.studentStatus s where ss.subject.id = '" + subject.getId() + "' "
				+ " and ss.studentStatus.session.id = '" + session.getId() + "' order by s.student.biodata.name";
		List students = persistence.list(q);
		context.put("students", students);
		
		return viewFolder + "/getStudents.vm";
	}
	
	/**
	 * Prints the subject name and then each student's name; rows are cast to StudentStatus because
	 * the query selects the status.
	 */
	public static void main(String[] args) {
		DbPersistence persistence = new DbPersistence();
		String subjectCode = "ENG203";
		Subject subject = (Subject)persistence.get("select s from Subject s where s.code = '" + subjectCode + "'");
		System.out.println(subject.getName());
		Session session = new SessionUtil().getCurrentSession(0);		
		
		String q = "select s from StudentSubject ss Join ss.studentStatus s where ss.subject.id = '" + subject.getId() + "' "
				+ " and ss.studentStatus.session.id = '" + session.getId() + "' order by s.student.biodata.name";
		List students = persistence.list(q);
		for(Iterator i = students.iterator(); i.hasNext();) {
			StudentStatus d = (StudentStatus)i.next();
			System.out.println(d.getStudent().getBiodata().getName());
		}
	}

}
