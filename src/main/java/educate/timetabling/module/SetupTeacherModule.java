/*
 * Handles the portal commands for keeping the teacher records of one campus and faculty: listing,
 * adding and editing teachers with their weekly hours, teaching limits and groups, and linking
 * teachers to subjects. preProcess runs before each command and fills the shared context with the
 * user's campus, its state and the faculty and campus lists. Commands read campusId, facultyId and
 * teacherId from request parameters, query or change data through DbPersistence, put results in
 * the context and return a .vm template path under viewPath. Saving commands end by calling a
 * listing command, so the saving request must also carry the parameters that listing reads.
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

public class SetupTeacherModule extends LebahModule
{
   /**
    * One DbPersistence is made per module instance and serves every command for finds, queries and
    * begin/commit transactions.
    */
   private DbPersistence persistence;
   private String viewPath;
   /**
    * Set in preProcess from the logged-in user and put in the context; no command reads it again.
    */
   private Campus campus;
   private State state;


   public SetupTeacherModule() 
   {
     persistence = new DbPersistence();
     
     viewPath = "apps/timetabling2/setupTeacher";
   }
   
   
   public void preProcess()
   {
	  System.out.println( this.command );	
      
	  request.getSession().getAttribute("_portal_login");
	  
	  // The next line calls getState on the result, so this needs a user whose campus UserUtil can
	  // resolve.
	  campus = UserUtil.getCampus(request, persistence);
	  state = campus.getState();
	  
	  context.put("campus", campus);
	  context.put("state", state);
	  
	  // Faculties are AIMDepartment rows; both lists are reloaded on every request and put in the
	  // context for the templates.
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
	  // campusId must name an existing AIMCampus, because its id is used to build the query below.
	  String campusId = getParam("campusId");
	  AIMCampus aimCampus = persistence.find(AIMCampus.class, campusId);
	  context.put("aimCampus", aimCampus);
	   
	  String facultyId = getParam("facultyId");
	  AIMDepartment faculty = persistence.find(AIMDepartment.class, facultyId);
      context.put("faculty", faculty);
      
      String query = "";
      // When no faculty is found, only campus teachers with no faculty are listed, not every
      // teacher of the campus.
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
     
      // editTeacher renders the same teacher.vm with a teacher set; here none is set, and
      // saveTeacher treats the empty teacherId that follows as a new teacher.
      context.remove("teacher");
      context.put("teacherGroups", persistence.list("select g from TeacherGroup g order by g.code"));

      return viewPath + "/teacher.vm";
   }
   
   @Command("editTeacher")
   public String editTeacher()
   {
	  String teacherId = getParam("teacherId");
	  // Unlike addTeacher, aimCampus and faculty are not looked up here; only the teacher and the
	  // group list go into the context.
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
      // because the setters below run on what find returns.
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
      
      // A missing or non-numeric value makes parseInt throw, the catch ignores it and the limit is
      // saved as 0; for example "12" gives 12, while "" or "abc" gives 0.
      int limitTeachingHours = 0;
      try{
    	  limitTeachingHours = Integer.parseInt(getParam("limitTeachingHours"));
      }catch(Exception ex){;}
      user.setLimitTeachingHours(limitTeachingHours);
      
      int limitTeachingHoursWeek = 0;
      try{
    	  limitTeachingHoursWeek = Integer.parseInt(getParam("limitTeachingHoursWeek"));
      }catch(Exception ex){;}
      user.setLimitTeachingHoursWeek(limitTeachingHoursWeek);
      
      // Times are stored as the raw strings from the form, with no parsing and no check that an
      // end follows its start.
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
      
      // The groups are copied first because removing from the collection while iterating it
      // directly would throw ConcurrentModificationException. After this loop an existing teacher
      // has no groups, so a form that sends no teacherGroupIds leaves the teacher with none.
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
      	// The selected ids replace the groups; for example a teacher in groups A and B who submits
      	// only A ends with just A. Each id is looked up with find and the result is added as
      	// returned.
      	user.getTeacherGroups().clear();
      	for (String gid : teacherGroupIds)
      	{
      		TeacherGroup group = persistence.find(TeacherGroup.class, gid);
      		user.getTeacherGroups().add(group);
      	}
      }
     
      // A new teacher gets its code as its id, so the code must differ from every existing teacher
      // id; for an existing teacher only begin and commit run, with no persist call.
      persistence.begin();
      if (newUser){
    	  user.setId(code);
    	  persistence.persist(user);
      }
      persistence.commit();
	   
      // Re-lists using this request's campusId and facultyId, so the saved teacher appears when
      // its faculty matches the one shown.
      return this.listTeachers();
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
	  
      // facultyId must name an existing AIMDepartment, since faculty.getId() is called two lines
      // below.
      List teacherSubjectList = persistence.list("select ts from TeacherSubject ts where ts.teacher.id = '" + escapeQuotes(teacherId) + "' order by ts.subject.name");
      context.put("teacherSubjects", teacherSubjectList);
      
      List availableSubjectList = new ArrayList();
      // Available subjects are the faculty's subjects with no TeacherSubject for this teacher,
      // found by comparing subject ids in a nested loop; for example faculty subjects S1, S2 and
      // S3 with a link to S2 give S1 and S3.
      List subjectList = persistence.list("select t from Subject t where t.department.id = '" + faculty.getId() + "' order by t.name");
      for (Iterator j = subjectList.iterator(); j.hasNext();) 
      {
  		 Subject subject = (Subject) j.next();
  	
  		 boolean found = false;
  		 for (Iterator k = teacherSubjectList.iterator(); k.hasNext();)
  		 {
  			 TeacherSubject ts = (TeacherSubject) k.next();
  			 if (ts.getTeacher() == null) //entries without a teacher are skipped
  				 continue;
  			 
  			 if (ts.getSubject().getId().equals(subject.getId())){
  				found = true;
  				break;
  			 }
  		 }
  		 
  		 if (!found){
  			 availableSubjectList.add(subject);
  		 }
  	  }
      context.put("subjects", availableSubjectList);
	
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
	   
      // editSubjects reads facultyId and teacherId from this same request to redraw the teacher's
      // subjects and the available ones.
      return editSubjects();
   }
   
   
   @Command("listOtherSubjects")
   public String listOtherSubjects()
   {   
	  String searchSubject = getParam("searchSubject");
      // Matches subjects of every department whose lower-cased name contains the lower-cased
      // search text; for example "Math" becomes like '%math%', and an empty search matches every
      // subject.
      List otherSubjectList = persistence.list("select s from Subject s where LOWER(s.name) like '%" + escapeQuotes(searchSubject.toLowerCase()) + "%' order by s.name");
      context.put("otherSubjects", otherSubjectList);    
	  
      return viewPath + "/listOtherSubjects.vm";
   }
   
   // doubles single quotes so a value cannot end the query's string literal
   private static String escapeQuotes(String value)
   {
      return value == null ? null : value.replace("'", "''");
   }

}
