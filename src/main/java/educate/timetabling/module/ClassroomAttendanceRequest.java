/*
 * Builds the data a Velocity template needs to show one student's classroom attendance over a date
 * range. getSlotTimes publishes the slot times, and getClassroomList finds the slots in the range
 * and loads the student's subjects, either all of them or one, then hands them to
 * buildAttendanceList. That method loads the student's attendance records, gathers the matching
 * classrooms, tallies present and absent counts and returns the classrooms wrapped as sorted
 * XClassroom objects. Each method writes its results into the VelocityContext given to the
 * constructor, so the template reads both the returned list and these context entries.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.TimetableSession;

import java.util.ArrayList;
import java.util.Calendar;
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

import org.apache.velocity.VelocityContext;

public class ClassroomAttendanceRequest {
	private DbPersistence dbPersistence;
	private HttpServletRequest request;
	/**
	 * Output target: the methods put their results here under fixed keys that the template reads.
	 */
	private VelocityContext velocityContext;
	
	public ClassroomAttendanceRequest(DbPersistence dbPersistence, HttpServletRequest request, VelocityContext velocityContext){
		this.dbPersistence = dbPersistence;
		this.request = request;
		this.velocityContext = velocityContext;
	}
	
	/**
	 * Publishes the slot times both as an ordered list and as a map keyed by posX; if two slot
	 * times share a posX, the later one in the list replaces the earlier one in the map.
	 */
	public void getSlotTimes(){
		List slotTimes = SlotTimeUtil.getSlotTimes(request, dbPersistence);
		velocityContext.put("slotTimeList", slotTimes);
		Map map = new HashMap();
		Iterator i = slotTimes.iterator();
		while(i.hasNext()) {
			SlotTime slot = (SlotTime)i.next();
			map.put(slot.getPosX(), slot);
		}
		velocityContext.put("slotTimes", map);
	}
	
	/**
	 * Returns an empty list, and puts nothing into the context, when no slot falls between date1
	 * and date2 or when student is null. An empty subjectId means all of the student's subjects;
	 * any other value limits the query to that subject id.
	 */
	public List getClassroomList(Student student, Date date1, Date date2, String subjectId){
		Hashtable h = new Hashtable();
		h.put("date1", date1);
		h.put("date2", date2);
		
		String hqlSlot = "select s from Slot s where s.slotDate between :date1 and :date2 " +
		" and s.slotWeek.session.pathNo = 10000 order by s.slotDate";
		
		List slotList = dbPersistence.list(hqlSlot, h);
		if (slotList.size() > 0 && student != null){
			// Slots are ordered by date, so the first and last give the actual span d1 to d2. The
			// session used later comes from the earliest slot only.
			Slot slot = (Slot)slotList.get(0);
			Date d1 = slot.getSlotDate();
			Session session = slot.getSlotWeek().getSession();
			
			Slot lastSlot = (Slot)slotList.get(slotList.size() - 1);
			Date d2 = lastSlot.getSlotDate();
			
			h = new Hashtable();
			h.put("date1", d1);
			h.put("date2", d2);
			h.put("studentId", student.getId());
			
			List studentSubjects = new ArrayList();
			// The StudentStatus query keeps only statuses whose session starts on or before d1 and
			// ends on or after d2, so the whole slot span must fall inside that session.
			if ("".equals(subjectId)){
				String hqlStudent = "select subjs from StudentStatus st join st.studentSubjects subjs " +
					" where :date1 >= st.session.startDate " +
					" and :date2 <= st.session.endDate and st.student.id = :studentId";
				studentSubjects = dbPersistence.list(hqlStudent, h);
			} else {
				h.put("subjectId", subjectId);
				String hqlStudent = "select subjs from StudentStatus st join st.studentSubjects subjs join subjs.subject sub" +
					" where sub.id = :subjectId " +
					" and :date1 >= st.session.startDate " +
					" and :date2 <= st.session.endDate and st.student.id = :studentId";
				studentSubjects = dbPersistence.list(hqlStudent , h);
			}
			
			// The subjects set is published only when all subjects were requested. It keeps one
			// entry per subject as judged by Subject.equals.
			if ("".equals(subjectId)){
				Set subjects = new HashSet();
				velocityContext.put("subjects", subjects);
				Iterator j = studentSubjects.iterator();
				while (j.hasNext()){
					StudentSubject studentSubject = (StudentSubject)j.next();
					subjects.add(studentSubject.getSubject());
				}
			}
			// The original date1 and date2, not the slot-derived d1 and d2, bound the attendance
			// and classroom queries that follow.
			return buildAttendanceList(student, session, studentSubjects, date1, date2);
		} else {
			return new ArrayList();
		}
	}
	
	/**
	 * Fills the context with the attendance data and the counts, then returns the classrooms as
	 * XClassroom wrappers. The session start date is read from the TimetableSession tied to the
	 * given session.
	 */
	private List buildAttendanceList(Student student, Session session, 
			List studentSubjects, Date date1, Date date2){
		velocityContext.put("studentAttendance", true);
		
		Hashtable h = new Hashtable();
		h.put("date1", date1);
		h.put("date2", date2);
		String hqlAttendance = "select t from StudentAttendance t where t.classroom.slot.slotDate " +
			"between :date1 and :date2 and t.student.id = '" + student.getId() + "'";
		 
		List attendances = dbPersistence.list(hqlAttendance, h);
		// Wraps the records so that later lookups by classroom id and student id return a status
		// code.
		StudentAttendanceData studentAttendanceData = new StudentAttendanceData(attendances);
		velocityContext.put("attendanceData", studentAttendanceData);
		
		hqlAttendance = "select t from TimetableSession t where t.session.id = '" + session.getId() + "'";
		TimetableSession tt = (TimetableSession)dbPersistence.get(hqlAttendance);
		Date sessionStartDate = tt.getStartDate();
		
		Calendar c = Calendar.getInstance();
		c.setTime(sessionStartDate);
				
		List classroomList;
		// With a subject list, a classroom is kept only if its section is one the student is
		// enrolled in for that subject. The null branch instead takes every classroom in the date
		// range.
		if (studentSubjects != null){
			classroomList = new ArrayList();
			
			for (int i=0;i<studentSubjects.size();i++){
				StudentSubject studentSubject = (StudentSubject)studentSubjects.get(i);
				String subjectId = studentSubject.getSubject().getId();
				String hqlSection = "select cs from StudentSubject ss join ss.classroomSections cs " +
				" where ss.id = '" + studentSubject.getId() + "'";
				
				List classroomSections = dbPersistence.list(hqlSection);
				
				h = new Hashtable();
				h.put("date1", date1);
				h.put("date2", date2);
				String hqlClassroom = "select c from Slot s join s.classrooms c where " +
						" s.slotWeek.session.id = '" + session.getId() + "' " +
						" and c.subject.id = '" + subjectId + "' " +
						" and s.slotDate between :date1 and :date2 order by s.posY, s.posX";
				List classrooms = dbPersistence.list(hqlClassroom, h);
				
				// The inner loop adds the classroom once for each entry in classroomSections whose
				// id equals the classroom's section id.
				for (int j=0;j<classrooms.size();j++){
					Classroom classroom = (Classroom)classrooms.get(j);
					for (int k=0;k<classroomSections.size();k++){
						ClassroomSection classroomSection = (ClassroomSection)classroomSections.get(k);
						if (classroom.getClassroomSection().getId().equals(classroomSection.getId())){
							classroomList.add(classroom);
						}
					}
				}
			}
		} else {
			h = new Hashtable();
			h.put("date1", date1);
			h.put("date2", date2);
			String hqlClassroom = "select c from Slot s join s.classroom c" +
					" where s.slotDate between :date1 and :date2" +
					" and s.slotWeek.session.pathNo = 10000" +
					" order by s.posY, s.posX";
			classroomList = dbPersistence.list(hqlClassroom, h);
		}
		
		List xClassroomList = new ArrayList();
		int total = 0;
		int numPresent = 0;
		int numAbsent = 0;
		
		for (int i=0;i<classroomList.size();i++){
			Classroom classroom = (Classroom)classroomList.get(i);
			
			Calendar classroomStartDate = Calendar.getInstance();
			classroomStartDate.setTime(c.getTime());
			
			// Both branches give (week-1)*7 + posY, and one is then subtracted to make it
			// zero-based. For example, week 3 with posY 2 gives 14 + 2 - 1 = 15; week 1 with posY
			// 1 gives 0.
			int week = classroom.getSlot().getSlotWeek().getWeekNumber();
			int day = classroom.getSlot().getPosY();
			int dayNo;
			if (week == 1){
				dayNo = day;
			} else {
				dayNo = ((week-1) * 7) + day ;
			}
				
			dayNo = dayNo - 1;
			classroomStartDate.add(Calendar.DATE, dayNo);
			
			XClassroom xClassroom = new XClassroom(
				classroom, classroom.getSlot().getSlotDate(),
				dayNo, classroom.getSlot().getPosX()
			);
			xClassroomList.add(xClassroom);
			
			// A classroom that is not combined always counts. A combined one counts only when its
			// combineSlotNo is 1, so the other slots of a combination are not tallied.
			boolean countAttendance = false;
			if (classroom.getCombined() == false){
				countAttendance = true;
			} else {
				if (classroom.getCombined() == true){
					if (classroom.getCombineSlotNo() == 1){
						countAttendance = true;
					}
				}
			}
			
			if (countAttendance){
				// Status 0 counts as present; any other value counts as absent.
				int status = studentAttendanceData.getAttendance(classroom.getId(), student.getId());
				if (status == 0){
					numPresent++;
				} else {
					numAbsent++;
				}
				total++;
			}
		}
		
		velocityContext.put("numPresent", numPresent);
		velocityContext.put("numAbsent", numAbsent);
		velocityContext.put("total", total);
		// For example, 6 present out of 8 counted gives 75.0. With a total of 0, the double
		// division yields NaN rather than throwing.
		double percentPresent = ((double)numPresent/(double)total) * 100;
		velocityContext.put("percentPresent", percentPresent);
		// Sorting happens after counting, so the counts do not depend on order. Collections.sort
		// uses XClassroom's own Comparable ordering.
		Collections.sort(xClassroomList);
		return xClassroomList;
	}
}
