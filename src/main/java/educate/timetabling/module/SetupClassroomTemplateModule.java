/*
 * Serves the classroom template setup screens of the timetabling portal. Each @Command method
 * reads request parameters, loads or changes ClassroomTemplate rows and their related groups
 * through the shared DbPersistence, puts results into the view context and returns the path of a
 * Velocity view under the path field. preProcess runs first on each request and sets campus, state
 * and aimCampus, which many queries use to limit templates, groups and rooms to the user's campus.
 * Templates form groups keyed by subject, section, campus and groupNumber, and many commands apply
 * one change to every template in such a group. Every method here that deletes templates calls
 * releaseTemplates on them first.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Faculty;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.sis.struct.entity.TeacherSubject;
import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomCluster;
import educate.timetabling.entity.ClassroomGroupFaculty;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.ClassroomTemplateGroup;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.EquivalentSubjectGroup;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.PreDefineActivity;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.State;
import educate.timetabling.entity.StudentSubjectGroup;
import educate.timetabling.entity.TagDescription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;
import lebah.util.Util;

public class SetupClassroomTemplateModule extends LebahModule {

	/**
	 * Prefix of every view path the commands return; preProcess also exposes it to the views as
	 * "path".
	 */
	protected String path = "apps/timetabling/classroomTemplate";
	/**
	 * One DbPersistence per module instance, shared by every method here; changes are made between
	 * its begin and commit calls.
	 */
	protected DbPersistence db = new DbPersistence();

	protected boolean subjectSelected = false;
	protected int userLevel;

	/**
	 * Set by preProcess on each request from UserUtil.getCampus. The commands read it without a
	 * null check, so they rely on preProcess having run first.
	 */
	protected Campus campus;

	protected State state;

	/**
	 * Assigned only when the campus has an AIM campus; selectTeachers2 checks it for null before
	 * reading its id.
	 */
	protected AIMCampus aimCampus;

	/**
	 * Runs before each command. It exposes shared helpers to the views (Util, a 12-hour time
	 * format that prints e.g. 09:30 AM, the colour palette and all study modes) and resolves the
	 * campus for the request. getCampus must return a campus, because getState() is called on it
	 * directly.
	 */
	@Override
	public void preProcess() {

		System.out.println(command);
		context.put("path", path);
		context.put("util", new Util());
		context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
		context.put("colors", hexColors);

		context.put("studyModes", db.list("select m from StudyMode m"));

		campus = UserUtil.getCampus(request, db);
		state = campus.getState();
		context.put("campus", campus);
		context.put("state", state);
		// aimCampus goes into the context only when present, so views must treat it as optional.
		if (campus.getAimCampus() != null) {
			aimCampus = campus.getAimCampus();
			context.put("aimCampus", aimCampus);
		}

	}

	/**
	 * Entry view. Resets the subject history to an empty list, both in the session and in the
	 * context, then lists departments to choose from.
	 */
	@Override
	public String start() {

		context.put("subjectsHistory", new ArrayList());
		request.getSession().setAttribute("subjectsHistory", new ArrayList());

		listSelectFaculties();

		return path + "/start.vm";
	}

	/**
	 * Does the same reset as start but renders the classroom list view instead of the start page.
	 */
	@Command("back")
	public String back() {

		context.put("subjectsHistory", new ArrayList());
		request.getSession().setAttribute("subjectsHistory", new ArrayList());

		listSelectFaculties();

		return path + "/list_classrooms.vm";
	}

	/**
	 * AIMDepartment rows are what the views call faculties here; listSelectSubjects later reads
	 * their id back as the facultyId parameter.
	 */
	protected void listSelectFaculties() {
		List faculties = db.list("select d from AIMDepartment d order by d.name");
		context.put("faculties", faculties);
	}

	/**
	 * Treats facultyId as an AIMDepartment id. Subjects are filtered by department and ordered by
	 * code, then name. Sections are ordered by their classroom type's sequence and then their own
	 * sequence, so sections of one type stay together.
	 */
	protected void listSelectSubjects() {

		String facultyId = getParam("facultyId");

		AIMDepartment faculty = db.find(AIMDepartment.class, facultyId);
		context.put("faculty", faculty);

		Hashtable params = new Hashtable();
		params.put("facultyId", facultyId);
		List subjects = db.list("select s from Subject s where s.department.id = :facultyId order by s.code, s.name", params);
		context.put("subjects", subjects);

		List classroomSections = db.list("select c from ClassroomSection c order by c.classroomType.sequence, c.sequence");
		context.put("classroomSections", classroomSections);

	}

	@Command("selectSubjects")
	public String selectSubjects() {
		listSelectSubjects();
		return path + "/list_subjects.vm";
	}

	/**
	 * Shows the colour picker for one template, with a SlotColor instance put in the context under
	 * "SlotColor" for the view to use.
	 */
	@Command("selectColors")
	public String selectColors() {

		String classroomTemplateId = getParam("classroomTemplateId");

		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);
		context.put("SlotColor", new SlotColor(false));

		return path + "/selectColors.vm";
	}

	/**
	 * Applies one colour to the whole group of the chosen template: every template with the same
	 * subject, section, groupNumber and campus. An empty bgcolor resets them to #ebebeb instead of
	 * storing an empty string. The result comes from listClassrooms(), which reads subjectId from
	 * the request, so the request must carry it as well.
	 */
	@Command("saveColor")
	public String saveColor() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);
		String bgcolor = getParam("bgcolor");

		List list = db.list("select c from ClassroomTemplate c where c.subject.id = '" + classroomTemplate.getSubject().getId() + "' and c.section.id = '"
				+ classroomTemplate.getSection().getId() + "' and c.groupNumber = " + classroomTemplate.getGroupNumber() + " and c.campus.id = '"
				+ classroomTemplate.getCampus().getId() + "'");
		// A single begin/commit covers the whole group, so all of its members get the colour in
		// the same commit.
		db.begin();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			ClassroomTemplate c = (ClassroomTemplate) iterator.next();
			if ("".equals(bgcolor)) {
				c.setBgcolor("#ebebeb");
			} else {
				c.setBgcolor(bgcolor);
			}
		}
		db.commit();

		return listClassrooms();

	}

	/**
	 * Removes every template of the current campus in two commits: releaseTemplates detaches
	 * references to them, then a bulk JPQL delete removes the rows themselves. It then re-renders
	 * through listClassrooms, which reads subjectId from the request.
	 */
	@Command("deleteAll")
	public String deleteAllClassroomTemplates() {
		Hashtable params = new Hashtable();
		params.put("campusId", campus.getId());
		db.begin();
		releaseTemplates(db.list("select c from ClassroomTemplate c where c.campus.id = :campusId", params));
		db.commit();
		db.begin();
		db.executeUpdate("delete from ClassroomTemplate c where c.campus.id = '" + campus.getId() + "'");
		db.commit();
		return listClassrooms();
	}

	/**
	 * The classes that the timetable placed from these templates stay in it with no template, the
	 * templates' failed placements go, and the templates that placing linked them to as equivalents
	 * and the clusters that hold them no longer list them, so that the templates can be deleted. A
	 * bulk delete does not flush these changes before it runs, so its callers commit them first.
	 */
	private void releaseTemplates(List classroomTemplates) {
		// Each template is handled alone with four lookups keyed by its id. None of them begins or
		// commits, so every caller opens a transaction before calling and commits afterwards.
		for (Iterator iterator = classroomTemplates.iterator(); iterator.hasNext();) {
			ClassroomTemplate template = (ClassroomTemplate) iterator.next();
			// One parameter table serves all four queries, since each binds only templateId.
			Hashtable params = new Hashtable();
			params.put("templateId", template.getId());
			// The join reaches templates from the owning side of equivalentClassrooms, so the link
			// is removed from the collection that actually holds it.
			for (Object ct : db.list("select c from ClassroomTemplate c join c.equivalentClassrooms e where e.id = :templateId", params)) {
				((ClassroomTemplate) ct).getEquivalentClassrooms().remove(template);
			}
			for (Object c : db.list("select c from educate.timetabling.entity.Classroom c where c.classroomTemplate.id = :templateId", params)) {
				((Classroom) c).setClassroomTemplate(null);
			}
			for (Object f : db.list("select f from FailedClassroomTemplate f where f.classroomTemplate.id = :templateId", params)) {
				db.remove(f);
			}
			// Clusters are found through their classrooms collection, and the template is removed
			// from that collection on each of them.
			for (Object c : db.list("select c from ClassroomCluster c join c.classrooms t where t.id = :templateId", params)) {
				((ClassroomCluster) c).getClassrooms().remove(template);
			}
		}
	}

	/**
	 * Loads the subject from the subjectId parameter, appends it to the session's subjectsHistory
	 * unless the list already contains it, and fills the context for that subject. When the
	 * session has no history yet, for example because start was never called, a new list is made.
	 * The contains check uses Subject's equals.
	 */
	protected void listClassroomTemplates() {

		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);
		

		List subjectsHistory = (List) request.getSession().getAttribute("subjectsHistory");
		
		if(subjectsHistory==null){
			subjectsHistory = new ArrayList();
		}
		
		if ( !subjectsHistory.contains(subject)) {
			subjectsHistory.add(subject);
		}
		// Stored again so that a newly created list reaches the session; when the list already
		// existed this puts back the same object.
		request.getSession().setAttribute("subjectsHistory", subjectsHistory);
		context.put("subjectsHistory", subjectsHistory);

		listClassroomTemplates(subject);

	}
	
	
	/**
	 * Removes one subject, given by historyId, from the session history and re-renders only the
	 * history fragment. A missing session list is treated as empty, and removing a subject that is
	 * not in the list leaves it unchanged.
	 */
	@Command("removeHistory")
	public String removeHistory(){
		String historyId = getParam("historyId");
		Subject subject = db.find(Subject.class, historyId);
		
		List subjectsHistory = (List) request.getSession().getAttribute("subjectsHistory");
		
		if(subjectsHistory==null){
			subjectsHistory = new ArrayList();
		}
		subjectsHistory.remove(subject);
		
		request.getSession().setAttribute("subjectsHistory", subjectsHistory);
		context.put("subjectsHistory", subjectsHistory);
		
		return path + "/subjectsHistory.vm";
	}

	/**
	 * For callers that have only an id. It puts the subject into the context itself and does not
	 * touch the session history.
	 */
	protected void listClassroomTemplates(String subjectId) {

		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);
		listClassroomTemplates(subject);

	}

	/**
	 * Fills the context with this subject's templates at the current campus, a map from subject id
	 * to the teachers linked to that subject, and the slot times, then makes sure student subject
	 * groups exist. Any exception is printed and swallowed, so the view still renders with
	 * whatever keys were already set.
	 */
	protected void listClassroomTemplates(Subject subject) {
		try {
			// Sorting by section name, then groupNumber, scheduleType and studyMode keeps the
			// templates of one group next to each other in the view.
			List classrooms = db.list("select ct from ClassroomTemplate ct where ct.subject.id = '" + subject.getId() + "' and ct.campus.id = '"
					+ campus.getId() + "' order by ct.section.name, ct.groupNumber, ct.scheduleType, ct.studyMode");
			context.put("classrooms", classrooms);
			
			// The map goes into the context before it is filled; the view still sees the entries
			// because the same map object is stored.
			Map<String, List<Teacher>> teachersMap = new HashMap<String, List<Teacher>>();
			context.put("subjectTeachers", teachersMap);
			
			for (Iterator iterator = classrooms.iterator(); iterator.hasNext();) {
				ClassroomTemplate ct = (ClassroomTemplate) iterator.next();
				Subject sub = ct.getSubject();
				// All templates here share one subject, so the map ends with a single entry and
				// the teacher query runs once. The null check keeps it from running again for
				// every template.
				if(teachersMap.get(sub.getId())==null){
					
					List<Teacher> subjectTeachers = db.list("select t from TeacherSubject ts join ts.teacher t where ts.subject.id = '"+sub.getId()+"' order by t.name");
					teachersMap.put(sub.getId(), subjectTeachers);
				}
			}

			List slots;
			slots = SlotTimeUtil.getSlotTimes(request, db);
			// When there are no slots the three keys are removed rather than left set, so the view
			// can test for their absence. With exactly one slot, firstSlot and lastSlot are the
			// same element.
			if (slots.size() > 0) {
				context.put("slots", slots);
				context.put("firstSlot", slots.get(0));
				context.put("lastSlot", slots.get(slots.size() - 1));
			} else {
				context.remove("slots");
				context.remove("firstSlot");
				context.remove("lastSlot");
			}
			
			// Runs last and may persist new rows, so the groups it lists include any it has just
			// created.
			createStudentSubjectGroups(subject);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ensures that each ClassroomGroupFaculty of the subject's department at this campus has a
	 * StudentSubjectGroup for this subject, creating a missing one with the faculty group's code
	 * and name. It then puts into the context only the groups tied to a faculty group of that
	 * department. The path c.facultyGroup.department in the final query is an inner join, so
	 * groups with no faculty group, such as those from addNewStudentSubjectGroup, are left out.
	 */
	private void createStudentSubjectGroups(Subject subject) {
		// Create a StudentSubjectGroup for each faculty group that has none yet
		System.out.println("Create Student Subject Groups");

		List studentSubjectGroups = db.list("select c from StudentSubjectGroup c where c.subject.id = '" + subject.getId() + "' and c.campus.id = '"
				+ campus.getId() + "' order by c.groupNumber");

		Faculty faculty = subject.getFaculty();
		AIMDepartment department = subject.getDepartment();
		List groups = db.list("select g from ClassroomGroupFaculty g where g.department.id = '" + department.getId() + "' and g.campus.id = '"
				+ campus.getId() + "'");

		for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
			ClassroomGroupFaculty group = (ClassroomGroupFaculty) iterator.next();
			boolean studentSubjectGroupExist = false;
			// Scans the existing groups linearly, and a group without a faculty group never
			// matches. With 3 faculty groups and 5 existing subject groups this makes 15
			// comparisons.
			for (Iterator iterator2 = studentSubjectGroups.iterator(); iterator2.hasNext();) {
				StudentSubjectGroup ssg = (StudentSubjectGroup) iterator2.next();
				if ((ssg.getFacultyGroup() != null) && ssg.getFacultyGroup().getId().equals(group.getId())) {
					studentSubjectGroupExist = true;
				}
			}
			if (!studentSubjectGroupExist) {
				StudentSubjectGroup ssg = new StudentSubjectGroup();
				ssg.setSubject(subject);
				ssg.setFacultyGroup(group);
				ssg.setCampus(campus);
				ssg.setCode(group.getCode());
				ssg.setName(group.getName());
				// Each new group is committed on its own, so groups already saved stay saved if a
				// later one fails.
				db.begin();
				db.persist(ssg);
				db.commit();
			}
		}

		// Queried again instead of reusing the first list, so that groups persisted in the loop
		// above appear.
		studentSubjectGroups = db.list("select c from StudentSubjectGroup c where c.subject.id = '" + subject.getId() + "' and c.campus.id = '"
				+ campus.getId() + "' and c.facultyGroup.department.id = '" + department.getId() + "' order by c.groupNumber");
		context.put("studentSubjectGroups", studentSubjectGroups);
	}

	/**
	 * Like listSelectSubjects, but filters subjects by subject group instead of department, and
	 * does not put the group itself into the context.
	 */
	protected void listSubjects(String subjectGroupId) {
		Hashtable params = new Hashtable();
		params.put("subjectGroupId", subjectGroupId);
		List subjects = db.list("select s from Subject s where s.subjectGroup.id = :subjectGroupId order by s.code, s.name", params);
		context.put("subjects", subjects);

		List classroomSections = db.list("select c from ClassroomSection c order by c.classroomType.sequence, c.sequence");
		context.put("classroomSections", classroomSections);
	}

	@Command("listSubjects")
	public String listSubjects() {
		listSubjects(getParam("subjectGroupId"));
		return path + "/list_subjects.vm";
	}

	/**
	 * Reads the value from a parameter named after the template id, e.g. tagNumber_42 for template
	 * 42. An empty value leaves the tag unchanged, and a non-numeric one makes parseInt throw
	 * before anything is written.
	 */
	@Command("updateTagNumber")
	public String updateTagNumber() {
		String classroomTemplateId = getParam("classroomId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		String tagNumberParam = getParam("tagNumber_" + classroomTemplate.getId());
		if ( !"".equals(tagNumberParam)) {
			db.begin();
			classroomTemplate.setTagNumber(Integer.parseInt(tagNumberParam));
			db.commit();
		}
		return path + "/empty.vm";
	}

	/**
	 * Sets one size on all templates of a group. The group is given by the subjectId, sectionId
	 * and groupNumber parameters; the template id only names the size field, e.g. size_42. A blank
	 * or non-numeric size becomes 0, but groupNumber must parse after trimming, or valueOf throws.
	 */
	@Command("setClassroomSize")
	public String setClassroomSize() {

		String sectionId = getParam("sectionId");
		String subjectId = getParam("subjectId");
		String groupNumber = getParam("groupNumber");

		String classroomTemplateId = getParam("classroomTemplateId");
		String size_ = getParam("size_" + classroomTemplateId);
		int size = 0;
		try {
			size = Integer.parseInt(size_);
		} catch (Exception e) {
		}

		Hashtable params = new Hashtable();
		params.put("subjectId", subjectId);
		params.put("sectionId", sectionId);
		params.put("groupNumber", Integer.valueOf(groupNumber.trim()));
		params.put("campusId", campus.getId());
		List classrooms = db.list("select c from ClassroomTemplate c where c.subject.id = :subjectId and c.section.id = :sectionId"
				+ " and c.groupNumber = :groupNumber and c.campus.id = :campusId", params);
		// One transaction for the whole group, so either every member gets the new size or none
		// does.
		db.begin();
		for (Iterator iterator = classrooms.iterator(); iterator.hasNext();) {
			ClassroomTemplate classroom = (ClassroomTemplate) iterator.next();
			classroom.setSize(size);
		}
		db.commit();

		return path + "/empty.vm";
	}

	/**
	 * Rebuilds the campus's generated templates through initialize, then lists all templates of
	 * the campus ordered by subject code and section code, together with every teacher.
	 */
	@Command("initialize")
	public String initializeClassroomTemplate() {

		initialize();

		List classrooms = db.list("select ct from ClassroomTemplate ct where ct.campus.id = '" + campus.getId()
				+ "' order by ct.subject.code, ct.section.code");
		context.put("classrooms", classrooms);

		List teachers = db.list("select t from educate.sis.struct.entity.Teacher t order by t.name");
		context.put("teachers", teachers);

		return path + "/div_classrooms2.vm";

	}

	@Command("listClassrooms")
	public String listClassrooms() {

		listClassroomTemplates();
		return path + "/div_classrooms2.vm";

	}

	/**
	 * Inisial adalah berdasarkan student subject. Group yang sebelum ini telah
	 * dibuat tidak akan dihapuskan
	 */
	public void initialize() {
		Hashtable campusParams = new Hashtable();
		campusParams.put("campusId", campus.getId());
		db.begin();
		// Only templates whose canDelete column is 0 are released and then bulk-deleted; all other
		// templates at the campus are kept.
		releaseTemplates(db.list("select ct from ClassroomTemplate ct where ct.canDelete = 0 and ct.campus.id = :campusId", campusParams));
		db.commit();
		db.begin();
		db.executeUpdate("delete from ClassroomTemplate ct where ct.canDelete = 0 and ct.campus.id = '" + campus.getId() + "'");
		db.commit();

		Hashtable params = new Hashtable();

		// Binds the current time, so the query below sees only student subjects whose session
		// spans the present moment.
		params.put("date", new Date());

		// Yields one SClassroom per distinct pair of subject code and section code among those
		// current enrolments, carrying the id, code and name of both.
		List list = db.list("select new educate.timetabling.module.SClassroom(ss.subject.id, ss.subject.code, ss.subject.name, cs.id, cs.code, cs.name)  from StudentSubject ss  Join ss.classroomSections cs Join ss.studentStatus st Join ss.subject sub  where st.session.startDate <= :date and st.session.endDate >= :date  group by ss.subject.code, cs.code", params);

		// Caches let each subject and section be fetched only once across rows. For example, 4
		// rows over 2 subjects and 3 sections cost 5 finds instead of 8.
		Map subjectsMap = new HashMap();
		Map classroomSectionsMap = new HashMap();

		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			SClassroom sClassroom = (SClassroom) iterator.next();

			Subject subject = (Subject) subjectsMap.get(sClassroom.getSubjectId());
			if (subject == null) {
				subject = db.find(Subject.class, sClassroom.getSubjectId());
				subjectsMap.put(sClassroom.getSubjectId(), subject);
			}

			ClassroomSection classroomSection = (ClassroomSection) classroomSectionsMap.get(sClassroom.getSectionId());
			if (classroomSection == null) {
				classroomSection = db.find(ClassroomSection.class, sClassroom.getSectionId());
				classroomSectionsMap.put(sClassroom.getSectionId(), classroomSection);
			}
			sClassroom.setSection(classroomSection);
			sClassroom.setSubject(subject);

			// A template already existing for this subject and section at the campus, in any
			// group, stops another from being created. Each pair therefore gets at most one new
			// template here, with frequency 1 and no group number set.
			ClassroomTemplate cr = (ClassroomTemplate) db.get("select c from ClassroomTemplate c where c.subject.id = '" + subject.getId()
					+ "'  and c.section.id = '" + classroomSection.getId() + "' and c.campus.id = '" + campus.getId() + "' ");
			if (cr == null) {
				db.begin();
				cr = new ClassroomTemplate();
				cr.setSection(classroomSection);
				cr.setSubject(subject);
				cr.setFrequency(1);
				cr.setDelete(false);
				cr.setCampus(campus);
				db.persist(cr);
				db.commit();
			}
		}
	}

	/**
	 * Sets the single main teacher from the parameter teacherId_<template id>. It affects only
	 * this template, unlike the commands that change a whole group.
	 */
	@Command("saveTeacher")
	public String saveTeacher() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);

		// teacher
		String teacherId = getParam("teacherId_" + classroomTemplateId);
		Teacher teacher = db.find(Teacher.class, teacherId);
		db.begin();
		classroomTemplate.setTeacher(teacher);
		db.commit();

		return path + "/empty.vm";
	}

	/**
	 * Adds one new group for the chosen template's subject and section, copying its schedule type,
	 * study mode and frequency. The new groupNumber is one above the highest for that subject,
	 * section and campus, or 1 when none exist because max then returns null. It creates frequency
	 * templates with sequences 0 to frequency-1, all in one colour. For example, a highest group
	 * of 3 and frequency 2 give two templates in group 4, with sequences 0 and 1.
	 */
	@Command("addClassActivity")
	public String addClassActivity() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate1 = db.find(ClassroomTemplate.class, classroomTemplateId);

		Subject subject = classroomTemplate1.getSubject();
		ClassroomSection classroomSection = classroomTemplate1.getSection();
		int scheduleType = classroomTemplate1.getScheduleType();
		StudyMode studyMode = classroomTemplate1.getStudyMode();
		int frequency = classroomTemplate1.getFrequency();
		// Get max group
		Integer maxGroupNumberInt = (Integer) db.get("select max(ct.groupNumber) from ClassroomTemplate ct where ct.subject.id = '" + subject.getId() + "' and ct.section.id = '" + classroomSection.getId()+ "' and ct.campus.id = '" + campus.getId() + "'");

		int maxGroupNumber = 0;
		if (maxGroupNumberInt != null) {
			maxGroupNumber = maxGroupNumberInt.intValue();
		}

		// create group baru
		// one time setting group = number baharu
		int lastGroupNumber = maxGroupNumber;

		SlotColor.getHexColor();
		
		for (int i = 0; i < 1; i++) {
			String hexcolor = SlotColor.getHexColor();
			int groupNumber = lastGroupNumber + 1;

			// A frequency of 0 or less creates no template at all.
			for (int sequence = 0; sequence < frequency; sequence++) {

				db.begin();
				// Create Class
				ClassroomTemplate classroomTemplate = new ClassroomTemplate();
				classroomTemplate.setDelete(true);

				classroomTemplate.setSection(classroomSection);
				classroomTemplate.setSubject(subject);
				classroomTemplate.setDivideGroup(1);
				classroomTemplate.setFrequency(frequency);
				classroomTemplate.setSequence(sequence);
				classroomTemplate.setTagNumber(0);
				classroomTemplate.setGroupNumber(groupNumber);// make up group number
				
				classroomTemplate.setBgcolor(hexcolor);
				
				classroomTemplate.setStudyMode(studyMode);
				classroomTemplate.setScheduleType(scheduleType);
				classroomTemplate.setCampus(campus);
				db.persist(classroomTemplate);
				db.commit();
			}

		}

		// Re-lists by the subjectId request parameter, so the request must carry it as well as
		// classroomTemplateId.
		listClassroomTemplates();

		return path + "/div_classrooms2.vm";
	}

	/**
	 * Replaces all templates of the subject at this campus with ones built from its
	 * PreDefineActivity rows. The old templates are released and removed in one transaction first,
	 * so the max lookup for each section starts again from nothing. Each activity then gets a new
	 * group one above the highest created so far for its section, e.g. two activities on the same
	 * section give groups 1 and 2.
	 */
	@Command("createPredefinedClassrooms")
	public String createPredefinedClassrooms() {

		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);

		Hashtable params = new Hashtable();
		params.put("subjectId", subjectId);
		params.put("campusId", campus.getId());

		// remove all class
		List oldClassrooms = db.list("select c from ClassroomTemplate c where c.subject.id = :subjectId and c.campus.id = :campusId", params);
		db.begin();
		releaseTemplates(oldClassrooms);
		// Removed one by one after releasing, inside the same transaction as the release.
		for (Iterator iterator = oldClassrooms.iterator(); iterator.hasNext();) {
			db.remove(iterator.next());
		}
		db.commit();

		// get all predefined Activity

		List predefs = db.list("select a from PreDefineActivity a where a.subject.id = :subjectId and a.campus.id = :campusId order by a.studyMode.code, a.scheduleType, a.section.classroomType.priority", params);
		context.put("activities", predefs);

		for (Iterator iterator = predefs.iterator(); iterator.hasNext();) {
			PreDefineActivity predefinedActivity = (PreDefineActivity) iterator.next();
			// create new class

			ClassroomSection classroomSection = predefinedActivity.getSection();
			int scheduleType = predefinedActivity.getScheduleType();
			StudyMode studyMode = predefinedActivity.getStudyMode();

			int frequency = predefinedActivity.getFrequency();

			// Get max group
			Integer maxGroupNumberInt;

			// Re-queried for every activity, so templates persisted for earlier activities in this
			// loop raise the maximum.
			maxGroupNumberInt = (Integer) db.get("select max(ct.groupNumber) from ClassroomTemplate ct where ct.subject.id = '" + subject.getId()
					+ "' and ct.section.id = '" + classroomSection.getId() + "' and ct.campus.id = '" + campus.getId() + "'");

			int maxGroupNumber = 0;
			if (maxGroupNumberInt != null) {
				maxGroupNumber = maxGroupNumberInt.intValue();
			}

			int lastGroupNumber = maxGroupNumber;

			SlotColor.getHexColor();
			
			for (int i = 0; i < 1; i++) {
				String hexcolor = SlotColor.getHexColor();
				int groupNumber = lastGroupNumber + 1;

				for (int sequence = 0; sequence < frequency; sequence++) {

					db.begin();
					// Create Class
					ClassroomTemplate classroomTemplate = new ClassroomTemplate();
					classroomTemplate.setDelete(true);

					classroomTemplate.setSection(classroomSection);
					classroomTemplate.setSubject(subject);
					classroomTemplate.setDivideGroup(1);
					classroomTemplate.setFrequency(frequency);
					classroomTemplate.setSequence(sequence);
					classroomTemplate.setTagNumber(0);
					classroomTemplate.setGroupNumber(groupNumber);// make up group number
					classroomTemplate.setBgcolor(hexcolor);
					
					classroomTemplate.setStudyMode(studyMode);
					classroomTemplate.setScheduleType(scheduleType);
					classroomTemplate.setCampus(campus);
					db.persist(classroomTemplate);
					db.commit();
				}

			}

		}

		listClassroomTemplates();

		return path + "/div_classrooms2.vm";
	}

	/**
	 * Creates new templates for one subject and section from form input. The createClassBy radio
	 * selects one of three modes: manual, individualGroup or allGroups; any other value creates
	 * nothing, though the list is still re-rendered. A blank or non-numeric scheduleType or
	 * tagNumber falls back to 0, and weekFrequency falls back to 1.
	 */
	@Command("addClassroom")
	public String addClassroom() {

		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);

		String classroomSectionId = getParam("classroomSectionId");

		String studyModeId = getParam("studyModeId");
		StudyMode studyMode = db.find(StudyMode.class, studyModeId);

		int scheduleType = 0;
		try {
			scheduleType = Integer.parseInt(getParam("scheduleType"));
		} catch (Exception e) {
		}

		ClassroomSection classroomSection = db.find(ClassroomSection.class, classroomSectionId);

		String tagNumberParam = getParam("tagNumber");
		int tagNumber = 0;
		try {
			tagNumber = Integer.parseInt(tagNumberParam);
		} catch (Exception e) {
		}

		// Get max group
		Integer maxGroupNumberInt;

		// The highest existing group number is read once, before any mode runs, and each mode
		// numbers its new groups upward from it.
		maxGroupNumberInt = (Integer) db.get("select max(ct.groupNumber) from ClassroomTemplate ct where ct.subject.id = '" + subject.getId()
				+ "' and ct.section.id = '" + classroomSection.getId() + "' and ct.campus.id = '" + campus.getId() + "'");

		int maxGroupNumber = 0;
		if (maxGroupNumberInt != null) {
			maxGroupNumber = maxGroupNumberInt.intValue();
		}

		String createClassBy = "manual";

		// If several values arrive the last one wins; if none arrive the mode stays manual.
		String[] radioCreateBy = request.getParameterValues("createClassBy");
		if (radioCreateBy != null) {
			for (String i : radioCreateBy) {
				createClassBy = i;
			}
		}

		int frequency = 1;
		try {
			frequency = Integer.parseInt(getParam("weekFrequency"));
		} catch (Exception e1) {
		}

		// Manual mode creates groupCount new groups numbered on from the current maximum. For
		// example, a maximum of 2 and a groupCount of 3 give groups 3, 4 and 5, each with
		// weekFrequency templates in its own colour. A blank groupCount becomes 0 and creates
		// nothing.
		if ("manual".equals(createClassBy)) {

			// create group baru

			int number = 0;
			try {
				number = Integer.parseInt(getParam("groupCount"));
			} catch (Exception e) {
			}

			SlotColor.getHexColor();
			
			for (int i = 0; i < number; i++) {
				String hexcolor = SlotColor.getHexColor();

				// one time setting group = number baharu
				int lastGroupNumber = maxGroupNumber;

				int groupNumber = lastGroupNumber + i + 1;

				for (int sequence = 0; sequence < frequency; sequence++) {

					db.begin();
					// Create Class
					ClassroomTemplate classroomTemplate = new ClassroomTemplate();
					classroomTemplate.setDelete(true);
	
					classroomTemplate.setSection(classroomSection);
					classroomTemplate.setSubject(subject);
					classroomTemplate.setDivideGroup(1);
					classroomTemplate.setFrequency(frequency);
					classroomTemplate.setSequence(sequence);
					classroomTemplate.setTagNumber(tagNumber);
					classroomTemplate.setGroupNumber(groupNumber);// make up group number
					
					classroomTemplate.setBgcolor(hexcolor);
					
					classroomTemplate.setStudyMode(studyMode);
					classroomTemplate.setScheduleType(scheduleType);
					classroomTemplate.setCampus(campus);
					db.persist(classroomTemplate);
					db.commit();
				}

			}
		} else if ("individualGroup".equals(createClassBy)) {

			// Create from list of student subject Group. One Classroom On for one Group

			List studentSubjectGroups = db.list("select c from StudentSubjectGroup c where c.subject.id = '" + subject.getId() + "' and c.campus.id = '"
					+ campus.getId() + "' order by c.groupNumber");
			context.put("studentSubjectGroups", studentSubjectGroups);

			// individualGroup mode creates one new group per student subject group of the subject
			// at this campus, taken in groupNumber order. The i-th group, counting from 1, gets
			// number max + i, so a maximum of 2 and three groups give 3, 4 and 5.
			int i = 0;
			for (Iterator iterator1 = studentSubjectGroups.iterator(); iterator1.hasNext();) {
				StudentSubjectGroup studentSubjectGroup = (StudentSubjectGroup) iterator1.next();

				i++;

				System.out.println("creating classroom template for : " + studentSubjectGroup.getName());

				// An existing ClassroomTemplateGroup with that number is reused. Its previous
				// student subject groups are therefore cleared first and then replaced by exactly
				// this one.
				ClassroomTemplateGroup templateGroup = getOrCreateClassroomTemplateGroup(subject, classroomSection, maxGroupNumber + i);

				// remove old student subject Group

				List oldStudentSubjectGroups = new ArrayList();
				// The members are copied to a separate list, because removing from a collection
				// while iterating over it directly would throw.
				oldStudentSubjectGroups.addAll(templateGroup.getStudentSubjectGroups());

				db.begin();
				for (Iterator iterator2 = oldStudentSubjectGroups.iterator(); iterator2.hasNext();) {
					StudentSubjectGroup oldgroup = (StudentSubjectGroup) iterator2.next();
					templateGroup.getStudentSubjectGroups().remove(oldgroup);
				}
				db.commit();

				// add student subject group
				// one time setting group = number baharu
				int lastGroupNumber = maxGroupNumber;
				db.begin();
				templateGroup.getStudentSubjectGroups().add(studentSubjectGroup);
				db.commit();

				String hexcolor = SlotColor.getHexColor();
				int groupNumber = lastGroupNumber + i;// increment
				for (int sequence = 0; sequence < frequency; sequence++) {

					db.begin();
					// Create Class
					ClassroomTemplate classroomTemplate = new ClassroomTemplate();
					classroomTemplate.setDelete(true);
	
					classroomTemplate.setSection(classroomSection);
					classroomTemplate.setSubject(subject);
					classroomTemplate.setGroupNumber(groupNumber);// make up group number
					classroomTemplate.setDivideGroup(1);
					classroomTemplate.setFrequency(frequency);
					classroomTemplate.setSequence(sequence);
					classroomTemplate.setTagNumber(tagNumber);
	
					// group insert into classroom group template
	
					classroomTemplate.setGroup(templateGroup);
					
					classroomTemplate.setBgcolor(hexcolor);
					
					classroomTemplate.setStudyMode(studyMode);
					classroomTemplate.setScheduleType(scheduleType);
					classroomTemplate.setCampus(campus);
	
					db.persist(classroomTemplate);
					db.commit();
				}
			}

		} else if ("allGroups".equals(createClassBy)) {

			// Create one classroom for all student subject groups

			List studentSubjectGroups = db.list("select c from StudentSubjectGroup c where c.subject.id = '" + subject.getId() + "' and c.campus.id = '"
					+ campus.getId() + "' order by c.groupNumber");
			context.put("studentSubjectGroups", studentSubjectGroups);

			// allGroups mode creates a single new group, max + 1, whose template group holds every
			// student subject group of the subject. For example, a maximum of 2 puts all of them
			// on group 3.
			int lastGroupNumber = maxGroupNumber;

			int groupNumber = lastGroupNumber + 1;

			ClassroomTemplateGroup templateGroup = getOrCreateClassroomTemplateGroup(subject, classroomSection, groupNumber);

			// remove old student subject Group

			List oldStudentSubjectGroups = new ArrayList();
			oldStudentSubjectGroups.addAll(templateGroup.getStudentSubjectGroups());

			db.begin();
			for (Iterator iterator2 = oldStudentSubjectGroups.iterator(); iterator2.hasNext();) {
				StudentSubjectGroup oldgroup = (StudentSubjectGroup) iterator2.next();
				templateGroup.getStudentSubjectGroups().remove(oldgroup);
			}
			db.commit();

			// add student subject group

			for (Iterator iterator1 = studentSubjectGroups.iterator(); iterator1.hasNext();) {
				StudentSubjectGroup studentSubjectGroup = (StudentSubjectGroup) iterator1.next();

				db.begin();
				templateGroup.getStudentSubjectGroups().add(studentSubjectGroup);
				db.commit();

			}

			String hexcolor = SlotColor.getHexColor();
			
			for (int sequence = 0; sequence < frequency; sequence++) {

				db.begin();
				// Create Class
				ClassroomTemplate classroomTemplate = new ClassroomTemplate();
				classroomTemplate.setDelete(true);

				classroomTemplate.setSection(classroomSection);
				classroomTemplate.setSubject(subject);
				classroomTemplate.setGroupNumber(groupNumber);// make up group number
				classroomTemplate.setDivideGroup(1);
				classroomTemplate.setFrequency(frequency);
				classroomTemplate.setSequence(sequence);
				classroomTemplate.setTagNumber(tagNumber);

				// group insert into classroom group template

				classroomTemplate.setGroup(templateGroup);
				
				classroomTemplate.setBgcolor(hexcolor);
				classroomTemplate.setStudyMode(studyMode);
				classroomTemplate.setScheduleType(scheduleType);
				classroomTemplate.setCampus(campus);

				db.persist(classroomTemplate);
				db.commit();
			}

		}

		listClassroomTemplates();

		return path + "/div_classrooms2.vm";
	}

	/**
	 * Finds the ClassroomTemplateGroup keyed by subject, section, campus and group number, and
	 * persists a new empty one when none is found. It never returns null.
	 */
	private ClassroomTemplateGroup getOrCreateClassroomTemplateGroup(Subject subject, ClassroomSection classroomSection, int groupNumber) {
		ClassroomTemplateGroup templateGroup = (ClassroomTemplateGroup) db
				.get("select g from ClassroomTemplateGroup g where g.subject.id = '" + subject.getId() + "' and g.section.id = '" + classroomSection.getId()
						+ "' and g.campus.id = '" + campus.getId() + "' and g.groupNumber = " + groupNumber + "");
		if (templateGroup == null) {
			templateGroup = new ClassroomTemplateGroup();
			templateGroup.setSubject(subject);
			templateGroup.setSection(classroomSection);
			templateGroup.setGroupNumber(groupNumber);
			templateGroup.setCampus(campus);

			db.begin();
			db.persist(templateGroup);
			db.commit();
		}
		return templateGroup;
	}

	/**
	 * Deletes the whole group of the chosen template, meaning every template with the same
	 * subject, section, campus and group number. Each one is released and removed in its own
	 * transaction. The ClassroomTemplateGroup itself is not touched here.
	 */
	@Command("deleteClassroom")
	public String deleteClassroom() {
		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate1 = db.find(ClassroomTemplate.class, classroomTemplateId);
		String sectionId = classroomTemplate1.getSection().getId();
		int groupNumber = classroomTemplate1.getGroupNumber();
		String subjectId = classroomTemplate1.getSubject().getId();

		// The results are copied into a new list before the loop, which removes entities while
		// iterating.
		List classrooms = new ArrayList();
		classrooms.addAll(db.list("select c from ClassroomTemplate c where c.subject.id = '" + subjectId + "' and c.section.id = '" + sectionId
				+ "' and c.campus.id = '" + campus.getId() + "' and c.groupNumber = " + groupNumber));
		for (Iterator iterator = classrooms.iterator(); iterator.hasNext();) {
			ClassroomTemplate classroomTemplate = (ClassroomTemplate) iterator.next();

			db.begin();
			releaseTemplates(Collections.singletonList(classroomTemplate));
			db.remove(classroomTemplate);
			db.commit();

		}

		listClassroomTemplates();

		return path + "/div_classrooms2.vm";
	}

	/**
	 * Brings the template's co-teachers in line with the teacherIds_<template id> values. Teachers
	 * no longer selected are removed and newly selected ones added, each change in its own
	 * transaction, and unchanged ones are left alone. For example, old {A, B} and new {B, C}
	 * remove A and add C. When the parameter is absent nothing changes.
	 */
	@Command("updateTeachers")
	public String updateTeachers() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);

		String[] teacherIds = request.getParameterValues("teacherIds_" + classroomTemplateId);
		if (teacherIds != null) {
			
				List oldteachers = new ArrayList();
				oldteachers.addAll(classroomTemplate.getCoTeachers());
				
				List newTeachers = new ArrayList();
				for (String id : teacherIds) {
					Teacher teacher = db.find(Teacher.class, id);
					newTeachers.add(teacher);
				}

				// Remove old teachers that are no longer selected

				for (Iterator iterator = oldteachers.iterator(); iterator.hasNext();) {
					Teacher oldTeacher = (Teacher) iterator.next();
					if (!newTeachers.contains(oldTeacher)) {
						db.begin();
						classroomTemplate.getCoTeachers().remove(oldTeacher);
						db.commit();
					}
				}

				// Add selected teachers that are not yet assigned

				for (Iterator iterator = newTeachers.iterator(); iterator.hasNext();) {
					Teacher newTeacher = (Teacher) iterator.next();
					if (!oldteachers.contains(newTeacher)) {
						db.begin();
						classroomTemplate.getCoTeachers().add(newTeacher);
						db.commit();
					}
				} 
			
		}

		return path + "/empty.vm";
	}

	/**
	 * Stores the parsed firstSlot_<template id> value as firstPosX on this template only. A
	 * non-numeric value throws before any transaction begins.
	 */
	@Command("setFirstSlot")
	public String setFirstSlot() {
		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);

		int firstSlot = Integer.parseInt(getParam("firstSlot_" + classroomTemplateId));

		db.begin();
		classroomTemplate.setFirstPosX(firstSlot);
		db.commit();

		return path + "/empty.vm";
	}

	/**
	 * Stores the parsed lastSlot_<template id> value as lastPosX on this template only, and fails
	 * the same way as setFirstSlot on non-numeric input.
	 */
	@Command("setLastSlot")
	public String setLastSlot() {
		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);

		int lastSlot = Integer.parseInt(getParam("lastSlot_" + classroomTemplateId));

		db.begin();
		classroomTemplate.setLastPosX(lastSlot);
		db.commit();

		return path + "/empty.vm";
	}

	/**
	 * Sets one weekday flag, chosen by the day parameter from 1 for Monday to 7 for Sunday, to
	 * true only when constraintValue is exactly "yes". Any other day value commits an empty
	 * transaction and changes nothing.
	 */
	@Command("setDayConstraint")
	public String setDayConstraint() {

		String classroomTemplateId = getParam("classroomTemplateId");

		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);

		String day = getParam("day");

		db.begin();
		// MONDAY
		if ("1".equals(day)) {
			classroomTemplate.setMonday(getParam("constraintValue").equals("yes"));
		}
		// TUESDAY
		if ("2".equals(day)) {
			classroomTemplate.setTuesday(getParam("constraintValue").equals("yes"));
		}
		// WEDNESDAY
		if ("3".equals(day)) {
			classroomTemplate.setWednesday(getParam("constraintValue").equals("yes"));
		}
		// THURSDAY
		if ("4".equals(day)) {
			classroomTemplate.setThursday(getParam("constraintValue").equals("yes"));
		}
		// FRIDAY
		if ("5".equals(day)) {
			classroomTemplate.setFriday(getParam("constraintValue").equals("yes"));
		}
		// SATURDAY
		if ("6".equals(day)) {
			classroomTemplate.setSaturday(getParam("constraintValue").equals("yes"));
		}
		// SUNDAY
		if ("7".equals(day)) {
			classroomTemplate.setSunday(getParam("constraintValue").equals("yes"));
		}
		db.commit();

		return path + "/empty.vm";
	}

	/**
	 * The palette preProcess exposes to the views as "colors"; the colours stored on templates
	 * come from SlotColor.getHexColor() instead.
	 */
	private String[] hexColors = new String[] { "#FFCCFF", // light pink
			"#FF99FF", // pink
			"#FF66FF", // pink
			"#CC99CC", // pink
			"#CC66CC", // pink
			"#CC00CC", // pink
			"#996699", // pink
			"#CCFFFF", //light blue
			"#99FFFF", //light blue
			"#3FA3EA", //light blue
			"#99CCCC", //light blue
			"#66CCCC", //light blue
			"#669999", //light blue
			"#339999", //light blue
			"#CCFFCC", //light green
			"#99FF99", //light green
			"#00FF00", //light green
			"#99CC99", //light green
			"#66CC66", //light green
			"#00CC00", //light green
			"#669966", //light green
			"#FFFFCC", //yellow
			"#FFFF99", //yellow
			"#FFFF66", //yellow
			"#FFFF00", //yellow
			"#CCCC66", //yellow
			"#999900", //yellow
			"#CCCC00", //yellow
			"#FFCCCC", //red
			"#FF9999", //red
			"#FF6666", //red
			"#CC9999", //red
			"#CC6666", //red
			"#CC3333", //red
			"#CC0000", //red
	};

	/**
	 * Lists every template at the campus, ordered by subject code and then by the classroom type
	 * sequence of its section.
	 */
	@Command("showAllClassrooms")
	public String showAllClassrooms() {

		List classrooms = db.list("select c from ClassroomTemplate c where c.campus.id = '" + campus.getId()
				+ "' order by c.subject.code, c.section.classroomType.sequence");
		context.put("classrooms", classrooms);

		return path + "/allClassrooms.vm";
	}

	/**
	 * With a listTagNumber, only templates at the campus carrying that tag are shown; a blank
	 * value shows them all. The value is trimmed before parsing, and a non-numeric value throws.
	 */
	@Command("listClassroomsByTag")
	public String listClassroomsByTag() {

		String listTagNumber = getParam("listTagNumber");
		if ( !"".equals(listTagNumber)) {
			Hashtable params = new Hashtable();
			params.put("tagNumber", Integer.valueOf(listTagNumber.trim()));
			params.put("campusId", campus.getId());
			List classrooms = db.list("select c from ClassroomTemplate c where c.tagNumber = :tagNumber and c.campus.id = :campusId"
					+ " order by c.subject.code, c.section.classroomType.sequence", params);
			context.put("classrooms", classrooms);
		} else {
			List classrooms = db.list("select c from ClassroomTemplate c where c.campus.id = '" + campus.getId()
					+ "' order by c.subject.code, c.section.classroomType.sequence");
			context.put("classrooms", classrooms);

		}

		return path + "/allClassrooms.vm";
	}

	/**
	 * Deletes only the ticked templates, not their whole groups, all in one transaction. It then
	 * re-renders the tag list using the same request's listTagNumber.
	 */
	@Command("deleteClassrooms")
	public String deleteClassrooms() {

		String[] classroomTemplateIds = request.getParameterValues("classroomTemplateIds");

		if (classroomTemplateIds != null) {

			db.begin();
			for (String classroomTemplateId : classroomTemplateIds) {
				ClassroomTemplate ct = db.find(ClassroomTemplate.class, classroomTemplateId);
				releaseTemplates(Collections.singletonList(ct));
				db.remove(ct);
			}

			db.commit();
		}

		return listClassroomsByTag();

	}

	/**
	 * Removes the ticked subjects from the equivalence group that contains subjectId, and does
	 * nothing when that subject belongs to no group. subjectId itself may be among the ticked
	 * subjects and is then removed too.
	 */
	@Command("deleteSubjects")
	public String deleteSubjects() {

		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);

		String[] deleteSubjectIds = request.getParameterValues("deleteSubjectIds");

		if (deleteSubjectIds != null) {

			Hashtable params = new Hashtable();
			params.put("subjectId", subjectId);
			// getSingle takes the first match, so if the subject were in several groups only that
			// first group would be edited.
			EquivalentSubjectGroup equivalentSubjectGroup = (EquivalentSubjectGroup) getSingle(
					"select e from EquivalentSubjectGroup e Join e.subjects s where s.id = :subjectId", params);

			if (equivalentSubjectGroup != null) {

				// subjectToBeDel
				List subjectToBeDel = new ArrayList();

				for (String id : deleteSubjectIds) {
					Subject sub = db.find(Subject.class, id);
					subjectToBeDel.add(sub);
				}

				for (Iterator iterator = subjectToBeDel.iterator(); iterator.hasNext();) {
					Subject sub = (Subject) iterator.next();
					db.begin();
					equivalentSubjectGroup.getSubjects().remove(sub);
					db.commit();

				}
			}
		}

		return listFaculties();

	}

	/**
	 * Adds the ticked subjects to subjectId's equivalence group, creating the group with subjectId
	 * as its first member when it has none. The contains check skips subjects already present. It
	 * returns straight away when nothing was ticked.
	 */
	@Command("addSubjects")
	public String addSubjects() {

		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);

		String[] addSubjectIds = request.getParameterValues("addSubjectIds");
		if (addSubjectIds == null) return listFaculties();

		boolean newEq = false;

		Hashtable params = new Hashtable();
		params.put("subjectId", subjectId);
		EquivalentSubjectGroup equivalentSubjectGroup = (EquivalentSubjectGroup) getSingle("select e from EquivalentSubjectGroup e Join e.subjects s where s.id = :subjectId", params);

		if (equivalentSubjectGroup == null) {
			System.out.println("Create new Equivalent subject group.");
			equivalentSubjectGroup = new EquivalentSubjectGroup();
			newEq = true;
			equivalentSubjectGroup.getSubjects().add(subject);
		}

		for (int i = 0; i < addSubjectIds.length; i++) {
			String id = addSubjectIds[i];
			Subject equivalentTo = db.find(Subject.class, id);
			System.out.println("equivalent to = " + equivalentTo.getName());
			if ( !equivalentSubjectGroup.getSubjects().contains(equivalentTo)) {
				equivalentSubjectGroup.getSubjects().add(equivalentTo);
			}
		}

		// Only a new group is persisted; an existing group is changed in place and relies on the
		// commit to store it.
		db.begin();
		if (newEq) {
			db.persist(equivalentSubjectGroup);
		}
		db.commit();

		return listFaculties();

	}

	/**
	 * Case-insensitive substring search on subject name. For example, "math" becomes the pattern
	 * %math% and matches any name containing it in any case.
	 */
	@Command("listOtherSubjects")
	public String listOtherSubjects() {
		String searchSubject = getParam("searchSubject");

		Hashtable params = new Hashtable();
		params.put("searchSubject", "%" + searchSubject.toLowerCase() + "%");

		List otherSubjects = db.list("select s from Subject s where LOWER(s.name) like :searchSubject order by s.name", params);
		context.put("otherSubjects", otherSubjects);

		return path + "/listOtherSubjects.vm";
	}

	/**
	 * Prepares the equivalence editor for subjectId. The members of its current group go to the
	 * view as eqSubjects. For each department it lists the subjects that are not held by some
	 * other equivalence group, so subjects already in another group are not offered, while those
	 * of the current group stay selectable.
	 */
	@Command("listFaculties")
	public String listFaculties() {
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);

		List equivalentSubjectsList = new ArrayList();
		Hashtable params = new Hashtable();
		params.put("subjectId", subjectId);
		EquivalentSubjectGroup equivalentSubject = (EquivalentSubjectGroup) getSingle("select e from EquivalentSubjectGroup e Join e.subjects s where s.id = :subjectId",
				params);
		if (equivalentSubject != null) {
			List subjects = equivalentSubject.getSubjects();
			for (Iterator iterator = subjects.iterator(); iterator.hasNext();) {
				Subject eqsubject = (Subject) iterator.next();
				equivalentSubjectsList.add(eqsubject);
			}
		}

		context.put("eqSubjects", equivalentSubjectsList);

		List otherSubjectList = new ArrayList();
		List eqSubjectGroups = db.list("select e from EquivalentSubjectGroup e");

		// When the subject has a group, that group is skipped here so its own members stay
		// offered; when it has none, members of every group are excluded.
		if (equivalentSubject != null) {
			for (Iterator iterator = eqSubjectGroups.iterator(); iterator.hasNext();) {
				EquivalentSubjectGroup esg = (EquivalentSubjectGroup) iterator.next();
				if ( !esg.getId().equals(equivalentSubject.getId())) {
					List subjects = esg.getSubjects();
					for (Iterator iterator2 = subjects.iterator(); iterator2.hasNext();) {
						Subject eqsubject = (Subject) iterator2.next();
						otherSubjectList.add(eqsubject);
					}
				}
			}
		} else {
			for (Iterator iterator = eqSubjectGroups.iterator(); iterator.hasNext();) {
				EquivalentSubjectGroup esg = (EquivalentSubjectGroup) iterator.next();

				List subjects = esg.getSubjects();
				for (Iterator iterator2 = subjects.iterator(); iterator2.hasNext();) {
					Subject eqsubject = (Subject) iterator2.next();
					otherSubjectList.add(eqsubject);
				}
			}
		}

		List faculties = db.list("select f from Faculty f order by f.code");
		context.put("faculties", faculties);

		List departments = db.list("select d from AIMDepartment d order by d.name");
		context.put("departments", departments);

		Map departmentSubjects = new HashMap();
		context.put("subjectsMap", departmentSubjects);
		for (Iterator iterator = departments.iterator(); iterator.hasNext();) {
			AIMDepartment dept = (AIMDepartment) iterator.next();
			// Runs one subject query per department, so 10 departments cost 10 queries, each
			// filtered in memory against otherSubjectList.
			List list = db.list("select s from Subject s where s.department.id = '" + dept.getId() + "'");
			List listFiltered = new ArrayList();
			for (Iterator iterator5 = list.iterator(); iterator5.hasNext();) {
				Subject s = (Subject) iterator5.next();
				if ( !otherSubjectList.contains(s)) {
					listFiltered.add(s);
				}
			}

			departmentSubjects.put(dept.getId(), listFiltered);
		}

		return path + "/addEquivalentSubjects.vm";
	}

	/**
	 * Makes the ticked facultySubjects, together with subjectId, the whole equivalence group. An
	 * existing group first loses every member except subjectId, then the ticked ones are added, so
	 * group {S, A, B} with B and C ticked becomes {S, B, C}. When nothing is ticked, the existing
	 * group loses every member, subjectId included, but the group row itself stays.
	 */
	@Command("addEquivalentSubject")
	public String addEquivalentSubject() {

		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);

		String[] facultySubjects = request.getParameterValues("facultySubjects");

		if (facultySubjects != null) {

			boolean newEq = false;

			Hashtable params = new Hashtable();
			params.put("subjectId", subjectId);
			EquivalentSubjectGroup equivalentSubjectGroup = (EquivalentSubjectGroup) getSingle(
					"select e from EquivalentSubjectGroup e Join e.subjects s where s.id = :subjectId", params);

			if (equivalentSubjectGroup == null) {
				newEq = true;
				equivalentSubjectGroup = new EquivalentSubjectGroup();
				equivalentSubjectGroup.getSubjects().add(subject);
			}

			// Removal works from a copied list, one transaction per subject, so the collection is
			// not changed while it is being iterated.
			if ( !newEq) { // Clean first all subject
				
				List listRemove = new ArrayList();
				
				for (Iterator iterator = equivalentSubjectGroup.getSubjects().iterator(); iterator.hasNext();) {
					Subject eqsubject = (Subject) iterator.next();
					if ( !eqsubject.getId().equals(subject.getId())) {
						listRemove.add(eqsubject);
					}
				}
				
				for (Iterator iterator = listRemove.iterator(); iterator.hasNext();) {
					Subject eqsubject = (Subject) iterator.next();
					db.begin();
					equivalentSubjectGroup.getSubjects().remove(eqsubject);
					db.commit();
				}
			}

			for (int i = 0; i < facultySubjects.length; i++) {
				String id = facultySubjects[i];
				Subject equivalentTo = db.find(Subject.class, id);
				System.out.println("equivalent to = " + equivalentTo.getName());
				if ( !equivalentSubjectGroup.getSubjects().contains(equivalentTo)) {
					equivalentSubjectGroup.getSubjects().add(equivalentTo);
				}
			}

			db.begin();
			if (newEq) {
				db.persist(equivalentSubjectGroup);
			}
			db.commit();

		} else { // delete

			Hashtable params = new Hashtable();
			params.put("subjectId", subjectId);
			EquivalentSubjectGroup equivalentSubjectGroup = (EquivalentSubjectGroup) getSingle(
					"select e from EquivalentSubjectGroup e Join e.subjects s where s.id = :subjectId", params);

			if (equivalentSubjectGroup != null) {

				List listRemove = new ArrayList();

				for (Iterator iterator = equivalentSubjectGroup.getSubjects().iterator(); iterator.hasNext();) {
					Subject eqsubject = (Subject) iterator.next();
					listRemove.add(eqsubject);
				}

				for (Iterator iterator = listRemove.iterator(); iterator.hasNext();) {
					Subject eqsubject = (Subject) iterator.next();
					db.begin();
					equivalentSubjectGroup.getSubjects().remove(eqsubject);
					db.commit();
				}
			}
		}

		return path + "/empty.vm";
	}

	/**
	 * Only lists the subject's student subject groups at this campus, in groupNumber order; new
	 * groups are created by addNewStudentSubjectGroup.
	 */
	@Command("createStudentSubjectGroup")
	public String createStudentSubjectGroup() {
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);

		List studentSubjectGroups = listStudentSubjectGroups(subjectId);
		context.put("studentSubjectGroups", studentSubjectGroups);

		return path + "/createStudentSubjectGroup.vm";
	}

	/**
	 * Renders the same list and view as createStudentSubjectGroup.
	 */
	@Command("listStudentSubjectGroup")
	public String listStudentSubjectGroup() {
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);

		List studentSubjectGroups = listStudentSubjectGroups(subjectId);
		context.put("studentSubjectGroups", studentSubjectGroups);

		return path + "/createStudentSubjectGroup.vm";
	}

	/**
	 * Appends a group numbered one above the highest for the subject at this campus, or 1 when
	 * there is none, with code and name both set to "Group <n>". For example, existing groups 1
	 * and 3 lead to Group 4. The new group has no faculty group.
	 */
	@Command("addNewStudentSubjectGroup")
	public String addNewStudentSubjectGroup() {
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);

		Hashtable params = new Hashtable();
		params.put("subjectId", subjectId);
		params.put("campusId", campus.getId());
		Integer maxGroupNumberInt = (Integer) getSingle("select max(c.groupNumber) from StudentSubjectGroup c where c.subject.id = :subjectId and c.campus.id = :campusId",
				params);

		int groupNumber;
		if (maxGroupNumberInt == null) {
			groupNumber = 1;
		} else {
			groupNumber = maxGroupNumberInt.intValue() + 1;
		}

		StudentSubjectGroup ssg = new StudentSubjectGroup();

		ssg.setGroupNumber(groupNumber);
		ssg.setCode("Group " + groupNumber);
		ssg.setName("Group " + groupNumber);
		ssg.setSubject(subject);
		ssg.setCampus(campus);

		db.begin();
		db.persist(ssg);
		db.commit();

		List studentSubjectGroups = listStudentSubjectGroups(subjectId);
		context.put("studentSubjectGroups", studentSubjectGroups);

		return path + "/createStudentSubjectGroup.vm";

	}

	/**
	 * Removes the group given by groupId and re-renders the remaining groups of subjectId.
	 */
	@Command("deleteStudentSubjectGroup")
	public String deleteStudentSubjectGroup() {

		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);

		String groupId = getParam("groupId");
		StudentSubjectGroup studentSubjectGroup = db.find(StudentSubjectGroup.class, groupId);

		db.begin();
		db.remove(studentSubjectGroup);
		db.commit();

		List studentSubjectGroups = listStudentSubjectGroups(subjectId);
		context.put("studentSubjectGroups", studentSubjectGroups);

		return path + "/createStudentSubjectGroup.vm";
	}

	@Command("editStudentSubjectGroup")
	public String editStudentSubjectGroup() {
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);

		String groupId = getParam("groupId");
		StudentSubjectGroup studentSubjectGroup = db.find(StudentSubjectGroup.class, groupId);
		context.put("studentSubjectGroup", studentSubjectGroup);

		return path + "/editStudentSubjectGroup.vm";
	}

	/**
	 * Only the name changes; code and groupNumber keep their values.
	 */
	@Command("saveStudentSubjectGroup")
	public String saveStudentSubjectGroup() {
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);

		String groupId = getParam("groupId");
		StudentSubjectGroup studentSubjectGroup = db.find(StudentSubjectGroup.class, groupId);
		context.put("studentSubjectGroup", studentSubjectGroup);

		String groupName = getParam("groupName");

		db.begin();
		studentSubjectGroup.setName(groupName);
		db.commit();

		List studentSubjectGroups = listStudentSubjectGroups(subjectId);
		context.put("studentSubjectGroups", studentSubjectGroups);

		return path + "/createStudentSubjectGroup.vm";
	}

	/**
	 * The shared query behind the group-list views, limited to the current campus and ordered by
	 * groupNumber.
	 */
	private List listStudentSubjectGroups(String subjectId) {
		Hashtable params = new Hashtable();
		params.put("subjectId", subjectId);
		params.put("campusId", campus.getId());
		return db.list("select c from StudentSubjectGroup c where c.subject.id = :subjectId and c.campus.id = :campusId order by c.groupNumber", params);
	}

	/**
	 * Returns the first row, or null when the result is null or empty. Several matches never cause
	 * a failure; whichever row comes first in the query's order is taken.
	 */
	private Object getSingle(String query, Hashtable params) {
		List list = db.list(query, params);
		return (list == null || list.isEmpty()) ? null : list.get(0);
	}

	/**
	 * Makes sure the template's group has a ClassroomTemplateGroup, keyed like the one
	 * getOrCreateClassroomTemplateGroup builds but from the template's own fields. It then points
	 * every template of the group at it before showing the properties form.
	 */
	@Command("classroomProperties")
	public String classroomProperties() {
		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		ClassroomTemplateGroup group = (ClassroomTemplateGroup) db.get("select g from ClassroomTemplateGroup g where g.subject.id = '"
				+ classroomTemplate.getSubject().getId() + "' and g.section.id = '" + classroomTemplate.getSection().getId() + "'  and g.campus.id = '"
				+ campus.getId() + "' and g.groupNumber = " + classroomTemplate.getGroupNumber());

		if (group == null) {
			group = new ClassroomTemplateGroup();
			group.setSubject(classroomTemplate.getSubject());
			group.setSection(classroomTemplate.getSection());
			group.setGroupNumber(classroomTemplate.getGroupNumber());
			group.setCampus(campus);

			db.begin();
			db.persist(group);
			db.commit();

		}

		List groupClassrooms = db.list("select c from ClassroomTemplate c where c.subject.id = '" + classroomTemplate.getSubject().getId()
				+ "' and c.section.id = '" + classroomTemplate.getSection().getId() + "' and c.campus.id = '" + campus.getId() + "' and c.groupNumber = "
				+ classroomTemplate.getGroupNumber());

		// Each template is linked in its own transaction, including templates already linked to
		// this group.
		for (Iterator iterator = groupClassrooms.iterator(); iterator.hasNext();) {
			ClassroomTemplate ct = (ClassroomTemplate) iterator.next();
			db.begin();
			ct.setGroup(group);
			db.commit();
		}

		context.put("group", group);
		return path + "/classroomProperties.vm";
	}

	/**
	 * Writes one size, 0 when blank or non-numeric, to every template of the group and to its
	 * ClassroomTemplateGroup. Templates without a group take the chosen template's group, which
	 * classroomProperties creates and links. The form data is then redisplayed through
	 * listClassrooms, which needs subjectId in the request.
	 */
	@Command("saveClassroomProperties")
	public String saveClassroomProperties() {
		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);

		String size = getParam("classroomSize");

		int sizeNum = 0;
		try {
			sizeNum = Integer.parseInt(size);
		} catch (Exception e) {
		}

		ClassroomTemplateGroup group = classroomTemplate.getGroup();

		List classrooms = db.list("select c from ClassroomTemplate c where c.subject.id = '" + classroomTemplate.getSubject().getId() + "' and c.section.id = '"
				+ classroomTemplate.getSection().getId() + "' and c.campus.id = '" + campus.getId() + "' and c.groupNumber = " + classroomTemplate.getGroupNumber());

		db.begin();
		for (Iterator iterator = classrooms.iterator(); iterator.hasNext();) {
			ClassroomTemplate c = (ClassroomTemplate) iterator.next();
			if (c.getGroup() == null) {
				c.setGroup(group);
			}
			// The shared group's size is set once per member template, always to the same value.
			c.getGroup().setSize(sizeNum);
			c.setSize(sizeNum);
		}

		db.commit();

		return listClassrooms();
	}

	/**
	 * Offers the ClassroomGroupFaculty rows matching the subject's faculty and department at this
	 * campus.
	 */
	@Command("selectGroups")
	public String selectGroups() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		Faculty faculty = classroomTemplate.getSubject().getFaculty();
		AIMDepartment department = classroomTemplate.getSubject().getDepartment();

		List classroomGroups = db.list("select g from ClassroomGroupFaculty g where g.faculty.id = '" + faculty.getId() + "' and g.campus.id = '"
				+ campus.getId() + "' and g.department.id = '" + department.getId() + "'");
		context.put("classroomGroups", classroomGroups);

		return path + "/selectGroups.vm";
	}

	/**
	 * Offers only the student subject groups that have a faculty group in the subject's
	 * department.
	 */
	@Command("selectSubjectGroups")
	public String selectSubjectGroups() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		Subject subject = classroomTemplate.getSubject();
		AIMDepartment department = subject.getDepartment();

		List studentSubjectGroups = db.list("select g from StudentSubjectGroup g where g.subject.id = '" + subject.getId() + "' and g.campus.id = '"
				+ campus.getId() + "' and g.facultyGroup.department.id = '" + department.getId() + "'");
		context.put("studentSubjectGroups", studentSubjectGroups);

		return path + "/selectSubjectGroups.vm";
	}

	/**
	 * Replaces the faculty groups of the template's ClassroomTemplateGroup with the ticked
	 * groupIds, clearing them in one transaction and adding the new ones in another. Because the
	 * set lives on the group, every template linked to that group sees the change.
	 */
	@Command("saveGroups")
	public String saveGroups() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		// Clear all group
		List oldGroups = new ArrayList();
		oldGroups.addAll(classroomTemplate.getGroup().getFacultyGroups());
		db.begin();
		for (Iterator iterator = oldGroups.iterator(); iterator.hasNext();) {
			ClassroomGroupFaculty classroomGroupFaculty = (ClassroomGroupFaculty) iterator.next();
			classroomTemplate.getGroup().getFacultyGroups().remove(classroomGroupFaculty);
		}
		db.commit();

		String[] groupIds = request.getParameterValues("groupIds");
		if (groupIds != null) {
			db.begin();
			for (String id : groupIds) {
				ClassroomGroupFaculty classroomGroupFaculty = db.find(ClassroomGroupFaculty.class, id);
				classroomTemplate.getGroup().getFacultyGroups().add(classroomGroupFaculty);
			}
			db.commit();
		}

		return path + "/listGroups.vm";
	}

	/**
	 * Applies the ticked groupIds to every template of the group through
	 * assignStudentSubjectGroups, passing the chosen template's group so that templates without
	 * one get linked to it.
	 */
	@Command("saveSubjectGroups")
	public String saveSubjectGroups() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);
		System.out.println("group = " + classroomTemplate.getGroup());

		List classrooms = db.list("select c from ClassroomTemplate c where c.subject.id = '" + classroomTemplate.getSubject().getId() + "' and c.section.id = '"
				+ classroomTemplate.getSection().getId() + "' and c.campus.id = '" + campus.getId() + "' and c.groupNumber = " + classroomTemplate.getGroupNumber());

		for (Iterator iterator = classrooms.iterator(); iterator.hasNext();) {
			ClassroomTemplate ct = (ClassroomTemplate) iterator.next();
			assignStudentSubjectGroups(ct, classroomTemplate.getGroup());
		}

		return path + "/listSubjectGroups.vm";
	}

	/**
	 * Links the template to the given group when it has none, replaces the group's student subject
	 * groups with the ticked ones, and sets the template's size to the sum of their faculty
	 * groups' sizes. For example, ticked groups of 30 and 25 give a size of 55. When several
	 * templates share one ClassroomTemplateGroup, each call clears and re-adds the same members,
	 * so the final set is the ticked list.
	 */
	private void assignStudentSubjectGroups(ClassroomTemplate classroomTemplate, ClassroomTemplateGroup classroomTemplateGroup) {
		if (classroomTemplate.getGroup() == null) {
			db.begin();
			classroomTemplate.setGroup(classroomTemplateGroup);
			db.commit();
		}

		// Clear all group
		List oldGroups = new ArrayList();

		// A null member collection skips the clearing step.
		if (classroomTemplate.getGroup().getStudentSubjectGroups() != null) {
			oldGroups.addAll(classroomTemplate.getGroup().getStudentSubjectGroups());
			db.begin();
			for (Iterator iterator = oldGroups.iterator(); iterator.hasNext();) {
				StudentSubjectGroup studentSubjectGroup = (StudentSubjectGroup) iterator.next();
				classroomTemplate.getGroup().getStudentSubjectGroups().remove(studentSubjectGroup);
			}
			db.commit();
		}

		String[] groupIds = request.getParameterValues("groupIds");
		if (groupIds != null) {
			db.begin();
			int size = 0;
			for (String groupId : groupIds) {
				StudentSubjectGroup studentSubjectGroup = db.find(StudentSubjectGroup.class, groupId);
				size += studentSubjectGroup.getFacultyGroup().getSize();
				classroomTemplate.getGroup().getStudentSubjectGroups().add(studentSubjectGroup);
				// Set on every pass with the running total, so after the last pass the template
				// holds the full sum. With nothing ticked the old size stays.
				classroomTemplate.setSize(size);
			}
			db.commit();
			System.out.println("size = " + size);
		}
	}

	/**
	 * Offers the programs whose course belongs to the subject's faculty, ordered by name.
	 */
	@Command("selectPrograms")
	public String selectPrograms() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		Faculty faculty = classroomTemplate.getSubject().getFaculty();

		List programs = db.list("select p from Program p where p.course.faculty.id  = '" + faculty.getId() + "' order by p.name");
		context.put("programs", programs);

		return path + "/selectPrograms.vm";
	}

	/**
	 * Replaces the programs of the template's ClassroomTemplateGroup with the ticked programIds,
	 * clearing first and adding afterwards, so every template sharing that group sees the new
	 * list.
	 */
	@Command("savePrograms")
	public String savePrograms() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		// Clear all programs
		List oldPrograms = new ArrayList();
		oldPrograms.addAll(classroomTemplate.getGroup().getPrograms());
		db.begin();
		for (Iterator iterator = oldPrograms.iterator(); iterator.hasNext();) {
			Program program = (Program) iterator.next();
			classroomTemplate.getGroup().getPrograms().remove(program);
		}
		db.commit();

		String[] programIds = request.getParameterValues("programIds");
		if (programIds != null) {
			db.begin();

			for (String id : programIds) {
				Program program = db.find(Program.class, id);
				classroomTemplate.getGroup().getPrograms().add(program);
			}
			db.commit();
		}

		return path + "/listPrograms.vm";
	}

	/**
	 * Searches the teachers linked to the template's subject by case-insensitive substring of
	 * their name.
	 */
	@Command("listOtherTeachers")
	public String listOtherTeachers() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);
		Subject subject = classroomTemplate.getSubject();

		String searchTeacher = getParam("searchTeacher");

		Hashtable params = new Hashtable();
		params.put("subjectId", subject.getId());
		params.put("searchTeacher", "%" + searchTeacher.toLowerCase() + "%");

		List otherTeachers = db.list("select ts.teacher from TeacherSubject ts where ts.subject.id = :subjectId"
				+ " and LOWER(ts.teacher.name) like :searchTeacher order by ts.teacher.name", params);
		context.put("otherTeachers", otherTeachers);

		return path + "/listOtherTeachers.vm";
	}

	/**
	 * Changes nothing itself and renders the same selection view as selectTeachers.
	 */
	@Command("addTeachers")
	public String addTeachers() {
		return selectTeachers();
	}

	/**
	 * Like addTeachers, changes nothing and only redisplays the selection.
	 */
	@Command("deleteTeachers")
	public String deleteTeachers() {
		return selectTeachers();
	}

	/**
	 * Bound to the command selectTeachers_, while the command selectTeachers maps to
	 * selectTeachers2. It puts the group's current class teachers into the context as
	 * selectedTeachers, skipping entries that have no teacher, and adds no candidate list.
	 */
	@Command("selectTeachers_")
	public String selectTeachers() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		List selectedTeachers = new ArrayList();
		context.put("selectedTeachers", selectedTeachers);

		List list = classroomTemplate.getGroup().getClassTeachers();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			ClassTeacher ct = (ClassTeacher) iterator.next();

			if (ct.getTeacher()!=null){
				selectedTeachers.add(ct.getTeacher());
			}
		}

		return path + "/selectTeachers.vm";
	}

	/**
	 * Lists as candidates the teachers linked to the subject whose own campus is the AIM campus,
	 * ordered by name, and marks the teachers already in the group's class teacher list as
	 * selected.
	 */
	@Command("selectTeachers")
	public String selectTeachers2() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		List teachers = new ArrayList();
		context.put("teachers", teachers);
		
		Subject subject = classroomTemplate.getSubject();
		
		List teacherSubjects = db.list("select ts from TeacherSubject ts where ts.subject.id = '"+subject.getId()+"' and ts.teacher.campus.id = '"+(aimCampus != null ? aimCampus.getId() : "")+"' order by ts.teacher.name");
		for (Iterator iterator = teacherSubjects.iterator(); iterator.hasNext();) {
			TeacherSubject ts = (TeacherSubject) iterator.next();
			teachers.add(ts.getTeacher());
		}

		List selectedTeachers = new ArrayList();
		context.put("selectedTeachers", selectedTeachers);

		List list = classroomTemplate.getGroup().getClassTeachers();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			ClassTeacher ct = (ClassTeacher) iterator.next();

			if (ct.getTeacher()!=null){
				selectedTeachers.add(ct.getTeacher());
			}
		}

		return path + "/selectTeachers.vm";
	}

	/**
	 * Replaces the group's ClassTeacher list with one new ClassTeacher per ticked teacher. The
	 * weightage comes from weightage_<id>, or 1 when it is blank or not a number; for example,
	 * weightage_7 = 0.5 gives teacher 7 a weightage of 0.5. Each ticked teacher then gets a
	 * TeacherSubject link if one is missing and becomes a co-teacher on every template of the
	 * group.
	 */
	@Command("saveTeachers")
	public String saveTeachers() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate .class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		// Clear all teachers
		List oldTeachers = new ArrayList();
		oldTeachers.addAll(classroomTemplate.getGroup().getClassTeachers());
		db.begin();
		for (Iterator iterator = oldTeachers.iterator(); iterator.hasNext();) {
			ClassTeacher classTeacher = (ClassTeacher) iterator.next();
			classroomTemplate.getGroup().getClassTeachers().remove(classTeacher);
		}
		db.commit();


		String[] teacherIds = request.getParameterValues("teacherIds");
		List teachers = new ArrayList();
		if (teacherIds != null) {
			db.begin();
			for (String id : teacherIds) {
				String weightageStr = getParam("weightage_"+id);
				double weightage = 1;
				try{
					weightage = Double.parseDouble(weightageStr);
				}catch(Exception e){}
				
				Teacher teacher = db.find(Teacher.class, id);
				teachers.add(teacher);
				ClassTeacher ct = new ClassTeacher();
				ct.setTeacher(teacher);
				ct.setWeightage(weightage);
				
				classroomTemplate.getGroup().getClassTeachers().add(ct);
			}
			db.commit();
			
			for (Iterator iterator = teachers.iterator(); iterator.hasNext();) {
				Teacher teacher = (Teacher) iterator.next();
				// A TeacherSubject link is created for a teacher who was not yet linked to the
				// subject, so the teacher appears among the subject's teachers in later listings.
				TeacherSubject ts = (TeacherSubject)db.get("select ts from TeacherSubject ts where ts.teacher.id = '"+teacher.getId()+"' and ts.subject.id = '"+classroomTemplate.getSubject().getId()+"'");
				
				if(ts==null){
					ts = new TeacherSubject();
					ts.setTeacher(teacher);
					ts.setSubject(classroomTemplate.getSubject());
					db.begin();
					db.persist(ts);
					db.commit();
				}
				
				// The group query runs again for each teacher. With 3 teachers and 2 templates in
				// the group it runs 3 times and touches template rows 6 times.
				List classrooms = db.list("select c from ClassroomTemplate c where c.subject.id = '"+classroomTemplate.getSubject().getId()+"' and c.section.id = '"+classroomTemplate.getSection().getId()+"' and c.campus.id = '"+classroomTemplate.getCampus().getId()+"' and c.groupNumber = "+classroomTemplate.getGroupNumber());
				for (Iterator iterator2 = classrooms.iterator(); iterator2.hasNext();) {
					ClassroomTemplate groupTemplate = (ClassroomTemplate) iterator2.next();
					groupTemplate.getCoTeachers();
					db.begin();
					// Co-teachers are cleared only while handling the first ticked teacher, so
					// after the loop each template's co-teachers match the ticked list. For
					// example, with A and B ticked, A's pass clears the list and adds A, and B's
					// pass adds B.
					if (teachers.indexOf(teacher) == 0) groupTemplate.getCoTeachers().clear();
					db.commit();
					
					if(!groupTemplate.getCoTeachers().contains(teacher)){
						db.begin();
						groupTemplate.getCoTeachers().add(teacher);
						db.commit();
					}
					
				}
				
			}
			
		}

		return path + "/listTeachers.vm";
	}
	
	/**
	 * Offers every room in any building of the campus, ordered by building, block, floor and room
	 * name. The section's learning activity type is passed to the view, but the room list is not
	 * filtered by it.
	 */
	@Command("selectRooms")
	public String selectRooms() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate.class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);
		
		ClassroomType classroomType = classroomTemplate.getSection().getClassroomType();
		LearningActivityType activityType = classroomType.getLearningActivityType();
		context.put("activityType", activityType);
		
		Subject subject = classroomTemplate.getSubject();
		System.out.println("List rooms for subject: "+subject.getName());

		AIMDepartment department = subject.getDepartment();
		String campusId = campus.getId();
		
		List rooms = db.list("select r from educate.timetabling.entity.Room r where r.floor.block.building.campus.id = '"+campusId+"' order by r.floor.block.building.name, r.floor.block.name, r.floor.name, r.name");

		context.put("rooms", rooms);

		return path + "/selectRooms.vm";
	}

	/**
	 * Replaces the rooms of the template's ClassroomTemplateGroup with the ticked roomIds, then
	 * gives the group of every template in the group that same list through setRooms. With nothing
	 * ticked, the list set is empty.
	 */
	@Command("saveRooms")
	public String saveRooms() {

		String classroomTemplateId = getParam("classroomTemplateId");
		ClassroomTemplate classroomTemplate = db.find(ClassroomTemplate .class, classroomTemplateId);
		context.put("classroomTemplate", classroomTemplate);

		// Clear all rooms
		List oldRooms = new ArrayList();
		oldRooms.addAll(classroomTemplate.getGroup().getRooms());
		db.begin();
		for (Iterator iterator = oldRooms.iterator(); iterator.hasNext();) {
			Room room = (Room) iterator.next();
			classroomTemplate.getGroup().getRooms().remove(room);
		}
		db.commit();


		String[] roomIds = request.getParameterValues("roomIds");
		List selectedRooms = new ArrayList();
		if (roomIds != null) {
			db.begin();
			for (String id : roomIds) {
				Room room = db.find(Room.class, id);
				selectedRooms.add(room);
				
				classroomTemplate.getGroup().getRooms().add(room);
			}
			db.commit();
		}
			
		List classrooms = db.list("select c from ClassroomTemplate c where c.subject.id = '"+classroomTemplate.getSubject().getId()+"' and c.section.id = '"+classroomTemplate.getSection().getId()+"' and c.campus.id = '"+campus.getId()+"' and c.groupNumber = "+classroomTemplate.getGroupNumber());
		db.begin();
		for (Iterator iterator = classrooms.iterator(); iterator.hasNext();) {
			ClassroomTemplate classroom = (ClassroomTemplate) iterator.next();
			classroom.getGroup().setRooms(selectedRooms);
		}
		db.commit();

		return path + "/listRooms.vm";
	}
	
	/**
	 * Shows the tag form for the subject given by subjectId.
	 */
	@Command("changeTagNumber")
	public String changeTagNumber(){
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);
		
		return path + "/changeTagNumber.vm";
	}
	
	/**
	 * Looks up the TagDescription whose id is the tagNumber text exactly as given, and puts an
	 * empty description when none is found.
	 */
	@Command("getTagDescription")
	public String getTagDescription(){
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);
		
		
		String tagNumber = getParam("tagNumber");
		context.put("tagNumber", tagNumber);
		
		try{
			Integer.parseInt(tagNumber);
		}catch(Exception e){}
		
		TagDescription tagdescription = db.find(TagDescription.class, tagNumber);
		if(tagdescription!=null){
			context.put("tagDescription", tagdescription.getDescription());
		}else{
			context.put("tagDescription", "");
		}
		
		return path + "/changeTagNumber2.vm";
	}
	
	/**
	 * Creates or updates the TagDescription keyed by the raw tagNumber text. It then sets the
	 * parsed number, or 0 when blank or non-numeric, on every template of the subject at this
	 * campus in one transaction. For example, "5" stores the description under id "5" and gives
	 * all those templates tag 5.
	 */
	@Command("saveTagNumber")
	public String saveTagNumber(){
		
		String subjectId = getParam("subjectId");
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);
		
		
		String tagNumber = getParam("tagNumber");
		context.put("tagNumber", tagNumber);
		
		int tagNum = 0;
		try{
			tagNum = Integer.parseInt(tagNumber);
		}catch(Exception e){}
		
		String tagDescription = getParam("tagDescription");

		TagDescription tagdescription = db.find(TagDescription.class, tagNumber);
		if(tagdescription==null){
			tagdescription = new TagDescription();
			tagdescription.setId(tagNumber);
			tagdescription.setDescription(tagDescription);
			
			db.begin();
			db.persist(tagdescription);
			db.commit();
		}else{
			db.begin();
			tagdescription.setDescription(tagDescription);
			db.commit();
		}
		
		// Covers every group and section of the subject at this campus, not only one group.
		List classrooms = db.list("select c from ClassroomTemplate c where c.subject.id = '"+subject.getId()+"' and c.campus.id = '"+campus.getId()+"' ");
		db.begin();
		for (Iterator iterator = classrooms.iterator(); iterator.hasNext();) {
			ClassroomTemplate ct = (ClassroomTemplate) iterator.next();
			ct.setTagNumber(tagNum);
		}
		db.commit();
		
		return listClassrooms();
	}
}
