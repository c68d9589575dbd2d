/*
 * Maintains the link between students' enrolled subjects and classroom sections, and reads
 * timetable data built on that link. The listing query pairs each subject with its sections for
 * students whose status is active in a session covering today. The add and remove methods edit one
 * StudentSubject's section list between begin and commit. The bulk update methods select matching
 * StudentSubject rows and pass each to the add path. Instance methods use the persistence given to
 * the constructor, static ones take it as an argument, and the timetable-session helpers open
 * their own.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.StudentSubject;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.SlotTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClassroomUtil {
	/**
	 * Set once by the constructor; every instance method reads and writes through it, including
	 * the transactions opened by add and remove.
	 */
	private DbPersistence persistence;
	
	public ClassroomUtil(DbPersistence persistence){
		this.persistence = persistence;
	}
	
	/**
	 * Returns one SClassroom per distinct pair of subject code and section code taken by students
	 * whose status type has inActive = 0, in a session whose dates contain now. Each row is then
	 * filled in with its Subject and ClassroomSection entities.
	 */
	public List getClassrooms(){
		String query = "";
		Hashtable ht = new Hashtable();
		ht.put("date", new Date());
                // The constructor expression builds SClassroom rows straight from the query, and
                // grouping by subject code and section code folds the many students who share a
                // pair into one row.
                query = "select new educate.timetabling.module.SClassroom(ss.subject.id, ss.subject.code, ss.subject.name, cs.id, cs.code, cs.name) "
                                + " from StudentSubject ss "
                                + " Join ss.classroomSections cs"
                                + " Join ss.studentStatus st"
                                + " Join ss.subject sub "
                                + " where st.type.inActive = 0"
                                + " and st.session.startDate <= :date and st.session.endDate >= :date "
                                + " group by ss.subject.code, cs.code";
                List classrooms = persistence.list(query,ht);
                // Caches keyed by id, so each subject and section is loaded with find only once
                // however many rows refer to it; e.g. three rows over one subject and two sections
                // cause one subject lookup and two section lookups.
                Map subjects = new HashMap();
                Map secs = new HashMap();
                for(Iterator it = classrooms.iterator(); it.hasNext();){
                        SClassroom sc = (SClassroom)it.next();
                        Subject subject = (Subject)subjects.get(sc.getSubjectId());
                        if(subject == null){
                                subject = persistence.find(Subject.class, sc.getSubjectId());
                                subjects.put(sc.getSubjectId(), subject);
                        }
                        ClassroomSection sec = (ClassroomSection)secs.get(sc.getSectionId());
                        if(sec == null){
                                sec = persistence.find(ClassroomSection.class, sc.getSectionId());
                                secs.put(sc.getSectionId(), sec);
                        }
                        sc.setSection(sec);
                        sc.setSubject(subject);
                }
		return classrooms;
	}
        
        /**
         * Appends the section to the student's subject only when no section with an equal id is
         * already in its list, so repeated calls leave a single entry. A null list is first
         * replaced by an empty one, and the append runs between begin and commit on the shared
         * persistence.
         */
        public void addClassroom(ClassroomSection section, StudentSubject studentSubject){
		
                if(studentSubject.getClassroomSections() == null){
                        studentSubject.setClassroomSections(new ArrayList());
                }

                List list = studentSubject.getClassroomSections();
                boolean found = false;
                // Matching is by id rather than by object identity, so a different
                // ClassroomSection object for the same row still counts as present.
                for(Iterator i=studentSubject.getClassroomSections().iterator();i.hasNext();){
                        ClassroomSection s = (ClassroomSection)i.next();
                        if(s.getId().equals(section.getId())){
                                found = true;
                                break;
                        }
                }

                // When the section is already present, nothing is begun or committed.
                if(!found){
                        persistence.begin();	
                        list.add(section);
                        persistence.commit();
                }
	}
        
        /**
         * The same check-then-append as the instance method, for callers without a ClassroomUtil,
         * working on the persistence passed in; the static update methods go through this form.
         */
        public static void addClassroom(DbPersistence persistence, ClassroomSection section, StudentSubject studentSubject){
		
                if(studentSubject.getClassroomSections() == null){
                        studentSubject.setClassroomSections(new ArrayList());
                }

                List list = studentSubject.getClassroomSections();
                boolean found = false;
                for(Iterator i=studentSubject.getClassroomSections().iterator();i.hasNext();){
                        ClassroomSection s = (ClassroomSection)i.next();
                        if(s.getId().equals(section.getId())){
                                found = true;
                                break;
                        }
                }

                if(!found){
                        persistence.begin();	
                        list.add(section);
                        persistence.commit();
                }
	}
	
	/**
	 * Finds the first section whose id equals the given one, counting its position in idx, and
	 * removes that position between begin and commit. A null list or an absent section changes
	 * nothing and opens no transaction.
	 */
	public void removeClassroom(ClassroomSection section, StudentSubject studentSubject){
		int idx = 0;
		boolean found = false;
		if(studentSubject.getClassroomSections() != null){
                        List list = studentSubject.getClassroomSections();
                        for(Iterator i=list.iterator();i.hasNext();){
                                ClassroomSection s = (ClassroomSection)i.next();
                                if(s.getId().equals(section.getId())){
                                        found = true;
                                        break;
                                }
                                idx++;
                        }
                        if(found){
                                persistence.begin();	
                                list.remove(idx);
                                persistence.commit();
                        }
		}
	}
	
	/**
	 * For every section named by a ClassroomTemplate of the subject, adds that section to each
	 * active StudentSubject of the subject in the current session. With two template sections and
	 * thirty students this makes sixty addClassroom calls, and only the pairs not yet present are
	 * written.
	 */
	public void updateStudentClassroom(Subject subject){
		Hashtable ht = new Hashtable();
		ht.put("date", new Date());
		ht.put("subject", subject);
		Hashtable templateParams = new Hashtable();
		templateParams.put("subjectId", subject.getId());
		// distinct keeps a section once even when several templates of the subject point at it,
		// and ordering by id fixes the order in which sections are handed out.
		List ts = persistence.list(
			"select distinct s from ClassroomTemplate c join c.section s where c.subject.id = :subjectId"
			+ " order by s.id"
		, templateParams);
		for(Iterator i=ts.iterator();i.hasNext();){
			ClassroomSection section = (ClassroomSection)i.next();
			// The student query does not depend on the section, so the same list is fetched again
			// for each section with ht unchanged.
			List students = persistence.list(
				"select ss from StudentSubject ss Join ss.studentStatus st where st.type.inActive = 0" +
				" and :date between st.session.startDate and st.session.endDate " +
				"  and ss.subject = :subject" +
				"  order by st.student.biodata.name"
			, ht);
			for(Iterator j=students.iterator();j.hasNext();){
				StudentSubject ss = (StudentSubject)j.next();
				addClassroom(section, ss);
			}
		}	
	}
        
        /**
         * Gives one section to every StudentSubject of the subject whose status is active in a
         * session containing today, through the static addClassroom, so students already holding
         * it are skipped.
         */
        public static void updateStudentClassroom(DbPersistence persistence, Subject subject, ClassroomSection section){
		Hashtable ht = new Hashtable();
		ht.put("subject", subject);
                ht.put("date", new Date());
		List students = persistence.list(
                        "select ss from StudentSubject ss" +
                        " Join ss.studentStatus st" +
                        " where st.type.inActive = 0" +
                        " and st.session.startDate <= :date and st.session.endDate >= :date "
                        + " and ss.subject = :subject"
                , ht);
		for(Iterator j=students.iterator();j.hasNext();){
			StudentSubject ss = (StudentSubject)j.next();
			addClassroom(persistence, section, ss);
		}
	}
        
        /**
         * Works like the overload above, but loads the section by id and matches the subject by
         * id, so the caller needs only the two identifiers.
         */
        public static void updateStudentClassroom(DbPersistence persistence, String subjectId, String sectionId){
                ClassroomSection section = persistence.find(ClassroomSection.class, sectionId);
		Hashtable ht = new Hashtable();
                ht.put("date", new Date());
                ht.put("subjectId", String.valueOf(subjectId));
		List students = persistence.list(
                        "select ss from StudentSubject ss" +
                        " Join ss.studentStatus st" +
                        " where st.type.inActive = 0 and st.session.startDate <= :date " +
                        " and st.session.endDate >= :date " +
                        " and ss.subject.id = :subjectId"
                , ht);
		for(Iterator j=students.iterator();j.hasNext();){
			StudentSubject ss = (StudentSubject)j.next();
			addClassroom(persistence, section, ss);
		}
	}
        
        /**
         * Unlike updateStudentClassroom, there is no condition on session dates here, so active
         * StudentSubject rows of the subject in any session receive the section.
         */
        public static void updateStudentClassroomAll(DbPersistence persistence, Subject subject, ClassroomSection section){
            Hashtable ht = new Hashtable();
            ht.put("subject", subject);
            ht.put("date", new Date());
            List students = persistence.list(
                    "select ss from StudentSubject ss" +
                    " Join ss.studentStatus st" +
                    " where st.type.inActive = 0" +
                    " and ss.subject = :subject"
            , ht);
            for(Iterator j=students.iterator();j.hasNext();){
                    StudentSubject ss = (StudentSubject)j.next();
                    addClassroom(persistence, section, ss);
            }
	}
	
	/**
	 * Removes the section from every StudentSubject of the subject in a session containing today.
	 * Unlike the add paths there is no inActive filter, so students with inactive statuses lose
	 * the section as well.
	 */
	public void removeAllStudents(Subject subject, ClassroomSection section){
		Hashtable ht = new Hashtable();
		ht.put("subject", subject);
		ht.put("date", new Date());
		List students = persistence.list(
			"select ss from StudentSubject ss" +
			" Join ss.studentStatus st" +
			" where :date between st.session.startDate and st.session.endDate" +
			" and ss.subject = :subject"
		, ht);
		for(Iterator j=students.iterator();j.hasNext();){
			StudentSubject ss = (StudentSubject)j.next();
			
			removeClassroom(section, ss);
			
		}
	}
	
	/**
	 * Takes the StudentSubject first, the reverse of the removeClassroom and addClassroom order;
	 * both this wrapper and addStudent only delegate.
	 */
	public void removeStudent(StudentSubject studentSubject, ClassroomSection section){
		removeClassroom(section, studentSubject);
	}
        
        public void addStudent(StudentSubject studentSubject, ClassroomSection section){
		addClassroom(section, studentSubject);
	}
        
        /**
         * Opens its own DbPersistence and returns the first Session with pathNo 10000 whose date
         * range contains now, or null when none does; with several matches the pick follows the
         * query's unordered result.
         */
        public static Session getCurrentTimetableSession(){
            DbPersistence db = new DbPersistence();
            Hashtable ht = new Hashtable();
            ht.put("date", new Date());
            List list = db.list("select s from Session s where s.pathNo = 10000 and :date between s.startDate and" +
                    " s.endDate", ht);
            if(list.size() > 0){
                return (Session)list.get(0);
            }
            return null;
        }
        
        /**
         * The classes of a faculty group in one week of a session at a campus, each with the date,
         * the times (the actual ones where set, else those of its slot) and the colour it is shown in.
         */
        public static List<ClassSchedule> getClassSchedules(DbPersistence db, Campus campus, Session session, String groupId, String week){
            // Slot times are indexed by posX so that each classroom finds its times through its
            // slot's posX; e.g. a classroom in a slot at posX 3 uses the SlotTime whose posX is 3.
            Map<Integer, SlotTime> slotTimes = new HashMap<Integer, SlotTime>();
            for (Object t : SlotTimeUtil.getSlotTimes(null, db, campus)) {
                slotTimes.put(((SlotTime) t).getPosX(), (SlotTime) t);
            }
            Hashtable params = new Hashtable();
            params.put("campusId", campus.getId());
            params.put("sessionId", session.getId());
            params.put("groupId", groupId);
            params.put("week", Integer.valueOf(week));
            // Only classrooms with combineSlotNo of 1 or less are taken, and distinct stops a
            // classroom reached through several of the group's student subject groups from being
            // listed twice.
            List<Classroom> classrooms = db.list("select distinct c from Slot s join s.classrooms c join c.studentSubjectGroups g"
                    + " where s.campus.id = :campusId and s.slotWeek.session.id = :sessionId and s.slotWeek.weekNumber = :week"
                    + " and g.facultyGroup.id = :groupId and c.combineSlotNo <= 1", params);
            List<ClassSchedule> schedules = new ArrayList<ClassSchedule>();
            for (Classroom c : classrooms) {
                SlotTime slotTime = slotTimes.get(c.getSlot().getPosX());
                Date start = c.getActualStartTime() != null ? c.getActualStartTime() : slotTime.getStartTime();
                Date end = c.getActualEndTime() != null ? c.getActualEndTime() : slotTime.getEndTime();
                schedules.add(new ClassSchedule(c.getSlot().getSlotDate(), start, end, c.getSubject(), c.getRoom(), c.getBgcolor()));
            }
            return schedules;
        }

        /**
         * This and getTimetableDateEnd each run their own session lookup, so asking for both
         * bounds opens two DbPersistence objects; each returns null when no timetable session
         * covers today.
         */
        public static Date getTimetableDateStart(){
            Session session = getCurrentTimetableSession();
            return session != null ? session.getStartDate() : null;
        }
        
        public static Date getTimetableDateEnd(){
            Session session = getCurrentTimetableSession();
            return session != null ? session.getEndDate() : null;
        }
        
        /**
         * Prints how many active StudentSubject rows of COMP201 lie in sessions that start after
         * the current timetable session starts and end before it ends; the strict comparisons
         * leave that session itself out.
         */
        public static void main(String[] args){
            DbPersistence db = new DbPersistence();
            Hashtable ht = new Hashtable();
            Date date1 = getTimetableDateStart();
            Date date2 = getTimetableDateEnd();
            ht.put("date1", date1);
            ht.put("date2", date2);
            List ss = db.list("select ss from StudentSubject ss" +
			" Join ss.studentStatus st" +
			" where st.type.inActive = 0" +
			" and st.session.startDate > :date1 and st.session.endDate < :date2" +
			" and ss.subject.code = 'COMP201'"
		, ht);
            System.out.println(ss.size());
        }
}
