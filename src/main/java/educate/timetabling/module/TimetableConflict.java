/*
 * Decides whether a classroom may be placed in a timetable slot. It runs a series of checks
 * against the database and against the classrooms already in that slot. The constructor loads the
 * campus and slot times from the request; callers then set the check flags and call a testConflict
 * overload. All overloads lead to the twelve-argument version, while testConflictUpdate runs a
 * shorter room and teacher check. Both return true when the placement is allowed. Each failed
 * check appends an HTML fragment to one shared message, and teacher and student clashes are also
 * recorded in maps keyed by slot id for the caller to read afterwards.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.sis.struct.entity.Period;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.SubjectPeriod;
import educate.sis.struct.entity.SubjectReg;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomCluster;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotClassroom;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.StudentSubjectGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class TimetableConflict{
	private DbPersistence db;
	/**
	 * Grows across calls. Each failed check appends a fragment that starts with an HTML line
	 * break, and nothing in this class clears it, so one instance reports every conflict found
	 * since it was built.
	 */
	private String conflictMessage="";

	/**
	 * Keyed by slot id, it holds the student/subject/section maps from the last student clash
	 * found in that slot. A later clash in the same slot replaces the earlier list.
	 */
	private Map conflictStudentListMap=new HashMap();
	/**
	 * Keyed by slot id, it holds a one-element list with the teacher whose clash was found last
	 * for that slot.
	 */
	private Map conflictTeacherListMap=new HashMap();
	/**
	 * Replaced by a new list at the start of each section-level hasStudentsConflict call, so it
	 * only reflects the latest call.
	 */
	private List conflictStudents=new ArrayList();
	/**
	 * Set to true by the section-level student check when it finds a clash and never reset here,
	 * so it stays true for the rest of this instance's life.
	 */
	private boolean studentsConflictType=false;
	/**
	 * The default is overwritten in the constructor with the number of slot times loaded for the
	 * request.
	 */
	private int maxSlots=10;	
	
	
	/**
	 * Check switches read by testConflict. All are on by default except skipHolidays, which is
	 * only handed on to each registered constraint.
	 */
	private boolean clusterConflict=true;
	private boolean programStructureConflict=true;
	/**
	 * Gates the priority and blocked-slot checks, which testConflict treats as soft rules.
	 */
	private boolean applySoftConstraint=true;
	private boolean studentsConflict=true;
	private boolean sameDayConflict=true;
	private boolean skipHolidays=false;
	
	private List slotTimes=null;
	/**
	 * Replaced in the constructor by the list from TimetableConstraintRegister.
	 */
	private List timetableConstraints=new ArrayList();
	private HttpServletRequest request;
	private Campus campus;
	
	
	/**
	 * Loads the campus once. Its id and its state id go into nearly every later query, and the
	 * constraint list fixed here runs at the start of each full test.
	 */
	public TimetableConflict(HttpServletRequest request,DbPersistence db) {
		super();
		this.db=db;
		this.request=request;
		this.campus=UserUtil.getCampus(request, db);
		this.slotTimes=SlotTimeUtil.getSlotTimes(request, db);
		this.maxSlots=slotTimes.size();
		this.timetableConstraints=new TimetableConstraintRegister().getTimetableConstraints();
	}

	public boolean isSkipHolidays() {
		return skipHolidays;
	}

	public void setSkipHolidays(boolean skipHolidays) {
		this.skipHolidays = skipHolidays;
	}

	public void setClusterConflict(boolean clusterConflict) {
		this.clusterConflict = clusterConflict;
	}
	public void setProgramStructureConflict(boolean programStructureConflict) {
		this.programStructureConflict = programStructureConflict;
	}
	public void setApplySoftConstraint(boolean applySoftConstraint) {
		this.applySoftConstraint = applySoftConstraint;
	}
	public void setSameDayConflict(boolean sameDayConflict) {
		this.sameDayConflict = sameDayConflict;
	}
	public void setStudentsConflict(boolean studentsConflict) {
		this.studentsConflict = studentsConflict;
	}
	public int getMaxSlots() {
		return maxSlots;
	}
	public void setMaxSlots(int maxSlots) {
		this.maxSlots = maxSlots;
	}
	public List getConflictStudents() {
		return conflictStudents;
	}
	public Map getConflictStudentListMap() {
		return conflictStudentListMap;
	}
	public Map getConflictTeacherListMap() {
		return conflictTeacherListMap;
	}
	public boolean getStudentsConflictType() {
		return studentsConflictType;
	}	
	/**
	 * Overloads without a classroom describe a new placement, which enables the same-day check.
	 * This one passes an empty co-teacher list.
	 */
	public boolean testConflict(StudyMode mode,Slot slot,Subject subject,ClassroomSection section,
			Room room,Teacher teacher,int groupNumber,List groups){
		return testConflict(mode,null,slot,null,subject,section,room,teacher,new ArrayList(),groupNumber,groups);
	}
	public boolean testConflict(StudyMode mode,Slot slot,Subject subject,ClassroomSection section,
			Room room,Teacher teacher,List teachers,int groupNumber,List groups){
		return testConflict(mode,null,slot,null,subject,section,room,teacher,teachers,groupNumber,groups);
	}
	/**
	 * Subject, section and group number come from the template, with the template size used as the
	 * group number.
	 */
	public boolean testConflict(StudyMode mode,Classroom classroom,Slot slot,Slot slot2,ClassroomTemplate template,Room room,Teacher teacher,List teachers,List groups){
		return testConflict(mode,classroom,slot,slot2,template.getSubject(),template.getSection(),room,teacher,teachers,template.getSize(),groups);
	}
	/**
	 * Uses group index 0 for the registered constraints.
	 */
	public boolean testConflict(StudyMode mode,Classroom classroom,Slot slot,Slot slot2,Subject subject,ClassroomSection section,Room room,Teacher teacher,List teachers,int groupNumber,List groups){
		return testConflict(mode,classroom,slot,slot2,subject,section,room,teacher,teachers,0,groupNumber,groups);
	}
	
	/**
	 * Runs the checks in a fixed order and returns true only if none found a conflict, so true
	 * means the placement is allowed. Most checks run only while no conflict has been found. The
	 * priority check is the exception: it runs whenever soft constraints are on, even after an
	 * earlier failure. Exam classroom types skip the room location, same-day, group, classroom
	 * type, cluster, room and teacher checks. A null classroom means a new placement; an existing
	 * one lets classrooms of its combine group share the slot.
	 */
	public boolean testConflict(StudyMode mode,Classroom classroom,Slot slot,Slot slot2,Subject subject,ClassroomSection section,
			Room room,Teacher teacher,List teachers,int groupIndex,int groupNumber,List groups){
		boolean conflict=false;
		// Each registered constraint receives the full placement and runs in list order. The first
		// one reporting a conflict stops the loop and supplies its own message.
		for(Iterator iterator=timetableConstraints.iterator();iterator.hasNext();){
			TimetableConstraint constraint=(TimetableConstraint)iterator.next();
			constraint.set(this.request,classroom,slot,slot2,subject,section,room,teacher,teachers,groups,groupIndex,skipHolidays);
			conflict=(constraint.hasConflict());
			if(conflict){
				this.conflictMessage=this.conflictMessage+"<br/> "+constraint.getConflictMessage();
				break;
			}
		}
		
		//test room location conflict of the teachers in the adjacent slots
		if(!conflict && !section.getClassroomType().getExamType() && hasRoomLocationConflict(slot,section,room,teachers)){
			conflict=true;
		}
		
		// test same day Conflict
		if((sameDayConflict) && classroom==null && !conflict && !section.getClassroomType().getExamType()){
			// Matches classrooms of the same campus, subject, section and group number on the same
			// day (posY) of the same slot week, at any time column. A new placement therefore
			// fails if that group of the section already meets that day.
			List classrooms=db.list("select c from "+Classroom.class.getName()+" c " +
					"where c.campus.id = '"+this.campus.getId()+"' " +
							"and c.subject.id = '"+subject.getId()+"'  and c.classroomSection.id = '"+section.getId()+"' " +
							" and c.slot.posY = "+slot.getPosY()+" and c.groupNumber = "+groupNumber+" and c.slot.slotWeek.id = '"+slot.getSlotWeek().getId()+"' " );
			if((classrooms.size()>0)){
				conflict=true;
				this.conflictMessage=this.conflictMessage+"<br/> "+subject.getCode()+" - "+section.getName() +": Classroom already available in the selected day.";
			}
		}
		
		//test group conflict
		if(!conflict && !section.getClassroomType().getExamType() && hasFacultyGroupConflict(slot,groups)){
			conflict=true;
			this.conflictMessage=this.conflictMessage+"<br/> "+subject.getCode()+" - "+section.getName() +": Group already available in the selected slot.";
		}
		
		// test priority Conflict
		if(this.applySoftConstraint){
			// Ends up holding the section name of the last template examined, and that name goes
			// into the message.
			String classroomType="";
			// The prerequisite type is the one whose priority is one lower. For example, a section
			// of priority 3 looks for templates of the same subject with priority 2. A section of
			// priority 1 or less gives 0 or below, which the query's priority > 0 filter excludes,
			// so such sections never fail this check.
			int priority=section.getClassroomType().getPriority()-1;			
			List classroomTemplates=db.list("select c from ClassroomTemplate c " +
					"where c.campus.id = '"+this.campus.getId()+"' " +
							"and c.subject.id = '"+subject.getId()+"'  and c.section.classroomType.priority > 0 " +
							"and c.section.classroomType.priority = "+priority);
			
			// With no prerequisite template for this subject, the check passes.
			if(classroomTemplates.size()!=0){
				boolean hasPriority=false;				
				for(Iterator iterator=classroomTemplates.iterator();iterator.hasNext();){
					ClassroomTemplate classroomTemplate=(ClassroomTemplate)iterator.next();
					
					classroomType=classroomTemplate.getSection().getName();
					// First pass: a classroom of the prerequisite type for this subject on an
					// earlier day of the same week is enough.
					if((Long)db.get("select count(c) from "+Classroom.class.getName()+" c " +
							" where c.campus.id = '"+this.campus.getId()+"' " +
									"and c.subject.id = '"+subject.getId()+"'  " +
									"and c.classroomSection.classroomType.id = '"+classroomTemplate.getSection().getClassroomType().getId()+"'  " +
											"and c.slot.posY < "+slot.getPosY()+" " +
											"and c.slot.slotWeek.id= '"+slot.getSlotWeek().getId()+"'")>0){
						hasPriority=true;
						break;
					}
				}
				// Second pass: a prerequisite classroom on the same day in an earlier time column
				// also counts. For example, a target at (posY 2, posX 3) passes with a
				// prerequisite at (1, any) or at (2, 1 or 2).
				if(!hasPriority){
					for(Iterator iterator=classroomTemplates.iterator();iterator.hasNext();){
						ClassroomTemplate classroomTemplate=(ClassroomTemplate)iterator.next();
						
						classroomType=classroomTemplate.getSection().getName();
						if((Long)db.get("select count(c) from "+Classroom.class.getName()+" c " +
								" where c.campus.id = '"+this.campus.getId()+"' " +
										"and c.subject.id = '"+subject.getId()+"'  " +
										"and c.classroomSection.classroomType.id = '"+classroomTemplate.getSection().getClassroomType().getId()+"'  " +
												"and c.slot.posY = "+slot.getPosY()+" and c.slot.posX < "+slot.getPosX()+" and c.slot.slotWeek.id= '"+slot.getSlotWeek().getId()+"'")>0){
							hasPriority=true;
							break;
						}
					}
				}
				// If neither pass found one, the placement fails even when an earlier check
				// already failed, which adds a second message.
				if(!hasPriority){					
					this.conflictMessage=this.conflictMessage+"<br> "+subject.getCode() +", "+section.getName() +
							",  Classrooms priority conflict: "+classroomType+" must be available first.";
					conflict=true;
				}
			}
		}
		
		//testTimeGap Conflict
		
		if(!conflict && slot2!=null){
			int posX1=slot2.getPosX();
			int posX2=slot.getPosX();
			
			// Slot times are held per state of the campus and looked up by their column number
			// posX.
			SlotTime st1=(SlotTime)db.get("select st from SlotTime st where " +
					"st.state.id = '"+this.campus.getState().getId()+"' " +
							"and st.posX = "+posX1+"");
			SlotTime st2=(SlotTime)db.get("select st from SlotTime st where st.state.id = '"+this.campus.getState().getId()+"' " +
					"and st.posX = "+posX2+"");
			if(!st1.getEndTime().equals(st2.getStartTime())){
				conflict=true;
				this.conflictMessage=this.conflictMessage+"<br>Two adjacent time slots has time gap for for "+subject.getCode() +
				", "+section.getName() +" when using slot "+slot.getPosY()+", "+slot.getPosX();
			}
		}
		
		//testSlotBlocked
		if(this.applySoftConstraint && !conflict){
			// Blocking depends on the weekday, the time column and the study mode.
			conflict=hasSlotIsBlocked(slot,subject,section,classroom,mode);
			
			if(conflict){
				this.conflictMessage=this.conflictMessage+"<br>Slot ("+slot.getPosY()+", "+slot.getPosX()+") is blocked for study mode "+mode.getName();
			}
			
		}
		//testClassroomTypeConflict
		if(!conflict && !section.getClassroomType().getExamType()){
			// Fails when the slot already holds a classroom with the same subject, section and
			// group number.
			conflict=hasClassroomTypeConflict(slot,subject,section,classroom,groupNumber);
			if(conflict){
				this.conflictMessage=this.conflictMessage+"<br>Classroom Type conflict for for "+subject.getCode() +", "+section.getName() +
						": "+slot.getPosY()+", "+slot.getPosX();
			}
		}
		
		//testClusterConflict
		if(clusterConflict && !section.getClassroomType().getExamType() && !conflict){
			conflict=hasClusterConflict(slot,subject.getId(),section.getId(),classroom);
			if(conflict){
				this.conflictMessage=this.conflictMessage+"<br>Cluster conflict for for "+subject.getCode() +", "+section.getName() +" when using slot "+slot.getPosY()+", "+slot.getPosX();
			}
		}
		
		//testProgramStructureConflict
		if(programStructureConflict && !conflict){
			conflict=hasProgramSubjectConflict(slot,subject,section,classroom);
			if(conflict){
				this.conflictMessage=this.conflictMessage+"<br>Program Subjects conflict for for "+subject.getCode() +", "+section.getName() +" when using slot "+slot.getPosY()+", "+slot.getPosX();
			}
		}
		
		
		
		//testRoomConflict
		
		if(!conflict && !section.getClassroomType().getExamType()){
			// A null room skips the room check.
			if(room!=null){
				conflict=hasRoomConflict(slot,room.getId(),classroom);
				if(conflict){
					this.conflictMessage=this.conflictMessage+"<br>Room conflict occurred for "+subject.getCode() +", "+section.getName() +" : "+room.getName()+" was already occupied when using slot "+slot.getPosY()+", "+slot.getPosX();
				}
			}
		}
		
		//testTeacherConflict
		
		if(!conflict && (teacher!=null) && !section.getClassroomType().getExamType()){
			// hasTeacherConflict adds its own message as well, so a clash produces two fragments.
			// The clashing teacher is stored under the slot id.
			conflict=hasTeacherConflict(slot,teacher,classroom);
			if(conflict){
				conflictTeacherListMap.put(slot.getId(), Collections.singletonList(teacher));
				this.conflictMessage=this.conflictMessage+"<br/> "+subject.getCode() +", "+section.getName() +
				", teacher conflicts occurred for  : "+teacher.getName()+" was already occupied when using slot "+slot.getPosY()+", "+slot.getPosX();
			}	
		}
		if(!conflict && (!section.getClassroomType().getExamType()) && teachers!=null && teachers.size()>0){
			if(teachers!=null && teachers.size()>0){
				// Co-teachers are tested in list order, and the loop stops at the first one that
				// clashes.
				for(Iterator iterator=teachers.iterator();iterator.hasNext();){
					Teacher coTeacher=(Teacher)iterator.next();
					conflict=hasTeacherConflict(slot,coTeacher,classroom);
					if(conflict){
						conflictTeacherListMap.put(slot.getId(), Collections.singletonList(coTeacher));
						this.conflictMessage=this.conflictMessage+"<br/> "+subject.getCode() +", "+section.getName() +", teacher conflicts occurred for "+subject.getCode() +
						", "+section.getName() +" : "+coTeacher.getName()+" was already occupied when using slot "+slot.getPosY()+", "+slot.getPosX();
						break;
					}
				}
			}
		}
		
		//testStudentConflict
		if(studentsConflict && !conflict){
			// Issues one enrollment query for the subject plus one per classroom in the slot, and
			// on a clash sets studentsConflictType.
			conflict=hasStudentsConflict(slot,subject,section);
		}
		// Inverted on return: true means no conflict was found.
		if(conflict) {
			return false;
		} else {
			return true;
		}
		
	}
	
	/**
	 * Compares the faculty groups of the placement with those attached to each classroom in the
	 * slot that has a subject. One shared faculty group id is a conflict, and an empty groups list
	 * never conflicts.
	 */
	private static boolean hasFacultyGroupConflict(Slot slot, List groups) {
		boolean conflict=false;
		for(Iterator iterator=slot.getClassrooms().iterator();iterator.hasNext();){
			Classroom classroom=(Classroom)iterator.next();
			if(classroom.getSubject()!=null){
				for(Iterator iterator1=classroom.getStudentSubjectGroups().iterator();iterator1.hasNext();){
					StudentSubjectGroup facultyGroup1=(StudentSubjectGroup)iterator1.next();
					for(Iterator iterator2=groups.iterator();iterator2.hasNext();){
						StudentSubjectGroup facultyGroup2=(StudentSubjectGroup)iterator2.next();
						if(facultyGroup2.getFacultyGroup().getId().equals(facultyGroup1.getFacultyGroup().getId())){
							conflict=true;
							break;
						}
					}
					if(conflict) break;
				}
				if(conflict) break;
			}
		}
		return conflict;
	}	
	
	/**
	 * Looks at classrooms in the time columns just before and after the slot on the same day, week
	 * and campus; for column 3 it reads columns 2 and 4. Each listed teacher is checked against
	 * the earlier column first, and the later column is queried only if that passed. Only the
	 * teachers list passed in is checked, and a failing teacher adds its own message.
	 */
	private boolean hasRoomLocationConflict(Slot slot,ClassroomSection classroomSection,Room room,List teachers) {
		boolean hasConflict=false;
		int posX=slot.getPosX();
		int posY=slot.getPosY();
		int posX1=slot.getPosX()-1;
		int posX2=slot.getPosX()+1;
		
		List classrooms1=db.list("select c from "+Classroom.class.getName()+" c where " +
									"c.campus.id = '"+this.campus.getId()+"'  and c.slot.posY = "+slot.getPosY()+" and c.slot.posX = "+posX1+" " +
									"and c.slot.slotWeek.id = '"+slot.getSlotWeek().getId()+"' " );
		for(Iterator iterator=teachers.iterator();iterator.hasNext();){
			Teacher teacher=(Teacher)iterator.next();
			hasConflict=hasTeacherZoneConflict(room, classrooms1, teacher);
			if(hasConflict) {
				this.conflictMessage=this.conflictMessage+"<br/> "+classroomSection.getName() +", Room Location constraint occured for "+teacher.getCode()+"-"+teacher.getName();
				break;
			}
		}
		if(!hasConflict){
			List classrooms2=db.list("select c from "+Classroom.class.getName()+" c where  c.campus.id = '"+this.campus.getId()+"' " +
					" and c.slot.posY = "+slot.getPosY()+" and c.slot.posX = "+posX2+" and c.slot.slotWeek.id = '"+slot.getSlotWeek().getId()+"' " );
			
			for(Iterator iterator=teachers.iterator();iterator.hasNext();){
				Teacher teacher=(Teacher)iterator.next();
				hasConflict=hasTeacherZoneConflict(room, classrooms2, teacher);
				if(hasConflict){
					this.conflictMessage=this.conflictMessage+"<br/> "+classroomSection.getName() +", Adjacent Room Conflict for "+teacher.getCode()+"-"+teacher.getName();
					break;
				}
			}
		}
		return hasConflict;
	}

	

	/**
	 * No target room, or zone 0 on it, turns the rule off. Same room or same zone passes, and a
	 * different zone is a conflict. The inner break leaves only the co-teacher loop, so each later classroom
	 * that holds this teacher overwrites the result; the value returned comes from the last such
	 * classroom. Classrooms without a room are ignored.
	 */
	private static boolean hasTeacherZoneConflict(Room room, List classrooms,
			Teacher teacher) {
		boolean hasConflict=false;
		for(Iterator iterator1=classrooms.iterator();iterator1.hasNext();){
			Classroom classroom1=(Classroom)iterator1.next();
			for(Iterator iterator=classroom1.getCoTeachers().iterator();iterator.hasNext();){
				Teacher teacher2=(Teacher)iterator.next();			
				if(teacher2==null ) continue; 
				if(teacher.getId().equals(teacher2.getId())){
					Room room2=classroom1.getRoom();
					if(room2==null) continue;
					if(room==null || room.getZoneNumber()==0){
						hasConflict=false;
						break;
					}else{
						if(room2.getId().equals(room.getId())){ //same room is fine
							hasConflict=false;
							break;
						} else if(room2.getZoneNumber()==room.getZoneNumber()){ //same zone is fine
							hasConflict=false;
							break;
						} else if(room2.getZoneNumber()!=room.getZoneNumber()){
							hasConflict=true;
							break;
						}
					}
				}
			}
		}
		return hasConflict;
	}

	/**
	 * A reduced check of room, main teacher and co-teachers, each skipped for exam types. It stops
	 * at the first conflict and returns true when the change is allowed.
	 */
	public boolean testConflictUpdate(Classroom classroom,Slot slot,Slot slotToReplace,Subject subject,ClassroomSection section,Room room,Teacher teacher,List teachers) {		
		boolean conflict=false;
		//testRoomConflict
		if(!section.getClassroomType().getExamType()){
			if(room!=null){
				conflict=hasRoomConflict(slot,room.getId(),classroom);
				if(conflict) {
					this.conflictMessage=this.conflictMessage+"<br>Room conflict occurred for "+subject.getCode() +", "+section.getName() +" : "+room.getName()+" was already occupied when using slot "+slot.getPosY()+", "+slot.getPosX();
				}
			}
		}
		
		//testTeacherConflict
		if(!conflict && (teacher!=null && !section.getClassroomType().getExamType())){
			conflict=hasTeacherConflict(slot,teacher,classroom);
			if(conflict){
				conflictTeacherListMap.put(slot.getId(), Collections.singletonList(teacher));
				this.conflictMessage=this.conflictMessage+"<br>Teacher conflict occurred for "+subject.getCode() +", "+section.getName() +" : "+teacher.getName()+" was already occupied when using slot "+slot.getPosY()+", "+slot.getPosX();
			}	
		}		
		if(!conflict && !section.getClassroomType().getExamType()){
			if(teachers!=null && teachers.size()>0){
				for(Iterator iterator=teachers.iterator();iterator.hasNext();){
					Teacher coTeacher=(Teacher)iterator.next();
					conflict=hasTeacherConflict(slot,coTeacher,classroom);
					if(conflict){
						conflictTeacherListMap.put(slot.getId(), Collections.singletonList(coTeacher));
						this.conflictMessage=this.conflictMessage+"<br>Teacher conflict occurred for "+subject.getCode() +", "+section.getName() +" : "+coTeacher.getName()+" was already occupied when using slot "+slot.getPosY()+", "+slot.getPosX();
						break;
					}
				}
			}
		}
		if(conflict) {
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * Two classrooms share a combine group only when both exist and carry the same non-empty
	 * combine id. The checks skip such pairs, so combined classrooms may share a slot, room and
	 * teacher. A null classroom, as for a new placement, never matches.
	 */
	private static boolean isSameCombineGroup(Classroom classroom1,Classroom classroom2){
		boolean same=false;
		if(classroom1==null || classroom2==null) return false;
		if(classroom1.getCombineId()==null || "".equals(classroom1.getCombineId())) return false;
		if(classroom2.getCombineId()==null || "".equals(classroom2.getCombineId())) return false;
		if(classroom1.getCombineId().equals(classroom2.getCombineId())){
			same=true;			
		}
		return same;	
	}

	/**
	 * posY is the weekday, with 1 to 7 mapping to Monday to Sunday. The SlotTime of the slot's
	 * column for the campus state says whether that day is blocked for the study mode. Any other
	 * posY is never blocked.
	 */
	public boolean hasSlotIsBlocked(Slot slot,Subject subject,ClassroomSection classroomSection,Classroom classroom,StudyMode mode) {	
		if(slot.getPosY()==1){
			
			SlotTime st=(SlotTime)db.get("select st from SlotTime st where " +
					"st.state.id = '"+this.campus.getState().getId()+"' " +
							"and st.posX = "+slot.getPosX()+"");
			if(st.getBlockedMonday(mode)){
				return true;
			}else{
				return false;
			}
		} else if(slot.getPosY()==2){
			SlotTime st=(SlotTime)db.get("select st from SlotTime st where " +
					"st.state.id = '"+this.campus.getState().getId()+"' " +
					"and st.posX = "+slot.getPosX()+"");
			if(st.getBlockedTuesday(mode)){
				return true;
			}else{
				return false;
			}
		} else if(slot.getPosY()==3){
			SlotTime st=(SlotTime)db.get("select st from SlotTime st where " +
					"st.state.id = '"+this.campus.getState().getId()+"' " +
					"and st.posX = "+slot.getPosX()+"");
			if(st.getBlockedWednesday(mode)){
				return true;
			}else{
				return false;
			}
		} else if(slot.getPosY()==4){
			SlotTime st=(SlotTime)db.get("select st from SlotTime st where " +
					"st.state.id = '"+this.campus.getState().getId()+"' " +
					"and st.posX = "+slot.getPosX()+"");
			if(st.getBlockedThursday(mode)){
				return true;
			}else{
				return false;
			}
		} else if(slot.getPosY()==5){
			SlotTime st=(SlotTime)db.get("select st from SlotTime st where " +
					" st.state.id = '"+this.campus.getState().getId()+"' " +
					"and st.posX = "+slot.getPosX()+"");
			if(st.getBlockedFriday(mode)){
				return true;
			}else{
				return false;
			}
		} else if(slot.getPosY()==6){
			SlotTime st=(SlotTime)db.get("select st from SlotTime st where " +
					"st.state.id = '"+this.campus.getState().getId()+"' " +
					"and st.posX = "+slot.getPosX()+"");
			if(st.getBlockedSaturday(mode)){
				return true;
			}else{
				return false;
			}
		} else if(slot.getPosY()==7){
			SlotTime st=(SlotTime)db.get("select st from SlotTime st where " +
					"st.state.id = '"+this.campus.getState().getId()+"' " +
							"and st.posX = "+slot.getPosX()+"");
			if(st.getBlockedSunday(mode)){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	/**
	 * Uses getClassrooms only for the emptiness test and walks the SlotClassroom links for the
	 * comparison. Classrooms with no subject or section are skipped.
	 */
	public boolean hasClassroomTypeConflict(Slot slot,Subject subject,ClassroomSection section,Classroom classroom,int groupNumber) {			
		
		if(slot.getClassrooms().size()>0){			
			for(Iterator iterator=slot.getSlotClassrooms().iterator();iterator.hasNext();){				
				SlotClassroom slotClassroom=(SlotClassroom)iterator.next();
				if(isSameCombineGroup(classroom,slotClassroom.getClassroom())) continue;
				Classroom existingClassroom=slotClassroom.getClassroom();
				if(existingClassroom.getSubject()==null) continue;
				if(existingClassroom.getClassroomSection()==null) continue;
				if(existingClassroom.getSubject().getId().equals(subject.getId())){
					if(existingClassroom.getClassroomSection().getId().equals(section.getId())){
						if(existingClassroom.getGroupNumber()==groupNumber){
							return true;
						}
					}
				}
					
			}
		}
		return false;
	}
	
	/**
	 * The room is reloaded by id. A plain room clashes with any classroom in the slot that uses
	 * the same room id. A combined room clashes when any of its component rooms is in use; in that
	 * branch only the component ids are compared, not the combined room's own id. Classrooms
	 * without a room, or in the same combine group, are skipped.
	 */
	public boolean hasRoomConflict(Slot slot,String roomId,Classroom classroom) {
		if(slot.getClassrooms().size()>0){
			Room room=db.find(Room.class, roomId);
			if(!room.getCombined()){
							
				for(Iterator iterator=slot.getSlotClassrooms().iterator();iterator.hasNext();){
					SlotClassroom slotClassroom=(SlotClassroom)iterator.next();
					if(isSameCombineGroup(classroom,slotClassroom.getClassroom())) continue;
					if(slotClassroom.getClassroom()==null) continue;
					if(slotClassroom.getClassroom().getRoom()==null) continue;
					
					if(slotClassroom.getClassroom().getRoom().getId().equals(roomId)){
						return true;
					}
					
				}
			}else{
				
				List combinedRooms=room.getCombinedRooms();
				for(Iterator iterator1=combinedRooms.iterator();iterator1.hasNext();){
					Room room1=(Room)iterator1.next();														
					for(Iterator iterator2=slot.getSlotClassrooms().iterator();iterator2.hasNext();){
						SlotClassroom slotClassroom2=(SlotClassroom)iterator2.next();
						if(isSameCombineGroup(classroom,slotClassroom2.getClassroom())) continue;
						if(slotClassroom2.getClassroom()==null) continue;
						if(slotClassroom2.getClassroom().getRoom()==null) continue;
						if(slotClassroom2.getClassroom().getRoom().getId().equals(room1.getId())){
							return true;
						}
					}	
				}
			}
		}
		return false;
	}

	/**
	 * Loads every cluster that contains the template. It then fails if any classroom in the slot
	 * matches any template of those clusters by subject and section. The template itself belongs
	 * to each such cluster, so a classroom with the same subject and section in the slot also
	 * counts. A null template means no cluster rule applies.
	 */
	public boolean hasClusterConflict(Slot slot,ClassroomTemplate classroomTemplate,Classroom classroom) {		
		List classrooms=slot.getClassrooms();				
		
		if(classroomTemplate==null) return false;
		List<ClassroomCluster> clusters=db.list("select cc from "+ClassroomCluster.class.getSimpleName()+" cc Join cc.classrooms ct Where ct.id = '"+classroomTemplate.getId()+"'");
		
		for(Iterator iterator2=classrooms.iterator();iterator2.hasNext();){
			Classroom classroom2=(Classroom)iterator2.next();
			if(isSameCombineGroup(classroom,classroom2)) continue;
			
			for(ClassroomCluster cluster:clusters){
				for(Iterator iterator3=cluster.getClassrooms().iterator();iterator3.hasNext();){
					ClassroomTemplate ct_=(ClassroomTemplate)iterator3.next();
					if(classroom2.getSubject()==null) continue;
					if(ct_.getSubject()==null) continue;
					if(classroom2.getClassroomSection()==null) continue;
					if((classroom2.getSubject().getId().equals(ct_.getSubject().getId())) &&
							(classroom2.getClassroomSection().getId().equals(ct_.getSection().getId()))){
						return true;
					}
				}
			}
		}
		return false;
	}
	public boolean hasClusterConflict(Slot slot,String subjectId,String classroomSectionId,Classroom classroom) {
		// The template is looked up by subject and section ids only.
		ClassroomTemplate ct=(ClassroomTemplate)db.get("select ct from ClassroomTemplate ct where ct.subject.id = '"+subjectId+"' and ct.section.id = '"+classroomSectionId+"'");
		return hasClusterConflict(slot,ct,classroom);
	}
	

	/**
	 * Takes no arguments and always reports no conflict.
	 */
	public boolean hasProgramSubjectConflict() {
		return false;
	}
	
	/**
	 * Fails when another subject of the same program period already sits in the slot. It collects
	 * the subjects of the slot's classrooms, then walks programs in level order. For each program
	 * it reads the subject periods of program structures whose session covers today's date at a
	 * main-campus learning center. A period listing the subject is compared with the slot's
	 * subjects, and the first match stops all loops. The subject itself counts too, so the check
	 * also fails if the same subject is already in the slot.
	 */
	public boolean hasProgramSubjectConflict(Slot slot,Subject subject,ClassroomSection section,Classroom classroom) {
		List classrooms=slot.getClassrooms();
		List subjects=new ArrayList();
		
		for(Iterator iterator=classrooms.iterator();iterator.hasNext();){
			Classroom classroom_=(Classroom)iterator.next();
			if(classroom_.getSubject()!=null)
				subjects.add(classroom_.getSubject());
		}
		List programs=db.list("select p from Program p order by p.level.levelOrder");
		Hashtable params=new Hashtable();
		// Uses the current date rather than the slot date to pick the active session.
		params.put("date", new Date());
		boolean conflict=false;
		Period period1=null;
		Subject subject1=null;
		Program conflictProgram=null;
		for(Iterator iterator1=programs.iterator();iterator1.hasNext();){
			Program program_=(Program)iterator1.next();
			List subjectPeriods=db.list("select sp from ProgramStructure ps Join ps.subjectPeriod sp where :date between ps.session.startDate and ps.session.endDate and ps.program.id = '"+program_.getId()+"' and ps.learningCenter.mainCampus = 1",params);
			for(Iterator iterator2=subjectPeriods.iterator();iterator2.hasNext();){
				SubjectPeriod sp=(SubjectPeriod)iterator2.next();
				boolean hasSubjectInPeriod=false;
				for(Iterator iterator3=sp.getSubjectRegs().iterator();iterator3.hasNext();){
					SubjectReg sr=(SubjectReg)iterator3.next();
					if(subject.getId().equals(sr.getSubject().getId())){
						hasSubjectInPeriod=true;
						break;
					}
				}
				if(hasSubjectInPeriod){
					for(Iterator iterator4=sp.getSubjectRegs().iterator();iterator4.hasNext();){
						SubjectReg sr=(SubjectReg)iterator4.next();
						for(Iterator iterator5=subjects.iterator();iterator5.hasNext();){
							Subject sbj=(Subject)iterator5.next();
							if(sr.getSubject().getId().equals(sbj.getId())){
								subject1=sr.getSubject();
								period1=sp.getPeriod();
								conflictProgram=program_;
								conflict=true;
								break;
							}
						}
						if(conflict) break;
					}
					if(conflict) break;
				}
			}
			if(conflict) break;
		}
		// The message names the first program, period and subject matched.
		if(conflict){
			this.conflictMessage=this.conflictMessage+"<br/>Subject "+subject.getCode()+" is conflicted with subject "+subject1.getCode()+" in "+period1.getCode()+" for program "+
					conflictProgram.getName();
		}
		return conflict;
	}

	/**
	 * Checks each classroom in the slot, except those in the same combine group, for the teacher
	 * as main teacher or co-teacher, skipping null co-teacher entries. The first hit appends a
	 * message with that classroom's subject and section codes (blank when missing) and returns
	 * true. A null teacher never conflicts.
	 */
	public boolean hasTeacherConflict(Slot slot,Teacher teacher,Classroom classroom) {
		if(teacher!=null){
			for(Iterator iterator=slot.getClassrooms().iterator();iterator.hasNext();){
				Classroom classroom_=(Classroom)iterator.next();
				if(isSameCombineGroup(classroom,classroom_)) continue;
				Teacher teacher_=classroom_.getTeacher();
				if(teacher_!=null){
					if(teacher.getId().equals(teacher_.getId())){
						this.conflictMessage=this.conflictMessage+"<br/>"+"Teacher already assigned to classroom "+
								(classroom_.getSubject()!=null?classroom_.getSubject().getCode():"")+" ("+
										(classroom_.getClassroomSection()!=null?classroom_.getClassroomSection().getCode():"")+")";
						return true;
					}
				}
				if(classroom_.getCoTeachers().size()>0){
					for(Iterator iterator1=classroom_.getCoTeachers().iterator();iterator1.hasNext();){
						Teacher coTeacher=(Teacher)iterator1.next();
						if(coTeacher==null) continue; 
						if(teacher.getId().equals(coTeacher.getId())){
							this.conflictMessage=this.conflictMessage+"<br/>"+"Teacher already assigned to classroom "+
									(classroom_.getSubject()!=null?classroom_.getSubject().getCode():"")+" ("+
											(classroom_.getClassroomSection()!=null?classroom_.getClassroomSection().getCode():"")+")";
							return true;
						}
					}
				}
				
			}
		}
		return false;
	}

	/**
	 * Students enrolled in this subject and section, active on the slot date, are compared with
	 * the students of every classroom already in the slot. The student, subject and section
	 * entries are put into a set, so equal entries are kept once. Matches go into a new instance
	 * list conflictStudents on each call.
	 */
	public boolean hasStudentsConflict(Slot slot,Subject subject,ClassroomSection section) {
		conflictStudents=new ArrayList();
		
		if(slot.getClassrooms().size()>0){
			
			// These are the students of the placement being tested; a student who also belongs to
			// a classroom already in the slot is a clash.
			List list0=getStudentsInSection(slot.getSlotDate(), subject, section);
			
			Set studentSet=new HashSet();
			
			for(Iterator iterator1=slot.getClassrooms().iterator();iterator1.hasNext();){
				Classroom classroom=(Classroom)iterator1.next();
				// Classrooms without a subject or section have no enrolled students to compare and
				// are skipped.
				if(classroom.getSubject()==null) continue;
				if(classroom.getClassroomSection()==null) continue;
				List list=getStudentsInSection(slot.getSlotDate(), classroom.getSubject(), classroom.getClassroomSection());
				if(list.size()>0){
					for(Iterator iterator=list.iterator();iterator.hasNext();){
						Student student=(Student)iterator.next();
						Map map=new HashMap();
						map.put("student", student);
						map.put("subject", classroom.getSubject());
						map.put("section", classroom.getClassroomSection());
						studentSet.add(map);
					}
				}
			}
			
			for(Iterator iterator3=studentSet.iterator();iterator3.hasNext();){
				Map map=(Map)iterator3.next();
				// contains relies on Student.equals to decide a match.
				if(list0.contains((Student)map.get("student"))){
					conflictStudents.add(map);
				}
			}

			
			if(conflictStudents.size()>0){					
				this.conflictMessage=this.conflictMessage+"<br/> "+subject.getCode()+" "+subject.getName()+" (" +section.getName() +")"+
				"<br/>Students Classrooms Conflicts...<br/>There are "+conflictStudents.size()+" student(s) conflict in this Slot.";
				// The message gives only the count; the matching students are listed in the map
				// under the slot id.
				conflictStudentListMap.put(slot.getId(), conflictStudents);
				studentsConflictType=true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Subject-level variant that compares students of the subject, in any section, with students
	 * of each classroom's subject in the slot. Unlike the section version, it does not skip
	 * classrooms without a subject, keeps its matches in a local list rather than
	 * conflictStudents, and leaves studentsConflictType unchanged.
	 */
	public boolean hasStudentsConflict(Slot slot,Subject subject) {

		List conflictStudents1=new ArrayList();
		if(slot.getClassrooms().size()>0){
			
			List list0=getStudentsInSubject(slot.getSlotDate(), subject.getId());
			
			Set studentSet=new HashSet();
			for(Iterator iterator1=slot.getClassrooms().iterator();iterator1.hasNext();){
				Classroom classroom=(Classroom)iterator1.next();
				List list=getStudentsInSubject(slot.getSlotDate(), classroom.getSubject().getId());
				if(list.size()>0){
					for(Iterator iterator=list.iterator();iterator.hasNext();){
						Student student=(Student)iterator.next();
						Map map=new HashMap();
						map.put("student", student);
						map.put("subject", classroom.getSubject());
						map.put("section", classroom.getClassroomSection());
						studentSet.add(map);
					}
				}
			}
			
			for(Iterator iterator3=studentSet.iterator();iterator3.hasNext();){
				Map map=(Map)iterator3.next();
				if(list0.contains((Student)map.get("student"))){
					conflictStudents1.add(map);
				}
			}

			if(conflictStudents1.size()>0){						
				this.conflictMessage=this.conflictMessage+"<br/>"+"There are "+conflictStudents1.size()+" student(s) conflict in this Slot.";
				conflictStudentListMap.put(slot.getId(), conflictStudents1);
				return true;
			}
		}
		return false;
	}

    /**
     * Returns students enrolled in the subject and in the given section. Their student status must
     * be of a type not marked inactive, and its session must span the date, inclusive at both
     * ends.
     */
    private List getStudentsInSection(Date date, Subject subject, ClassroomSection classroomSection) {
    	String subjectId=subject.getId();
    	String sectionId=classroomSection.getId();
        Hashtable params = new Hashtable();
        List studentsList = new ArrayList();
        params.put("date", date);
        StringBuffer sql = new StringBuffer();
        sql.append("select s from StudentSubject ss Join ss.classroomSections sec Join ss.studentStatus st Join ss.studentStatus.student s ");
        
            
            sql.append("where st.type.inActive = 0  and st.session.startDate <= :date and st.session.endDate >= :date ");
            
       
        sql.append(" and ss.subject.id = '" + subjectId + "' and sec.id = '"+sectionId+"' ");
        studentsList = db.list(sql.toString(), params);
        return studentsList;
    }    
    /**
     * Same filter as getStudentsInSection but without the section join, so it covers every section
     * of the subject.
     */
    private List getStudentsInSubject(Date date, String subjectId) {
        Hashtable params = new Hashtable();
        List studentsList = new ArrayList();
        params.put("date", date);
        StringBuffer sql = new StringBuffer();
        sql.append("select s from StudentSubject ss Join ss.studentStatus st Join ss.studentStatus.student s ");
        
            
            sql.append("where st.type.inActive = 0  and st.session.startDate <= :date and st.session.endDate >= :date ");
            
       
        sql.append(" and ss.subject.id = '"+subjectId + "'");
        studentsList = db.list(sql.toString(), params);
        return studentsList;
    }
	
	
	public String getConflictMessage() {		
		return this.conflictMessage;
	}
	/**
	 * Standalone entry point that opens its own persistence instance and prints the number of
	 * SlotTime rows.
	 */
	public static void main(String[] args) {
		DbPersistence db=new DbPersistence();
		long count=(Long)db.get("select count(st) from SlotTime st");
		System.out.println(count);
	}
	
	
	
}
