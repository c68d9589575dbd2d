/*
 * Portal module for putting enrolled students of a subject into a classroom section and taking
 * them out. start fills pick lists of subjects that have student enrolments and of sections. Every
 * command reads subjectId and classroomSectionId from the request, changes membership through
 * ClassroomUtil, then re-renders the assigned list. Both the assigned and the unassigned lists
 * keep only StudentSubject rows whose status type is active and whose session spans the current
 * time. listStudents builds the unassigned set by removing the assigned rows from all rows for the
 * subject.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.ClassroomSection;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class AddStudentInClassroomModule extends LebahModule
{
	/**
	 * Velocity template folder; each handler returns a .vm path under it.
	 */
	private String modulePath = "apps/timetabling/addStudentInClassroom";
	/**
	 * One persistence object per module instance, used by every handler and passed to
	 * ClassroomUtil.
	 */
	private DbPersistence persistence = new DbPersistence();
	
	public AddStudentInClassroomModule()
	{
	}
	
	public void preProcess()
	{
		System.out.println("command = " + command);
	}
	
	public String start()
	{
		// Distinct subjects that appear in at least one StudentSubject, sorted by code.
		List subjects = persistence.list("select distinct s from StudentSubject ss Join ss.subject s order by s.code");
		context.put("subjects", subjects);
		
		List classroomSections = persistence.list("select s from ClassroomSection s order by s.sequence");
		context.put("classroomSections", classroomSections);
		
		return modulePath + "/start.vm";
	}
	
	@Command("addStudentInClassroom")
	public String addStudentInClassroom()
	{	
		String subjectId = getParam("subjectId");
		String classroomSectionId = getParam("classroomSectionId");
		
		Subject subject = persistence.find(Subject.class, subjectId);
		ClassroomSection classroomSection = persistence.find(ClassroomSection.class, classroomSectionId);
		
		// Static helper given the whole subject and section; afterwards the assigned list is
		// re-rendered from the same request parameters.
		ClassroomUtil.updateStudentClassroom(persistence, subject, classroomSection);
		
		return listStudentsInClassroom();
	}
	
	@Command("listStudentsInClassroom")
	public String listStudentsInClassroom()
	{	
		// subject
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		context.put("subject", subject);
		
		// classroom section
		String classroomSectionId = getParam("classroomSectionId");
		ClassroomSection classroomSection = persistence.find(ClassroomSection.class, classroomSectionId);
		context.put("classroomSection", classroomSection);

		// assigned students
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("subject", subject);
		params.put("classroomSectionId", classroomSectionId);
		
		context.remove("students");
		
		// Rows are active-status enrolments for the subject whose session covers now and that are
		// joined to this section, sorted by student name.
		List assignedStudents = persistence.list("select ss from StudentSubject ss " + 
				" Join ss.studentStatus st " +
				" Join ss.classroomSections cs " +
				" where st.type.inActive = 0 and st.session.startDate <= :date and st.session.endDate >= :date " + 
				" and ss.subject = :subject and cs.id = :classroomSectionId" +
				" order by st.student.biodata.name", params);
		
		context.put("students", assignedStudents);
		
		return modulePath + "/listStudentsInClassroom.vm";
	}
	
	/**
	 * Clears this subject's students from the section through ClassroomUtil, then shows the
	 * emptied list.
	 */
	@Command("removeAllStudents")
	public String removeAllStudents()
	{	
		String subjectId = getParam("subjectId");
		String classroomSectionId = getParam("classroomSectionId");
		
		Subject subject = persistence.find(Subject.class, subjectId);
		ClassroomSection classroomSection = persistence.find(ClassroomSection.class, classroomSectionId);
		
		ClassroomUtil util = new ClassroomUtil(persistence);
		util.removeAllStudents(subject, classroomSection);

		return listStudentsInClassroom();
	}
	
	@Command("removeSelectedStudents")
	public String removeSelectedStudents()
	{	
		String classroomSectionId = getParam("classroomSectionId");
		ClassroomSection classroomSection = persistence.find(ClassroomSection.class, classroomSectionId);
		ClassroomUtil util = new ClassroomUtil(persistence);
		// Checkbox values are StudentSubject ids; with none ticked the array is null and nothing
		// changes. subjectId must still arrive for the list shown afterwards.
		String[] selected = request.getParameterValues("studentSubjectIds");
		if(selected != null)
		{
			for(String studentSubjectId : selected)
			{
				StudentSubject studentSubject = persistence.find(StudentSubject.class, studentSubjectId);
				util.removeStudent(studentSubject, classroomSection);
			}
		}

		return listStudentsInClassroom();
	}
	
	@Command("addSelectedStudents")
	public String addSelectedStudents()
	{	
		String classroomSectionId = getParam("classroomSectionId");
		ClassroomSection classroomSection = persistence.find(ClassroomSection.class, classroomSectionId);
		ClassroomUtil util = new ClassroomUtil(persistence);
		// Takes ids from the ids parameter, not studentSubjectIds as removal does.
		String[] selected = request.getParameterValues("ids");
		if(selected != null)
		{
			for(String id : selected)
			{
				StudentSubject studentSubject = persistence.find(StudentSubject.class, id);
				util.addStudent(studentSubject, classroomSection);
			}
		}

		return listStudentsInClassroom();
	}
	
	/**
	 * Shows students of the subject who are not yet in this section.
	 */
	@Command("listStudents")	// non assigned
	public String listStudents()
	{	
		// subject
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		
		// classroom section
		String classroomSectionId = getParam("classroomSectionId");
		ClassroomSection classroomSection = persistence.find(ClassroomSection.class, classroomSectionId);

		// assigned students
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("subject", subject);
		
		context.remove("students");
		
		// A copy, so params stays without classroomSectionId, which the all-students query below
		// does not name.
		Hashtable assignedParams = new Hashtable(params);
		assignedParams.put("classroomSectionId", classroomSectionId);
		
		List assignedStudents = persistence.list("select ss from StudentSubject ss " + 
				" Join ss.studentStatus st " +
				" Join ss.classroomSections cs " +
				" where st.type.inActive = 0 and st.session.startDate <= :date and st.session.endDate >= :date " + 
				" and ss.subject = :subject and cs.id = :classroomSectionId" +
				" order by st.student.biodata.name", assignedParams);
		
		// all students
		List allStudents = persistence.list("select ss from StudentSubject ss " + 
				" Join ss.studentStatus st " +
				" where st.type.inActive = 0 and st.session.startDate <= :date and st.session.endDate >= :date " + 
				" and ss.subject = :subject" + 
				" order by st.student.biodata.name", params);
		
		// not assigned students
		List nonAssignedStudents = new ArrayList();
		
		for(Iterator i = allStudents.iterator(); i.hasNext();)
		{
			StudentSubject studentSubject = (StudentSubject)i.next();
			// List.contains relies on StudentSubject.equals and scans the whole assigned list for
			// each row, so the cost is the product of the two list sizes.
			if(!assignedStudents.contains(studentSubject))
			{
				nonAssignedStudents.add(studentSubject);
			}
		}
		
		context.put("students", nonAssignedStudents);
		
		return modulePath + "/listStudents.vm";
	}
}
