/*
 * Lets staff place the students taking a subject in the current session into subject sections,
 * classroom sections and numbered groups within a classroom section. Each @Command action reads
 * request parameters and loads entities through the one shared DbPersistence. Actions that make
 * changes do so between begin and commit, and every action puts lists into the shared context and
 * returns a template path to render. Most queries keep only StudentSubject rows whose student
 * status session spans the request time. moveSection and removeStudents finish by calling
 * listStudents or listStudentsInClassrooms, so the page reloads with the updated list.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.SubjectSection;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.StudentClassroomGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class StudentClassroomManagerModule extends LebahModule{
	/**
	 * One persistence object per module instance, shared by every action. All begin/commit pairs
	 * below run on it.
	 */
	private DbPersistence persistence = new DbPersistence();
	/**
	 * Prefix for every template path the actions return. It is also given to templates as path.
	 */
	private String templatePath = "apps/timetabling/classroomManager";
	
	public void preProcess(){
		// Loads every SubjectSection, ordered by code, and every ClassroomSection, ordered by
		// sequence, into the context, so these selection lists are available to the templates.
		context.put("path", templatePath);
		List allSections = persistence.list("select s from SubjectSection s order by s.code");
		context.put("allSectionList", allSections);
		
		List classroomSections = persistence.list("select s from ClassroomSection s order by s.sequence");
		context.put("classroomSectionList", classroomSections);
		System.out.println(command);
	}
	
	public String start(){
		try{
			Hashtable params = new Hashtable();
			params.put("date", new Date());
		
			// Lists subjects with at least one StudentSubject whose session contains today.
			// Grouping by code gives one row per subject code.
			List subjectList = persistence.list("select s from StudentSubject ss Join ss.subject s Join ss.studentStatus st where :date between st.session.startDate and st.session.endDate  group by s.code", params);
			context.put("subjectList", subjectList);
			System.out.println(subjectList.size());
		}catch(Exception e){
			e.printStackTrace();
		}
		return templatePath + "/start.vm";
	}
	
	@Command("listSections")
	public String listSections(){
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("subject", subject);
		
		// Lists the sections that hold current students of this subject. The <= and >= test is the
		// same as the between form used in other queries.
		List sectionList = persistence.list("select s from StudentSubject ss Join ss.section s Join ss.studentStatus st where st.session.startDate <= :date and st.session.endDate >= :date  and ss.subject = :subject group by s.code", params);
		context.put("sectionList", sectionList);
		context.put("subject", subject);
		
		return templatePath + "/select_sections.vm";
	}
	
	@Command("listClassrooms")
	public String listClassrooms(){
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		
		ClassroomUtil cu = new ClassroomUtil(persistence);
		// Runs the ClassroomUtil update for this subject first, so the classroom sections below
		// are read after that update.
		cu.updateStudentClassroom(subject);
		
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("subject", subject);
		
		// Lists the classroom sections linked to this subject's current StudentSubject rows, one
		// row per sequence value.
		List sectionList = persistence.list("select s from StudentSubject ss  Join ss.classroomSections s Join ss.studentStatus st where :date between st.session.startDate and st.session.endDate  and ss.subject = :subject group by s.sequence", params);
		context.put("sectionList", sectionList);
		context.put("subject", subject);
		
		return templatePath + "/select_classrooms.vm";
	}
	
	@Command("listStudentsX")
	public String listStudentsX(){
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		
		String[] sectionIds = request.getParameterValues("sectionIds");
		// Builds an IN list of named parameters. For example, three ids give " (:sectionId0,
		// :sectionId1, :sectionId2)" with sectionId0 to sectionId2 bound in params, so the ids are
		// bound as parameters rather than pasted into the query text.
		String sectionIdList =  " (";
		
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("subject", subject);
		
		if (sectionIds!=null){
			int i = 0;
			for (String id : sectionIds){
				sectionIdList += ":sectionId" + i;
				params.put("sectionId" + i, id);
				i++;
				// Adds a comma after every id except the last.
				if (i < sectionIds.length){
					sectionIdList += ", ";
				}
			}
		}
		
		sectionIdList += ")";
		System.out.println(sectionIdList);
		
		// Cleared first so that a request without sectionIds renders no list left over from an
		// earlier action.
		context.remove("studentList");
		
		// With no ids the IN list would be " ()", so the query runs only when ids were sent.
		if (sectionIds!=null){
			List studentList = persistence.list("select ss from StudentSubject ss Join ss.studentStatus st where st.session.startDate <= :date and st.session.endDate >= :date  and ss.subject = :subject and ss.section.id in " +  sectionIdList + " order by st.student.biodata.name", params);
			
			context.put("studentList", studentList);
		}
		
		return templatePath + "/list_students.vm";
	}
	
	@Command("listStudents")
	public String listStudents(){
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		
		String sectionId = getParam("sectionId");
		SubjectSection section = persistence.find(SubjectSection.class, sectionId);
		context.put("section", section);
			
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("subject", subject);
		context.remove("studentList");
		
		System.out.println(subject.getCode());
		System.out.println(section);
		
		List studentList = null;
		
		// If sectionId is absent or empty, all current students of the subject are listed instead
		// of one section's students.
		if (sectionId!=null && ! "".equals(sectionId)){
			params.put("sectionId", sectionId);
			studentList = persistence.list("select ss from StudentSubject ss Join ss.studentStatus st where :date between st.session.startDate and st.session.endDate  and ss.subject = :subject and ss.section.id = :sectionId order by st.student.biodata.name", params);
		
		}else{
			studentList = persistence.list("select ss from StudentSubject ss Join ss.studentStatus st where :date between st.session.startDate and st.session.endDate  and ss.subject = :subject order by st.student.biodata.name", params);
		}
		
		context.put("studentList", studentList);
		System.out.println("size = " + studentList.size());
		
		return templatePath + "/list_students.vm";
	}
	
	
	@Command("listStudentsInClassrooms")
	public String listStudentsInClassrooms(){
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		
		String studentClassroomId = getParam("studentClassroomId");
		ClassroomSection studentClassroom = persistence.find(ClassroomSection.class, studentClassroomId);
		context.put("classroomSection", studentClassroom);
		
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("subject", subject);
		context.remove("studentList");
		
		params.put("classroomSectionId", studentClassroomId);
		// Gets this subject's current StudentSubject rows that are linked to the chosen classroom
		// section, sorted by student name.
		List studentList = persistence.list("select ss from StudentSubject ss  Join ss.studentStatus st  Join ss.classroomSections cs  where st.session.startDate <= :date and st.session.endDate >= :date  and ss.subject = :subject and cs.id = :classroomSectionId order by st.student.biodata.name", params);
		// group of each student in this classroom, keyed by student id
		Map groupNumbers = new HashMap();
		// The map is put into the context before it is filled. It is the same object, so the
		// entries added below reach the template.
		context.put("groupNumbers", groupNumbers);
		
		// Reuses params, binding date, subject and classroomSectionId as in the student query. If
		// a student has several group rows, the map keeps the last one returned.
		String sql = "select g from StudentClassroomGroup g Join g.student st Join st.status sta where sta.session.startDate <= :date and sta.session.endDate >= :date and g.subject = :subject and g.classroomSection.id = :classroomSectionId";
		List groups = persistence.list(sql, params);
		for (Object object : groups){
			StudentClassroomGroup group = (StudentClassroomGroup)object;
				groupNumbers.put(group.getStudent().getId(), group);
		}
		
		context.put("studentList", studentList);
		
		return templatePath + "/list_students_classrooms.vm";
	}

	@Command("moveSection")
	public String moveSection(){
		String selectSectionId = getParam("selectSectionId");
		SubjectSection section = persistence.find(SubjectSection.class, selectSectionId);
		context.put("section", section);
		
		// Each selected StudentSubject gets its own begin/commit, so moves already committed stay
		// in place if a later id fails.
		String[] studentSubjectIds = request.getParameterValues("studentSubjectIds");
		
		if (studentSubjectIds!=null){
			for (String id : studentSubjectIds){	
				StudentSubject ss = persistence.find(StudentSubject.class, id);
				persistence.begin();
				ss.setSection(section);
				persistence.commit();
			}
		}
		
		// Re-renders through listStudents, which reads subjectId and sectionId from the same
		// request and sets section again from that id.
		return  listStudents();
	}
	
	@Command("addToClassroom")
	public String addToClassroom(){
		String selectClassroomSectionId = getParam("selectClassroomSectionId");
		ClassroomSection section = persistence.find(ClassroomSection.class, selectClassroomSectionId);
		
		String[] studentSubjectIds = request.getParameterValues("studentSubjectIds");
		
		if (studentSubjectIds!=null){
			for (String id : studentSubjectIds){	
				StudentSubject ss = persistence.find(StudentSubject.class, id);
				// A null list is replaced with an empty one so the duplicate check and the add
				// below can work on it.
				if (ss.getClassroomSections()==null){
					ss.setClassroomSections(new ArrayList());
				}
				
				List classrooms = ss.getClassroomSections();
				boolean found = false;
				// Skips students already linked to the selected classroom section, so a repeated
				// submit adds no duplicate link.
				for (Object oSection : classrooms){
					ClassroomSection tempSection = (ClassroomSection)oSection;
					if (tempSection.getId().equals(selectClassroomSectionId)){
						found = true;
						break;
					}
				}
				
				if (!found){	
					// Each new link is added to the entity's list inside its own begin/commit
					// pair.
					persistence.begin();
					classrooms.add(section);
					persistence.commit();
				}
			}
		}
		
		// Returns empty.vm. This action puts nothing into the context.
		return  templatePath + "/empty.vm";
	}
	
	@Command("removeStudents")
	public String removeStudents(){
		String studentClassroomId = getParam("studentClassroomId");
		ClassroomSection section = persistence.find(ClassroomSection.class, studentClassroomId);
		context.put("classroomSection", section);
		// Missing ids become an empty array, so the loop below does nothing.
		String[] studentClassroomIds = request.getParameterValues("studentClassroomIds") != null ? request.getParameterValues("studentClassroomIds") : new String[0];
		
		for (String id : studentClassroomIds){	
			StudentSubject ss = persistence.find(StudentSubject.class, id);
			
			List classroomSections = ss.getClassroomSections();
			// i counts the entries before the match, so it ends as the index of the matching
			// classroom section and can be used to remove it.
			int i = 0;
			boolean found = false;
			if (classroomSections!=null){
				for (Object oSection : classroomSections){
					ClassroomSection tempSection = (ClassroomSection)oSection;
					if (tempSection.getId().equals(studentClassroomId)){
						found = true;
						break;
					}
					i++;
				}
				// Only a found link is removed. A student not linked to this classroom section is
				// left unchanged.
				if (found){
					persistence.begin();
					classroomSections.remove(i);
					persistence.commit();
				}
			}
		}
		
		// Reloads the classroom's student list. listStudentsInClassrooms reads subjectId and
		// studentClassroomId from this same request.
		return listStudentsInClassrooms();
	}
	
	@Command("getGroups")
	public String getGroups(){
		// Loads the same data as getRemainingStudents but renders it with getGroups.vm.
		loadRemainingStudents();
		return templatePath + "/getGroups.vm";
	}
	
	@Command("getRemainingStudents")
	public String getRemainingStudents(){
		loadRemainingStudents();
		return templatePath + "/all_students.vm";
	}
	
	private void loadRemainingStudents(){
		// Puts into the context a map from group number to that group's StudentClassroomGroup
		// rows, and the current students of the classroom section who are in none of those groups.
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		context.put("subject", subject);
		
		// Reads classroomSectionId, whereas listStudentsInClassrooms reads studentClassroomId.
		String studentClassroomId = getParam("classroomSectionId");
		ClassroomSection studentClassroom = persistence.find(ClassroomSection.class, studentClassroomId);
		context.put("classroomSection", studentClassroom);
		
		//check if student already in a group
		Student student = null;
		List<Student> students = new ArrayList();
		Map studentClassroomGroupMap = new HashMap();
		context.put("studentClassroomGroup", studentClassroomGroupMap);
		// Queries only groups 1 to 20, one query each, with Integer keys. Students in other group
		// numbers are not mapped or counted, so they appear as remaining.
		for (int i = 1; i < 21; i++){
			String sql = "select g from StudentClassroomGroup g where g.subject.id = :subjectId and g.classroomSection.id = :classroomSectionId and g.groupNumber = :groupNumber"; 
			Hashtable groupParams = new Hashtable();
			groupParams.put("subjectId", subjectId);
			groupParams.put("classroomSectionId", studentClassroomId);
			groupParams.put("groupNumber", Integer.valueOf(i));
			List<StudentClassroomGroup> list = persistence.list(sql, groupParams);
			studentClassroomGroupMap.put(i, list);
			for (StudentClassroomGroup sc : list){
				student = sc.getStudent();
				if (student!=null){
					students.add(student);
				}
			}
		}
		
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("subject", subject);
		context.remove("studentList");
		
		List<Student> remainingStudents = new ArrayList();
		context.put("studentList", remainingStudents);
		
		params.put("classroomSectionId", studentClassroomId);
		List<StudentSubject> studentSubjects = persistence.list("select ss from StudentSubject ss  Join ss.studentStatus st  Join ss.classroomSections cs  where st.session.startDate <= :date and st.session.endDate >= :date  and ss.subject = :subject and cs.id = :classroomSectionId order by st.student.biodata.name", params);
		for (StudentSubject ss : studentSubjects){
			// Skips students already found in groups 1 to 20. The remaining students keep the
			// query's name order.
			if (! students.contains(ss.getStudentStatus().getStudent())){
				remainingStudents.add(ss.getStudentStatus().getStudent());
			}
		}
	}
	
	@Command("addStudentsToGroup")
	public String addStudentsToGroup(){
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		
		String classroomSectionId = getParam("classroomSectionId");
		ClassroomSection classroomSection = persistence.find(ClassroomSection.class, classroomSectionId);
		context.put("classroomSection", classroomSection);
		
		String groupNumber = getParam("groupNumber");
		context.put("group", groupNumber);
		
		// Missing ids become an empty array, so no group rows are created.
		String[] allStudentIds = request.getParameterValues("allStudentIds") != null ? request.getParameterValues("allStudentIds") : new String[0];
		
		// A single transaction covers every new group row, and they are committed together after
		// the loop.
		persistence.begin();
		for (String id : allStudentIds){
			String sql = "select g from StudentClassroomGroup g where g.subject.id = :subjectId and g.classroomSection.id = :classroomSectionId and g.student.id = :studentId"; 
			Hashtable params = new Hashtable();
			params.put("subjectId", subjectId);
			params.put("classroomSectionId", classroomSectionId);
			params.put("studentId", id);
			List l = persistence.list(sql, params);
			// A student who already has a group row for this subject and classroom section is
			// skipped, so this action never puts a student into a second group.
			if (l.size() == 0){
				Student s = persistence.find(Student.class, id);
				// Student ids that find no Student are skipped.
				if (s!=null){
					StudentClassroomGroup scg = new StudentClassroomGroup();
					scg.setStudent(s);
					scg.setClassroomSection(classroomSection);
					scg.setSubject(subject);
					// groupNumber must parse as an int; a non-numeric value throws
					// NumberFormatException.
					scg.setGroupNumber(Integer.parseInt(groupNumber));
					persistence.persist(scg);
				}
			}
		}
		persistence.commit();
		
		// After the commit, reloads the chosen group sorted by student name for
		// studentsInGroup.vm.
		String sql = "select g from StudentClassroomGroup g where g.subject.id = :subjectId and g.classroomSection.id = :classroomSectionId and g.groupNumber = :groupNumber order by g.student.biodata.name";
		Hashtable params = new Hashtable();
		params.put("subjectId", subjectId);
		params.put("classroomSectionId", classroomSectionId);
		params.put("groupNumber", Integer.valueOf(Integer.parseInt(groupNumber)));
		List students = persistence.list(sql, params);
		context.put("students", students);
		return templatePath + "/studentsInGroup.vm";
	}
	
	@Command("removeStudentsInGroup")
	public String removeStudentsInGroup(){
		String subjectId = getParam("subjectId");
		Subject subject = persistence.find(Subject.class, subjectId);
		
		String classroomSectionId = getParam("classroomSectionId");
		ClassroomSection classroomSection = persistence.find(ClassroomSection.class, classroomSectionId);
		context.put("classroomSection", classroomSection);
		
		String removeGroupNumber = getParam("removeGroupNumber");
		context.put("group", removeGroupNumber);
		
		// groupStudentIds are StudentClassroomGroup ids, not student ids. All the rows are removed
		// in one transaction.
		String[] groupStudentIds = request.getParameterValues("groupStudentIds") != null ? request.getParameterValues("groupStudentIds") : new String[0];
		
		persistence.begin();
		for (String id : groupStudentIds){
			StudentClassroomGroup s = persistence.find(StudentClassroomGroup.class, id);
			persistence.remove(s);
		}
		persistence.commit();
		
		String sql = "select g from StudentClassroomGroup g where g.subject.id = :subjectId and g.classroomSection.id = :classroomSectionId and g.groupNumber = :groupNumber order by g.student.biodata.name";
		Hashtable params = new Hashtable();
		params.put("subjectId", subjectId);
		params.put("classroomSectionId", classroomSectionId);
		// Reloads the group named by removeGroupNumber, which must parse as an int.
		params.put("groupNumber", Integer.valueOf(Integer.parseInt(removeGroupNumber)));
		List students = persistence.list(sql, params);
		context.put("students", students);
		return templatePath + "/studentsInGroup.vm";
	}
	
	/**
	 * Run from the command line for one fixed subject code. Prints the number of matching
	 * subjects, the subject's code and the number of its current StudentSubject rows.
	 */
	public static void main(String[] args){
		DbPersistence persistence = new DbPersistence();
		List l = persistence.list("select s from Subject s where s.code = 'PHAR 2423'");
		System.out.println(l.size());
		Subject subject = (Subject)persistence.get("select s from Subject s where s.code = 'PHAR 2423'");
		System.out.println(subject.getCode());
		
		Hashtable params = new Hashtable();
		params.put("date", new Date());
		params.put("subject", subject);
		
		List studentSubjectList = persistence.list("select ss from StudentSubject ss Join ss.studentStatus st where :date between st.session.startDate and st.session.endDate   and ss.subject = :subject  order by st.student.biodata.name", params);
		System.out.println(studentSubjectList.size());
		
	}
	
}
