/*
 * Builds a student's examination docket for the session that contains today.
 * getExaminationDocketItems finds the student's current StudentStatus and collects the ids of the
 * student's subjects in that session. For each subject it looks up exam-type classrooms dated
 * within the session, and hasStudent confirms the student's subject holds the classroom's section
 * before an item is added. The items are sorted with ExaminationDocketItemComparator. listStudents
 * and hasStudent share one query shape, both leaving out students whose fakeStudent value is set.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;
import educate.enrollment.entity.StudentStatus;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.Slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ExaminationDocketUtil {
    /**
     * Returns null rather than an empty list when the student is null or has no status in a
     * session containing today; otherwise it returns a list, empty when nothing matches.
     */
    public static List getExaminationDocketItems(DbPersistence persistence, Student student) {
        if (student == null)
            return null;
        Hashtable ht = new Hashtable();
        ht.put("date", new Date());
        ht.put("studentId", student.getId());
        List studentStatuss = persistence.list(
                "select st from StudentStatus st where :date between st.session.startDate and st.session.endDate" +
                " and st.student.id = :studentId", ht);       
        // With several current statuses, only the first one returned sets the date range.
        StudentStatus ss = studentStatuss.isEmpty() ? null : (StudentStatus)studentStatuss.get(0);
        if (ss == null)
            return null;
        Date startDate = ss.getSession().getStartDate();
        Date endDate = ss.getSession().getEndDate();
        //get list of subject ids from the student's subject list
        String query = "select subjs from StudentStatus st join st.studentSubjects subjs join subjs.subject s where :date between st.session.startDate and st.session.endDate",
                   subjectQuery = query + " and st.student.id = :studentId order by s.code";
            List studentSubjects = persistence.list(subjectQuery, ht), subjectIds = new ArrayList();
            Iterator iterator = studentSubjects.iterator();
            while (iterator.hasNext()) {
                StudentSubject studentSubject = (StudentSubject)iterator.next();
                Subject subject = studentSubject.getSubject();
                subjectIds.add(subject.getId());
            }
            //list classrooms based on student's subject and slot date between sessions start and end date.
            Hashtable htt = new Hashtable();
            htt.put("startDate", startDate);
            htt.put("endDate", endDate);
            List docketItems = new ArrayList();
            Iterator subjectIterator = subjectIds.iterator();
            while (subjectIterator.hasNext()) {
                String subjectId = (String)subjectIterator.next();
                htt.put("subjectId", subjectId);
                // Only classrooms whose section type has examType 1 and whose combineSlotNo is 1
                // count, and they are ordered by posY, then posX.
                String classroomQuery = "select c from Slot s join s.classrooms c where " +
                                        " s.slotDate between :startDate and :endDate " +
                                        " and c.classroomSection.classroomType.examType = 1 " +
                                        " and c.subject.id = :subjectId " +
                                        " and c.combineSlotNo = 1 "
                                        + " order by s.posY, s.posX";
                List classrooms = persistence.list(classroomQuery, htt);
                if (classrooms.size() > 0) {
                    Iterator docketIterator = classrooms.iterator();
                    while (docketIterator.hasNext()) {
                        Classroom classroom = (Classroom)docketIterator.next();
                        // Keeps a classroom only when the student's subject holds its section,
                        // checked against the slot's date; e.g. if a subject has exam classrooms
                        // in sections A and B and the student is in A, one item is made.
                        boolean studentFound = hasStudent(
                                persistence, 
                                classroom.getSubject().getId(), 
                                classroom.getClassroomSection().getId(), 
                                classroom.getSlot(), 
                                student.getId()
                            );
                        if (studentFound) {
                            // Times come from the classroom's actual start and end, with no
                            // fallback to slot times as getClassSchedules has.
                            docketItems.add(new ExaminationDocketItem(
                                    classroom.getSlot().getSlotDate(), 
                                    classroom.getActualStartTime(), 
                                    classroom.getActualEndTime(), 
                                    classroom.getSubject(), 
                                    classroom.getRoom()
                                ));
                        }
                    }
                    
                }
            }
            Collections.sort(docketItems, new ExaminationDocketItemComparator());
       return docketItems;
    }

    /**
     * Returns the StudentStatus of each student not marked fake whose subject holds the given
     * section and whose session contains the slot's date, ordered by name.
     */
    public static List listStudents(DbPersistence persistence, String subjectId, String sectionId, Slot slot) {
        Hashtable ht = new Hashtable();
        ht.put("date", slot.getSlotDate());
        ht.put("subjectId", String.valueOf(subjectId));
        ht.put("sectionId", String.valueOf(sectionId));
        return persistence.list(
                "select s.studentStatus from StudentSubject s Join s.classroomSections cs " +
                //exclude fake student
                "WHERE (s.studentStatus.student.fakeStudent is null OR s.studentStatus.student.fakeStudent = '') " +
                "and s.subject.id = :subjectId " + 
                "and cs.id = :sectionId " +
                "and :date between s.studentStatus.session.startDate and s.studentStatus.session.endDate " + 
                "order by s.studentStatus.student.biodata.name"
            , ht);
    }
    
    /**
     * Same conditions as listStudents, narrowed to one student id; returns true when at least one
     * row matches.
     */
    public static boolean hasStudent(DbPersistence persistence, String subjectId, String sectionId, Slot slot, String studentId) {
        Hashtable ht = new Hashtable();
        ht.put("date", slot.getSlotDate());
        ht.put("subjectId", String.valueOf(subjectId));
        ht.put("sectionId", String.valueOf(sectionId));
        ht.put("studentId", String.valueOf(studentId));
        List students = persistence.list(
                "select s.studentStatus from StudentSubject s Join s.classroomSections cs " +
                //exclude fake student
                "WHERE (s.studentStatus.student.fakeStudent is null OR s.studentStatus.student.fakeStudent = '') " +
                "and s.subject.id = :subjectId " + 
                "and cs.id = :sectionId " +
                "and s.studentStatus.student.id = :studentId " +
                "and :date between s.studentStatus.session.startDate and s.studentStatus.session.endDate " 
                , ht);
        if (students.size() > 0)
            return true;
        return false;
    }
}
