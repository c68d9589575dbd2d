/*
 * Builds a student's classroom schedule for the session that covers today. It finds the
 * StudentStatus whose session contains the current date and collects the subject ids, ordered by
 * code. For each subject it loads the classrooms in the session's date range, drops consecutive
 * repeats and turns the rest into ClassroomScheduleItem objects. Missing actual times are filled
 * from the slot-time list by column. The combined list is then sorted with
 * ClassroomScheduleItemComparator.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;
import educate.enrollment.entity.StudentSubject;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.SlotTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ClassroomScheduleUtil {
	/**
	 * Returns null, not an empty list, when student is null or when no status has a session
	 * covering today; otherwise it returns a list that may be empty.
	 */
	public static List getItems(HttpServletRequest request, DbPersistence persistence, Student student){
		if (student == null){
			return null;
		}
		List slotTimes = SlotTimeUtil.getSlotTimes(request, persistence);
		
		Hashtable h = new Hashtable<String, Object>();
		h.put("date",new Date());
		
		String hqlSession = "select st from StudentStatus st where :date between st.session.startDate and st.session.endDate" +
		" and st.student.id = '" + student.getId() + "'";
		List statuses = persistence.list(hqlSession, h);
		// If several statuses match, only the first one's session dates are used.
		StudentStatus studentStatus = statuses.isEmpty() ? null : (StudentStatus)statuses.get(0);
		
		if (studentStatus == null){
			return null;
		}
		
		Date d1 = studentStatus.getSession().getStartDate();
		Date d2 = studentStatus.getSession().getEndDate();
		
		String hqlStudent = "select subjs from StudentStatus st join st.studentSubjects subjs join subjs.subject s" +
			" where :date between st.session.startDate and st.session.endDate " + 
			" and st.student.id = '" + student.getId() + "' order by s.code";
		// Reuses h, so the same current date selects the subjects. These come from every status of
		// the student whose session covers today, not only the one picked above.
		List studentSubjects = persistence.list(hqlStudent, h);
		
		List<String> subjectIds = new ArrayList<String>();
		Iterator j = studentSubjects.iterator();
		
		while (j.hasNext()){
			StudentSubject studentSubject = (StudentSubject)j.next();
			subjectIds.add(studentSubject.getSubject().getId());
		}
		
		// A fresh table holds the session bounds for the classroom query.
		h = new Hashtable<String, Object>();
		h.put("startDate",d1);
		h.put("endDate",d2);
		
		List items = new ArrayList();
		j = subjectIds.iterator();
		while (j.hasNext()){
		String subjectId = (String)j.next();
			
		String hqlClassroom =  "select c from Slot s join s.classrooms c" + 
			" where  s.slotDate between :startDate and :endDate ";
		hqlClassroom += " and c.subject.id = '" + subjectId + "' ";
		
		// Keeps only classrooms whose combineSlotNo is 1.
		hqlClassroom += " and c.combineSlotNo = 1 ";
		
		// Ordering by date, row and column places repeated rows next to each other, which the skip
		// check below relies on.
		hqlClassroom +=  
			" order by s.slotDate, s.posY, s.posX";

		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		List classrooms = persistence.list(hqlClassroom, h);
			
			if (classrooms.size() > 0){
				Classroom prevClassroom = null;
				for (int i=0;i<classrooms.size();i++){
					Classroom classroom = (Classroom)classrooms.get(i);

					//skip a classroom repeating the previous one in the same slot on the same date
					boolean isOk = true;
					// All five must match: subject, section, column posX, row posY and the day of
					// the slot date. The date is compared as dd-MM-yyyy text, so the time of day
					// is ignored.
					if (prevClassroom != null){
						if (prevClassroom.getSubject().getId().equals(classroom.getSubject().getId())){
							if (prevClassroom.getClassroomSection().getId().equals(classroom.getClassroomSection().getId())){
								if (prevClassroom.getSlot().getPosX() == classroom.getSlot().getPosX()){
									if (prevClassroom.getSlot().getPosY() == classroom.getSlot().getPosY()){
										if (formatter.format(prevClassroom.getSlot().getSlotDate()).equals(formatter.format(classroom.getSlot().getSlotDate())))
											isOk = false;
									}
								}
							}
						}
					} 
					if (isOk){
						System.out.println("classroom = " + classroom.getSubject().getCode());
						
						Date startTime = classroom.getActualStartTime();
						if (startTime == null){
							// posX is 1-based while slotTimes is 0-based, so posX 3 reads
							// slotTimes.get(2). A posX beyond the list size throws
							// IndexOutOfBoundsException.
							SlotTime slotTime = (SlotTime)slotTimes.get(classroom.getSlot().getPosX() - 1);
							startTime = slotTime.getStartTime();
						}
						
						Date endTime = classroom.getActualEndTime();
						if (endTime == null){
							SlotTime slotTime = (SlotTime)slotTimes.get(classroom.getSlot().getPosX() - 1);
							endTime = slotTime.getEndTime();
						}
						
						ClassroomScheduleItem item = new ClassroomScheduleItem(
								classroom.getSlot().getSlotDate(),
								startTime,
								endTime,
								classroom.getSubject(),
								classroom.getRoom(),
								classroom.getClassroomSection().getClassroomType().getName()	
						);
						
						items.add(item);
					}
					// prevClassroom advances even for skipped rows, so a run of three identical
					// rows yields one item.
					prevClassroom =  classroom;
				}
			}
		}
		
		System.out.println(items.size());
		
		//sort the schedule items
		Collections.sort(items, new ClassroomScheduleItemComparator());
		
		return items;
	}
}
