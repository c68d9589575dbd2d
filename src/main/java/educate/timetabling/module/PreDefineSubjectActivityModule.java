/*
 * Lets a campus user define the activities the timetable should hold for each subject. Each
 * activity ties a subject to a classroom section, a study mode, a schedule type, a frequency and
 * the user's campus. preProcess loads the campus from the request, and the commands need it:
 * listActivities filters by it and addActivity stores it. The flow runs from start (departments)
 * to listSubjects (subjects of one department) to listActivities. addActivity and deleteActivity
 * each change one activity in its own transaction and then redraw the list through listActivities.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.PreDefineActivity;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class PreDefineSubjectActivityModule extends LebahModule{
	
	private DbPersistence persistence;
	private String templatePath;
	/**
	 * Set by preProcess on each request; it scopes the activity list and is stored on new
	 * activities.
	 */
	private Campus campus;
	private AIMCampus aimCampus;
	
	public PreDefineSubjectActivityModule(){
		persistence = new DbPersistence();
		templatePath = "apps/preDefineSubjectActivity";
	}
	
	
	public void preProcess(){
		
		campus = UserUtil.getCampus(request, persistence);
		context.put("campus", campus);
		context.put("state", campus.getState());
		// The AIM campus is optional; when the campus has none, neither the field nor the context
		// key is set, so templates must cope with it being absent.
		AIMCampus aimCampus = campus.getAimCampus();
		if (aimCampus != null) {
			this.aimCampus = aimCampus;
			context.put("aimCampus", aimCampus);
		}
		
		
	}
	
	public String start() {
		
		List faculties = persistence.list("select d from AIMDepartment d order by d.name");
		context.put("faculties", faculties);
		
		return templatePath + "/start.vm";

	}
	
	@Command("listSubjects")
	public String listSubjects(){
		
		String facultyId = getParam("facultyId");
		
		AIMDepartment faculty = persistence.find(AIMDepartment.class, facultyId);
		context.put("faculty", faculty);
		
		// literal doubles any quote in the id, so the value stays a single JPQL string literal.
		String q = "select s from Subject s where s.department.id = '" + literal(facultyId) + "' order by s.name";
		List subjects = persistence.list(q);
		context.put("subjects", subjects);
		
		return templatePath + "/listSubjects.vm";
	}
	
	@Command("listActivities")
	public String listActivities(){
		
		String subjectId = getParam("subjectId");
		
		Subject subject = persistence.find(Subject.class, subjectId);
		context.put("subject", subject);
		
		String q = "select c from ClassroomSection c order by c.classroomType.sequence, c.sequence";
		List classroomSections = persistence.list(q);
		context.put("classroomSections", classroomSections);
		
		q = "select m from StudyMode m order by m.code";
		List studyModes = persistence.list(q);
		context.put("studyModes", studyModes);
		
		// Activities are scoped to both the subject and the current campus, so each campus keeps
		// its own set; they sort by study mode code, then schedule type, then the section's
		// classroom-type priority.
		q = "select a from PreDefineActivity a where a.subject.id = '" + literal(subjectId) + "' " +
					"and a.campus.id = '" + this.campus.getId() + "' " +
				"order by a.studyMode.code, a.scheduleType, a.section.classroomType.priority";
		List activities = persistence.list(q);
		context.put("activities", activities);
		
		return templatePath + "/listActivities.vm";
		
	}
	
	@Command("addActivity")
	public String addActivity(){
		
		String subjectId = getParam("subjectId");
		String sectionId = getParam("sectionId");
		String studyModeId = getParam("studyModeId");
		// A missing or non-numeric parameter keeps the default, e.g. frequency "abc" stores 1 and
		// an absent scheduleType stores 0.
		int scheduleType = 0;
		try{
			scheduleType = Integer.parseInt(getParam("scheduleType"));
		}catch(Exception e){}
		int frequency = 1;
		try{
			frequency = Integer.parseInt(getParam("frequency"));
		}catch(Exception e){}
		
		Subject subject = persistence.find(Subject.class, subjectId);
		context.put("subject", subject);
		ClassroomSection section = persistence.find(ClassroomSection.class, sectionId);
		StudyMode studyMode = persistence.find(StudyMode.class, studyModeId);

		PreDefineActivity preDefineActivity = new PreDefineActivity();
		preDefineActivity.setSubject(subject);
		preDefineActivity.setSection(section);
		preDefineActivity.setStudyMode(studyMode);
		preDefineActivity.setScheduleType(scheduleType);
		preDefineActivity.setFrequency(frequency);
		
		preDefineActivity.setCampus(this.campus);
		
		// begin, persist and commit form one transaction per added activity.
		persistence.begin();
		persistence.persist(preDefineActivity);
		persistence.commit();
		
		
		// listActivities reads subjectId from the same request, so the add form must send it.
		return listActivities();
	}
	
	@Command("deleteActivity")
	public String deleteActivity(){
		
		String activityId = getParam("activityId");
		
		PreDefineActivity activity = persistence.find(PreDefineActivity.class, activityId);
		
		persistence.begin();
		persistence.remove(activity);
		persistence.commit();
		
		
		// The delete request must also carry subjectId, because the redrawn list is chosen by it.
		return listActivities();
	}
	
	/**
	 * Doubles each single quote, so O'Brien becomes O''Brien inside a quoted literal; null stays
	 * null.
	 */
	private static String literal(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
