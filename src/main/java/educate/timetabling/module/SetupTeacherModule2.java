/*
 * Handles the same teacher and subject commands as SetupTeacherModule, with templates under
 * setupTeacher2 and a few changes. preProcess accepts a user without a campus and exposes the id
 * of the campus's linked AIMCampus as aimCampusId. findTeachers lists campus teachers filtered by
 * a name fragment, and saveTeacher returns through it instead of through listTeachers.
 * editSubjects shows only the teacher's current subjects, and listOtherSubjects searches by name
 * within the selected faculty to offer new ones.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.sis.struct.entity.TeacherSubject;
import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;
import educate.timetabling.entity.TeacherGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupTeacherModule2 extends LebahModule
{
   private DbPersistence persistence;
   private String viewPath;
   private Campus campus;
   private State state;
   
   /**
    * Starts as "" and is only overwritten when a campus is found, so for a user without a campus
    * it keeps whatever value this instance already held.
    */
   private String aimCampusId;

   public SetupTeacherModule2() 
   {
     persistence = new DbPersistence();
     
     viewPath = "apps/timetabling2/setupTeacher2";
     
     aimCampusId = "";
   }
   
   
   public void preProcess()
   {
	  System.out.println( this.command );	
      
	  request.getSession().getAttribute("_portal_login");
	  
	  // A user without a campus gets no state and no linked AIMCampus.
	  campus = UserUtil.getCampus(request, persistence);
	  state = (campus != null)? campus.getState() : null;
	  
	  context.put("campus", campus);
	  context.put("state", state);
	  
	  if (campus != null){
		  // A campus with no linked AIMCampus yields "".
		  aimCampusId = (campus.getAimCampus() != null)? campus.getAimCampus().getId() : "";
	  }
	  context.put("aimCampusId", aimCampusId);
	  
	  context.put("faculties", persistence.list("select f from AIMDepartment f order by f.name"));
	  context.put("campuses", persistence.list("select c from AIMCampus c order by c.name"));
	  
   }
   
   public String start()
   {
     return viewPath + "/start.vm";
   }
   
   @Command("listTeachers")
   public String listTeachers()
   {
	  String campusId = getParam("campusId");
	  // campusId must name an existing AIMCampus, because its id goes into the query below.
	  AIMCampus aimCampus = persistence.find(AIMCampus.class, campusId);
	  context.put("aimCampus", aimCampus);
	   
	  String facultyId = getParam("facultyId");
	  AIMDepartment faculty = persistence.find(AIMDepartment.class, facultyId);
      context.put("faculty", faculty);
      
      String query = "";
      // Without a faculty only the campus's teachers that have no faculty are listed, as in
      // SetupTeacherModule.
      if (faculty==null){
    	  query = "select t from Teacher t where t.campus.id = '" + aimCampus.getId() + "' and t.faculty is null order by t.name";
      }else{
    	  query = "select t from Teacher t where t.campus.id = '" + aimCampus.getId() + "' and t.faculty.id = '" + escapeQuotes(facultyId) + "' order by t.name";
      }	
       
      List teacherList = persistence.list(query);
      context.put("teachers", teacherList);
     
      return viewPath + "/listTeachers.vm";
   }

   
   @Command("addTeacher")
   public String addTeacher()
   {
	  String campusId = getParam("campusId");
	  AIMCampus aimCampus = persistence.find(AIMCampus.class, campusId);
	  context.put("aimCampus", aimCampus);	   
	   
	  String facultyId = getParam("facultyId");
	  AIMDepartment faculty = persistence.find(AIMDepartment.class, facultyId);
      context.put("faculty", faculty);
     
      // editTeacher renders the same teacher.vm with a teacher set; here none is set, so
      // saveTeacher later receives an empty teacherId and creates a teacher.
      context.remove("teacher");
      context.put("teacherGroups", persistence.list("select g from TeacherGroup g order by g.code"));

      return viewPath + "/teacher.vm";
   }
   
   @Command("editTeacher")
   public String editTeacher()
   {
	  String teacherId = getParam("teacherId");
	  // Unlike addTeacher, aimCampus and faculty are not looked up here.
	  Teacher teacher = persistence.find(Teacher.class, teacherId);
	  context.put("teacher", teacher);
	  
      context.put("teacherGroups", persistence.list("select g from TeacherGroup g order by g.code"));

      return viewPath + "/teacher.vm";
   }
   
   @Command("saveTeacher")
   public String saveTeacher()
   {
	  String campusId = getParam("campusId");
	  AIMCampus aimCampus = persistence.find(AIMCampus.class, campusId);
	  context.put("aimCampus", aimCampus);	   
	   
	  String facultyId = getParam("facultyId");
	  AIMDepartment faculty = persistence.find(AIMDepartment.class, facultyId);
      context.put("faculty", faculty);
      
      String id = getParam("teacherId");
      String code = getParam("code");
      String name = getParam("name");
      
      boolean newUser = false;
      Teacher user = null;
      // An empty teacherId means a new Teacher; any other value must match an existing teacher,
      // because the setters below run on the find result.
      if (!"".equals(id)){
    	  user = persistence.find(Teacher.class, id);
      }else{
    	  user = new Teacher();
    	  newUser = true;
      }
      
      user.setCode(code);
      user.setName(name);
      user.setFaculty(faculty);
      user.setCampus(aimCampus);
      
      int limitTeachingHours = 0;
      try{
    	  // A missing or non-numeric value is ignored by the empty catch and the limit is saved as
    	  // 0; for example "8" gives 8 and "x" gives 0.
    	  limitTeachingHours = Integer.parseInt(getParam("limitTeachingHours"));
      }catch(Exception ex){;}
      user.setLimitTeachingHours(limitTeachingHours);
      
      int limitTeachingHoursWeek = 0;
      try{
    	  limitTeachingHoursWeek = Integer.parseInt(getParam("limitTeachingHoursWeek"));
      }catch(Exception ex){;}
      user.setLimitTeachingHoursWeek(limitTeachingHoursWeek);
      
      String mondayStartTime = getParam("mondayStartTime");
      String mondayEndTime = getParam("mondayEndTime");
      String tuesdayStartTime = getParam("tuesdayStartTime");
      String tuesdayEndTime = getParam("tuesdayEndTime");
      String wednesdayStartTime = getParam("wednesdayStartTime");
      String wednesdayEndTime = getParam("wednesdayEndTime");
      String thursdayStartTime = getParam("thursdayStartTime");
      String thursdayEndTime = getParam("thursdayEndTime");
      String fridayStartTime = getParam("fridayStartTime");
      String fridayEndTime = getParam("fridayEndTime");
      String saturdayStartTime = getParam("saturdayStartTime");
      String saturdayEndTime = getParam("saturdayEndTime");
      String sundayStartTime = getParam("sundayStartTime");
      String sundayEndTime = getParam("sundayEndTime");
      
      user.setMondayStartTime(mondayStartTime);
      user.setMondayEndTime(mondayEndTime);
      user.setTuesdayStartTime(tuesdayStartTime);
      user.setTuesdayEndTime(tuesdayEndTime);
      user.setWednesdayStartTime(wednesdayStartTime);
      user.setWednesdayEndTime(wednesdayEndTime);
      user.setThursdayStartTime(thursdayStartTime);
      user.setThursdayEndTime(thursdayEndTime);
      user.setFridayStartTime(fridayStartTime);
      user.setFridayEndTime(fridayEndTime);
      user.setSaturdayStartTime(saturdayStartTime);
      user.setSaturdayEndTime(saturdayEndTime);
      user.setSundayStartTime(sundayStartTime);
      user.setSundayEndTime(sundayEndTime); 
      
      // Copying the groups before removing avoids ConcurrentModificationException; after this loop
      // an existing teacher has no groups unless teacherGroupIds supplies some below.
      if (!newUser){
     	 List oldGroups = new ArrayList();
     	 
     	 oldGroups.addAll(user.getTeacherGroups());
     	 
     	 persistence.begin();
     	 for ( Iterator iter = oldGroups.iterator() ; iter.hasNext() ; )
     	 {
     		 TeacherGroup group = (TeacherGroup)iter.next();
           
     		 user.getTeacherGroups().remove(group);
          } 
        persistence.commit();
      }
    
      
      String[] teacherGroupIds = request.getParameterValues("teacherGroupIds");
      if (teacherGroupIds != null){
      	// The submitted group ids fully replace the teacher's groups; each id is looked up with
      	// find and the result is added as returned.
      	user.getTeacherGroups().clear();
      	for (String gid : teacherGroupIds)
      	{
      		TeacherGroup group = persistence.find(TeacherGroup.class, gid);
      		user.getTeacherGroups().add(group);
      	}
      }
     
      persistence.begin();
      if (newUser){
    	  // A new teacher's id is its code, so codes must be unique among teacher ids; an existing
    	  // teacher gets begin and commit only, with no persist call.
    	  user.setId(code);
    	  persistence.persist(user);
      }
      persistence.commit();
	   
      // Returns the name-filtered list, so this request's findName, campusId and facultyId decide
      // which teachers show after saving.
      return findTeachers();
   }
   
   
   @Command("editSubjects")
   public String editSubjects()
   {
	  String facultyId = getParam("facultyId");
	  AIMDepartment faculty = persistence.find(AIMDepartment.class, facultyId);
	  context.put("faculty", faculty);	   
	   
	  String teacherId = getParam("teacherId");
	  Teacher teacher = persistence.find(Teacher.class, teacherId);
	  context.put("teacher", teacher);
	  
      // Unlike SetupTeacherModule, no list of available subjects is built; listOtherSubjects
      // supplies candidates instead.
      List teacherSubjectList = persistence.list("select ts from TeacherSubject ts where ts.teacher.id = '" + escapeQuotes(teacherId) + "' order by ts.subject.name");
      context.put("teacherSubjects", teacherSubjectList);
      
      return viewPath + "/listSubjects.vm";
   }
   
   
   @Command("addSubjects")
   public String addSubjects()
   {
	   
	  String teacherId = getParam("teacherId");
      Teacher teacher = persistence.find(Teacher.class, teacherId);
	  context.put("teacher", teacher);
	  
	  //add new subjects
	  String[] addSubjectIds = request.getParameterValues("addSubjectIds");
	  // These are Subject ids; unknown ids are skipped and each link is persisted in its own
	  // transaction.
	  if (addSubjectIds != null){
		  for (String sid : addSubjectIds){
			  Subject subject = persistence.find(Subject.class, sid);
			  if (subject == null)
				  continue;
		      
			  TeacherSubject teacherSubject = new  TeacherSubject();
			  teacherSubject.setTeacher(teacher);
			  teacherSubject.setSubject(subject);
			  
			  persistence.begin();
			  persistence.persist(teacherSubject);
		      persistence.commit();
		   
		  }
	  }
		 
      //delete the listed teacher subjects
      String[] removeSubjectIds = request.getParameterValues("removeSubjectIds");
	  // These are TeacherSubject ids; removals run after the additions, each in its own
	  // transaction.
	  if (removeSubjectIds != null){
		  for (String tsId : removeSubjectIds){
			  TeacherSubject teacherSubject = persistence.find(TeacherSubject.class, tsId);
			  if (teacherSubject == null)
				  continue;
		      
			  persistence.begin();
			  persistence.remove(teacherSubject);
		      persistence.commit();
		   
		  }
	  }
	   
      // editSubjects reads facultyId and teacherId from this request to redraw the teacher's
      // current subjects.
      return editSubjects();
   }
   
   
   @Command("findTeachers")
   public String findTeachers()
   {
	  String campusId = getParam("campusId");
	  AIMCampus aimCampus = persistence.find(AIMCampus.class, campusId);
	  context.put("aimCampus", aimCampus);
	   
	  String facultyId = getParam("facultyId");
	  AIMDepartment faculty = persistence.find(AIMDepartment.class, facultyId);
      context.put("faculty", faculty);
      
      String findName = getParam("findName");
      // the name column is compared in lower case
      if (findName != null)
    	  findName = findName.toLowerCase();
      
      String query = "";
      // Without a faculty, every campus teacher is searched whatever its faculty, unlike
      // listTeachers; both branches leave the query open so the name clause can be appended.
      if (faculty==null){
    	  query = "select t from Teacher t where t.campus.id = '" + aimCampus.getId() + "' ";
      }else{
    	  query = "select t from Teacher t where t.campus.id = '" + aimCampus.getId() + "' and t.faculty.id = '" + escapeQuotes(facultyId) + "'";
      }	
      
      // For example findName "Ali" appends and LOWER(t.name) like '%ali%' order by t.name; an
      // empty name matches every teacher the branch selects.
      query += " and LOWER(t.name) like '%" + escapeQuotes(findName) + "%' order by t.name";
        
      List teacherList = persistence.list(query);
      context.put("teachers", teacherList);
     
      return viewPath + "/listTeachers.vm";
   }
   
   @Command("listOtherSubjects")
   public String listOtherSubjects()
   {   
	  // The teacher and faculty are put back in the context next to the search results.
	  String teacherId = getParam("teacherId");
      Teacher teacher = persistence.find(Teacher.class, teacherId);
	  context.put("teacher", teacher);
	  
	  String facultyId = getParam("facultyId");
	  AIMDepartment faculty = persistence.find(AIMDepartment.class, facultyId);
	  context.put("faculty", faculty);
	  
	  String searchSubject = getParam("searchSubject");
      // Only subjects of the selected faculty match; for example "bio" lists that faculty's
      // subjects whose lower-cased name contains bio. facultyId must name an existing department,
      // since getId is called on it.
      List otherSubjectList = persistence.list("select s from Subject s where LOWER(s.name) like '%" + escapeQuotes(searchSubject.toLowerCase()) + "%' and s.department.id = '"+ faculty.getId() +"' order by s.name");
      context.put("otherSubjects", otherSubjectList);    
	  
      return viewPath + "/listOtherSubjects.vm";
   }
   
   // doubles single quotes so a value cannot end the query's string literal
   private static String escapeQuotes(String value)
   {
      return value == null ? null : value.replace("'", "''");
   }

}
