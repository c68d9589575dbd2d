/*
 * Walks through one student's exam timetable from the command line. It loads slot times in column
 * order, finds the student by a fixed matric number and takes that student's first StudentStatus
 * whose session spans today. It then collects the subject ids in that status. For each subject it
 * queries classrooms in slots within the session's dates, in week 9, whose classroom type has
 * examType 1. Combined parts are folded so each combined lesson adds one entry to temp.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;
import educate.enrollment.entity.StudentSubject;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.SlotTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class TestStudentSchedule {
	public TestStudentSchedule() {
		
	}
	
	public static void main(String[] args) {
		DbPersistence db = new DbPersistence();
		
		List slotTimes = db.list("select t from SlotTime t order by t.posX");
		String studentMatrixNo = "0001DAC0010113FT";
		Student student = (Student)db.get("select s from Student s where s.matricNo = '" + studentMatrixNo + "'");
		Date currentDate = new Date();
		Hashtable params = new Hashtable();
		params.put("date", currentDate);
		
		// The :date parameter selects the session that contains the current date; the student id
		// is written into the query text.
		List studentStats = db.list("select st from StudentStatus st where :date between st.session.startDate and st.session.endDate and st.student.id = '" + student.getId() + "'", params);
		
		// Takes the first match, so at least one current status is required. Its session dates
		// later bound the slot search.
		StudentStatus status = (StudentStatus)studentStats.get(0);
		Date startDate = status.getSession().getStartDate();
		Date endDate = status.getSession().getEndDate();
		
		String query = "select subjs from StudentStatus st join st.studentSubjects subjs join subjs.subject s where :date between st.session.startDate and st.session.endDate "
									+ " and st.student.id = '" + student.getId() + "' order by s.code";
		List subjectIds = new ArrayList();
		List subjects = db.list(query, params);
		for (Iterator iter=subjects.iterator(); iter.hasNext();){
			StudentSubject ss = (StudentSubject)iter.next();
			subjectIds.add(ss.getSubject().getId());
		}
		
		// The slot query runs against the session's start and end dates, not against today.
		Hashtable dateRangeParams = new Hashtable();
		dateRangeParams.put("startDate", startDate);
		dateRangeParams.put("endDate", endDate);
		
		List classrooms = null;
		List sortedClassrooms = new ArrayList();
		for (Iterator iter=subjectIds.iterator(); iter.hasNext();){
			String subjectId = (String)iter.next();
			query = "select c from Slot s join s.classrooms c where "
									+ " s.slotDate between :startDate and :endDate "
									+ " and c.subject.id = '" + subjectId + "' "
									+ " and s.slotWeek.weekNumber = " + 9
									+ " and c.classroomSection.classroomType.examType = 1 order by s.posY, s.posX, c.combineSlotNo";
				List temp = new ArrayList();
				classrooms = db.list(query, dateRangeParams);
				SlotTime st = null;
				// The empty start means the first combined part seen always sets a new combineId.
				String combineId = "";
				int k = 0;
				if (classrooms.size()>0){
					for (Iterator iter2=classrooms.iterator(); iter2.hasNext();){
						Classroom classroom = (Classroom)iter2.next();
						
						// posX counts from 1 while the list counts from 0, so posX 3 reads index
						// 2. This relies on one slot time per column, ordered by posX.
						st = (SlotTime)slotTimes.get(classroom.getSlot().getPosX()-1);
						if (k > 0 && !combineId.equals(classroom.getCombineId())){
							temp.get(k - 1);
						}
						
						// A plain classroom adds one entry. A combined part 1 records its
						// combineId and adds one entry. Later parts sharing that combineId add
						// nothing, so k always equals temp's size.
						if (!classroom.getCombined()){
							st.getStartTime();
							st.getEndTime();
							temp.add(classroom);
							k++;
						} else if (classroom.getCombined() && classroom.getCombineSlotNo()==1){
							combineId = classroom.getCombineId();
							st.getStartTime();
							temp.add(classroom);
							k++;
						} else if (classroom.getCombined() && classroom.getCombineSlotNo()>1 && combineId.equals(classroom.getCombineId())) {
							st.getEndTime();
						}
						
					}
					
					if (k > 0) temp.get(k - 1);
				}
				
		}
		
	}
}
