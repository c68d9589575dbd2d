/*
 * Decides whether a classroom for a subject and section may be placed in a timetable slot, and
 * returns true when no rule is broken. Every testConflict overload funnels into the
 * twelve-argument one. That method first runs the registered TimetableConstraint objects, then a
 * fixed chain of built-in checks against the database and the slot's classrooms: teacher room
 * location, same-day and group duplication, classroom priority, time gaps, blocked slots,
 * classroom type, clusters, program structure, room, teachers and students. Once a check fails,
 * most later ones are skipped, and the failing reason is left in conflictMessage. The setter flags
 * switch individual checks off, and student conflict details pile up across calls.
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

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimetableConflict2 {

    /**
     * All lookups go through this persistence object as query strings; it is set once in the
     * constructor.
     */
    private DbPersistence db = null;
    /**
     * Holds the reason written by the most recent failing check. It is not cleared when a new test
     * starts, so it is only meaningful right after a test has returned false.
     */
    private String conflictMessage = "";
    /**
     * Keyed by slot id, each value is the conflicting-student list found for that slot. Entries
     * stay across calls, and a later conflict in the same slot replaces the earlier list.
     */
    private Map conflictStudentListMap = new HashMap();
    /**
     * Each map has the keys "student", "subject" and "section", naming a student already seated in
     * another classroom of the slot.
     */
    private List<Map> conflictStudents = new ArrayList();
    /**
     * Set to true by the three-argument hasStudentsConflict when it finds clashing students, and
     * never set back to false in this class.
     */
    private boolean studentsConflictType = false;
    /**
     * The default of 10 is replaced by the constructor with the number of slot times given.
     */
    private int maxSlots = 10;
    /**
     * The four flags below, together with applySoftConstraint, are read by testConflict. Each one,
     * when false, drops its check. applySoftConstraint governs both the priority check and the
     * blocked-slot check.
     */
    private boolean clusterConflict = true;
    private boolean programStructureConflict = true;
    private boolean applySoftConstraint = true;
    private boolean studentsConflict = true;
    private boolean sameDayConflict = true;
    /**
     * Not read by the built-in checks; it is only handed to each registered TimetableConstraint
     * through set().
     */
    private boolean skipHolidays = false;
    private List<SlotTime> slotTimes = null;
    private Campus campus;

    /**
     * Replaced in the constructor by the list from TimetableConstraintRegister, and that list is
     * checked in that order.
     */
    private List<TimetableConstraint> timetableConstraints = new ArrayList();

    /**
     * slotTimes must not be null, because its size becomes maxSlots.
     */
    public TimetableConflict2(DbPersistence db, Campus campus, List<SlotTime> slotTimes) {
        this.db = db;
        this.campus = campus;
        this.slotTimes = slotTimes;
        this.maxSlots = slotTimes.size();
        timetableConstraints = new TimetableConstraintRegister().getTimetableConstraints();
    }

    public boolean isSkipHolidays() {
        return skipHolidays;
    }

    public void setSkipHolidays(boolean skipHolidays) {
        this.skipHolidays = skipHolidays;
    }

    public void setClusterConflict(boolean b) {
        this.clusterConflict = b;
    }

    public void setProgramStructureConflict(boolean b) {
        this.programStructureConflict = b;
    }

    public void setApplySoftConstraint(boolean b) {
        this.applySoftConstraint = b;
    }

    public void setSameDayConflict(boolean b) {
        this.sameDayConflict = b;
    }

    public void setStudentsConflict(boolean b) {
        this.studentsConflict = b;
    }

    public int getMaxSlots() {
        return maxSlots;
    }

    public void setMaxSlots(int maxSlots) {
        this.maxSlots = maxSlots;
    }

    public List<Map> getConflictStudents() {
        return conflictStudents;
    }

    public Map getConflictStudentListMap() {
        return conflictStudentListMap;
    }

    /**
     * Lets the caller tell that the last failure came from student clashes, which also filled
     * getConflictStudents and getConflictStudentListMap.
     */
    public boolean getStudentsConflictType() {
        return studentsConflictType;
    }

    /**
     * Checks a new placement: there is no moved classroom, no previous slot, an empty co-teacher
     * list and a student size of 0.
     */
    public boolean testConflict(StudyMode studyMode,
            Slot slot, Subject subject,
            ClassroomSection section,
            Room room, Teacher teacher,
            int groupNumber,
            List<StudentSubjectGroup> groups) throws Exception {
        return testConflict(studyMode, null, slot, null, subject, section, room, teacher, new ArrayList(), groupNumber, groups);
    }

    /**
     * Same as above, but with a list of extra teachers that feeds the adjacent-room and teacher
     * checks.
     */
    public boolean testConflict(StudyMode studyMode,
            Slot slot, Subject subject,
            ClassroomSection section,
            Room room, Teacher teacher,
            List<Teacher> teachers,
            int groupNumber,
            List<StudentSubjectGroup> groups) throws Exception {
        return testConflict(studyMode, null, slot, null, subject, section, room, teacher, teachers, groupNumber, groups);
    }

    /**
     * Takes subject and section from the template, and passes the template size through as the
     * group number. For example, a template of size 2 is checked as group 2.
     */
    public boolean testConflict(StudyMode studyMode,
            Classroom moved,
            Slot slot,
            Slot prevSlot,
            ClassroomTemplate ct,
            Room room,
            Teacher teacher,
            List<Teacher> teachers,
            List<StudentSubjectGroup> groups
    ) throws Exception {
        Subject subject = ct.getSubject();
        ClassroomSection section = ct.getSection();
        return testConflict(studyMode, moved, slot, prevSlot, subject, section, room, teacher, teachers, ct.getSize(), groups);
    }

    /**
     * Fills in a student size of 0 for the registered constraints.
     */
    public boolean testConflict(StudyMode studyMode,
            Classroom moved,
            Slot slot,
            Slot prevSlot,
            Subject subject,
            ClassroomSection section,
            Room room,
            Teacher teacher,
            List<Teacher> teachers,
            int groupNumber,
            List<StudentSubjectGroup> groups
    ) throws Exception {
        return testConflict(studyMode, moved, slot, prevSlot, subject, section, room, teacher, teachers, 0, groupNumber, groups);
    }

    /**
     * Returns true when the slot is acceptable and false on the first conflict. moved is the
     * classroom being relocated, or null for a new one. prevSlot, when given, is the slot before
     * this one for a multi-slot classroom. section and its classroom type must not be null,
     * because most steps read getExamType on them.
     */
    public boolean testConflict(StudyMode studyMode,
            Classroom moved,
            Slot slot,
            Slot prevSlot,
            Subject subject,
            ClassroomSection section,
            Room room,
            Teacher teacher,
            List<Teacher> teachers,
            int studentSize,
            int groupNumber,
            List<StudentSubjectGroup> groups
    ) throws Exception {
        boolean hasconflict = false;

        // hasconflict is still false here, so the registered constraints always run first.
        if (!hasconflict) {
            // The first constraint that reports a conflict supplies the message and stops the
            // loop.
            for (TimetableConstraint ttc : timetableConstraints) {
                try {
                    ttc.set(
                            moved,
                            slot,
                            prevSlot,
                            subject,
                            section,
                            room,
                            teacher,
                            teachers,
                            groups,
                            studentSize,
                            skipHolidays
                    );
                    hasconflict = ttc.hasConflict();
                } catch (Exception e) {
                    System.out.println(">> TIMETABLE CONSTRAINT EXCEPTION : " + ttc.getClass().getSimpleName());
                    e.printStackTrace();
                }

                if (hasconflict) {
                    conflictMessage = ttc.getConflictMessage();
                    break;
                }
            }
        }

        // Exam-type sections skip the teacher location check. The callee writes its own message,
        // and it only looks at the teachers list, not the single teacher argument.
        if (!hasconflict && !section.getClassroomType().getExamType()) {
            hasconflict = adjacentRoomsTeacherConflict(slot, section, room, teachers);
        }

        // Only a new placement (moved is null) is refused when the same subject, section and group
        // already sit elsewhere on that day.
        if (sameDayConflict && moved == null && !hasconflict) {
            if (!section.getClassroomType().getExamType()) {
                hasconflict = classroomAlreadyAvailable(subject, section, slot, groupNumber);
                if (hasconflict) {
                    conflictMessage = subject.getCode() + " - " + section.getName() + ": Classroom already available in the selected day.";
                }
            }
        }

        // Refuses the slot when any classroom already in it shares a faculty group with the given
        // groups.
        if (!hasconflict && !section.getClassroomType().getExamType()) {
            hasconflict = groupAlreadyAvailable(moved, slot, groups);
            if (hasconflict) {
                conflictMessage = subject.getCode() + " - " + section.getName() + ": Group already available in the selected slot.";
            }
        }

        // Unlike the other steps, this block runs even after an earlier failure, so it can replace
        // that earlier message. It demands that a classroom type of the next lower priority for
        // the same subject is placed earlier in the week first.
        if (applySoftConstraint) {
            boolean priorityClear = false;
            // Example: a section type of priority 3 looks for templates of priority 2. Priority 1
            // gives 0, and the query's priority > 0 filter then finds nothing, so nothing is
            // demanded.
            int checkPriority = section.getClassroomType().getPriority() - 1;
            List<ClassroomTemplate> templates = db.list("select c from ClassroomTemplate c "
                    + "where c.campus.id = '" + campus.getId() + "' "
                    + "and c.subject.id = '" + subject.getId() + "' "
                    + " and c.section.classroomType.priority > 0 "
                    + "and c.section.classroomType.priority = " + checkPriority);
            // Ends up as the section name of the last template examined, which is the one named in
            // the message.
            String classroomName = "";
            // With no lower-priority template for the subject, there is nothing that must come
            // first.
            if (templates.size() == 0) {
                priorityClear = true;
            } else {
                priorityClear = false;
                for (ClassroomTemplate t : templates) {
                    classroomName = t.getSection().getName();
                    // First pass: a lower-priority classroom on an earlier day (smaller posY) of
                    // the same slot week clears the rule.
                    String sql = "select count(c) from educate.timetabling.entity.Classroom c "
                            + " where c.campus.id = '" + campus.getId() + "' and c.subject.id = '" + subject.getId() + "' "
                            + " and c.classroomSection.classroomType.id = '" + t.getSection().getClassroomType().getId() + "' "
                            + " and c.slot.posY < " + slot.getPosY() + " and c.slot.slotWeek.id= '" + slot.getSlotWeek().getId() + "'";
                    Long count = (Long) db.get(sql);
                    if (count > 0) {
                        priorityClear = true;
                        break;
                    }
                }
                if (!priorityClear) {
                    for (ClassroomTemplate t : templates) {
                        classroomName = t.getSection().getName();
                        // Second pass: a lower-priority classroom on the same day but in an
                        // earlier column (smaller posX) also clears it.
                        String sql = "select count(c) from educate.timetabling.entity.Classroom c "
                                + " where c.campus.id = '" + campus.getId() + "' "
                                + "and c.subject.id = '" + subject.getId() + "' "
                                + " and c.classroomSection.classroomType.id = '" + t.getSection().getClassroomType().getId() + "' "
                                + " and c.slot.posY = " + slot.getPosY() + " "
                                + "and c.slot.posX < " + slot.getPosX() + " "
                                + "and c.slot.slotWeek.id= '" + slot.getSlotWeek().getId() + "'";
                        Long count = (Long) db.get(sql);
                        if (count > 0) {
                            priorityClear = true;
                            break;
                        }
                    }
                }
            }
            if (!priorityClear) {
                conflictMessage = subject.getCode() + ", " + section.getName() + ", "
                        + " Classrooms priority conflict: " + classroomName + " must be available first.";
                hasconflict = true;
            }
        }

        // For a classroom spanning two slots, the previous slot's end time must equal this slot's
        // start time. The times come from the SlotTime rows of the campus state at each posX.
        // Example: 10:00 end and 10:00 start passes, while 10:00 and 10:15 fails.
        if (!hasconflict && prevSlot != null) {
            int x1 = prevSlot.getPosX();
            int x2 = slot.getPosX();
            SlotTime slotTime1 = (SlotTime) db.get("select st from SlotTime st "
                    + "where st.state.id = '" + campus.getState().getId() + "' "
                    + "and st.posX = " + x1);
            SlotTime slotTime2 = (SlotTime) db.get("select st from SlotTime st "
                    + "where st.state.id = '" + campus.getState().getId() + "' "
                    + "and st.posX = " + x2);

            // Both lookups must find a SlotTime; the times are compared with equals, so even a
            // one-second difference counts as a gap.
            Time t1 = slotTime1.getEndTime();
            Time t2 = slotTime2.getStartTime();
            if (!t1.equals(t2)) {
                hasconflict = true;
                conflictMessage = "Two adjacent time slots has time gap for for " + subject.getCode() + ", "
                        + section.getName() + " when using slot " + slot.getPosY() + ", " + slot.getPosX();
            }
        }

        // Refuses the slot if its time row is blocked on that weekday for the study mode.
        if (applySoftConstraint && !hasconflict) {
            hasconflict = hasSlotIsBlocked(slot, subject, section, moved, studyMode);
            if (hasconflict) {
                conflictMessage = "Slot (" + slot.getPosY() + ", " + slot.getPosX() + ") is blocked for study mode " + studyMode.getName();
            }
        }

        // Refuses the slot if another classroom in it already has the same subject, section and
        // group number.
        if (!hasconflict && !section.getClassroomType().getExamType()) {
            hasconflict = hasClassroomTypeConflict(slot, subject, section, moved, groupNumber);
            if (hasconflict) {
                conflictMessage = "Classroom Type conflict for for " + subject.getCode() + ", "
                        + section.getName() + ": " + slot.getPosY() + ", " + slot.getPosX();

            }
        }

        // Refuses the slot if it already holds a classroom from any cluster that contains this
        // subject's template.
        if (clusterConflict && !section.getClassroomType().getExamType()) {
            if (!hasconflict) {
                hasconflict = hasClusterConflict(slot, subject.getId(), section.getId(), moved);
                if (hasconflict) {
                    conflictMessage = "Cluster conflict for for " + subject.getCode() + ", "
                            + section.getName() + " when using slot " + slot.getPosY() + ", " + slot.getPosX();
                }
            }
        }

        if (programStructureConflict) {
            if (!hasconflict) {
                // The callee writes a detailed message naming the clashing subject, period and
                // program, but the line below overwrites it with a general one.
                hasconflict = hasProgramSubjectConflict(slot, subject, section, moved);
                if (hasconflict) {
                    conflictMessage = "Program Subjects conflict for for " + subject.getCode() + ", "
                            + section.getName() + " when using slot " + slot.getPosY() + ", " + slot.getPosX();
                }
            }
        }

        // A missing room skips this check, so rooms are only compared when one is chosen.
        if (!hasconflict && !section.getClassroomType().getExamType() && room != null) {
            hasconflict = hasRoomConflict(slot, room.getId(), moved);
            if (hasconflict) {
                conflictMessage = "Room conflict occurred for " + subject.getCode() + ", " + section.getName() + " : "
                        + room.getName() + " was already occupied when using slot " + slot.getPosY() + ", " + slot.getPosX();
            }
        }

        // The callee also sets its own message, which is replaced here by one that names the
        // teacher.
        if (!hasconflict && teacher != null && !section.getClassroomType().getExamType()) {
            hasconflict = hasTeacherConflict(slot, teacher, moved);
            if (hasconflict) {
                conflictMessage = subject.getCode() + ", " + section.getName() + ", teacher conflicts occurred for "
                        + " : " + teacher.getName() + " was already occupied when using slot " + slot.getPosY() + ", " + slot.getPosX();
            }
        }
        // Each extra teacher is tested in turn; the first one already busy in the slot decides the
        // message.
        if (!hasconflict && !section.getClassroomType().getExamType() && teachers != null && teachers.size() > 0) {
            for (Teacher t : teachers) {
                hasconflict = hasTeacherConflict(slot, t, moved);
                if (hasconflict) {
                    conflictMessage = subject.getCode() + ", " + section.getName() + ", teacher conflicts occurred for "
                            + subject.getCode() + ", " + section.getName() + " : "
                            + t.getName() + " was already occupied when using slot " + slot.getPosY() + ", " + slot.getPosX();
                    break;
                }
            }
        }

        // Runs last. On a conflict it sets the message and fills the student conflict fields.
        if (studentsConflict && !hasconflict) {
            hasconflict = hasStudentsConflict(slot, subject, section);
        }

        return !hasconflict;
    }

    /**
     * Looks for a classroom with the same subject, section and group number on the same day (posY)
     * of the same slot week on this campus, in any column. A null list is treated as no match.
     */
    private boolean classroomAlreadyAvailable(Subject subj, ClassroomSection sec, Slot slot, int groupNumber) {
        List<Classroom> checkList = db.list("select c from educate.timetabling.entity.Classroom c "
                + "where c.campus.id = '" + campus.getId() + "' "
                + "and c.subject.id = '" + subj.getId() + "' "
                + " and c.classroomSection.id = '" + sec.getId() + "' "
                + " and c.slot.posY = " + slot.getPosY() + " "
                + " and c.groupNumber = " + groupNumber + " "
                + " and c.slot.slotWeek.id = '" + slot.getSlotWeek().getId() + "' ");
        if (checkList == null) {
            return false;
        } else if (checkList.size() > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Same query as classroomAlreadyAvailable, narrowed to the exact slot by also matching posX.
     */
    private boolean groupAlreadyAvailable(Subject subj, ClassroomSection sec, Slot slot, int groupNumber) {
        List<Classroom> checkList = db.list("select c from educate.timetabling.entity.Classroom c "
                + "where c.campus.id = '" + campus.getId() + "' "
                + "and c.subject.id = '" + subj.getId() + "' "
                + " and c.classroomSection.id = '" + sec.getId() + "' "
                + " and c.slot.posY = " + slot.getPosY() + " "
                + " and c.slot.posX = " + slot.getPosX() + " "
                + " and c.groupNumber = " + groupNumber + " "
                + " and c.slot.slotWeek.id = '" + slot.getSlotWeek().getId() + "' ");

        if (checkList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares faculty group ids between the given groups and those already attached to classrooms
     * in the slot. Groups without a faculty group never match, and classrooms without a subject
     * are ignored. The search stops at the first shared group.
     */
    private boolean groupAlreadyAvailable(Classroom moved, Slot slot, List<StudentSubjectGroup> groups) {
        boolean exists = false;
        if (moved == null) {
            List<Classroom> classrooms = slot.getClassrooms();
            for (Classroom classroom : classrooms) {
                if (classroom.getSubject() != null) {
                    List<StudentSubjectGroup> checkGroups = classroom.getStudentSubjectGroups();
                    for (StudentSubjectGroup g : checkGroups) {
                        for (StudentSubjectGroup g1 : groups) {
                            if (g1.getFacultyGroup() != null && g.getFacultyGroup() != null
                                    && g1.getFacultyGroup().getId().equals(g.getFacultyGroup().getId())) {
                                exists = true;
                                break;
                            }
                        }
                        if (exists) {
                            break;
                        }
                    }
                    if (exists) {
                        break;
                    }
                }
            }
        } else {
            List<Classroom> classrooms = slot.getClassrooms();
            for (Classroom classroom : classrooms) {

                if (classroom.getSubject() != null && moved.getSubject() != null) {
                    String subjectId = classroom.getSubject().getId();
                    String sectionId = classroom.getClassroomSection().getId();

                    String subjectId2 = moved.getSubject().getId();
                    String sectionId2 = moved.getClassroomSection().getId();

                    // The key joins subject id and section id with a hyphen, so two classrooms
                    // count as the same only when both ids agree.
                    String c1 = "" + subjectId + "-" + sectionId;
                    String c2 = "" + subjectId2 + "-" + sectionId2;
                    if (!c1.equals(c2)) {
                        List<StudentSubjectGroup> checkGroups = classroom.getStudentSubjectGroups();
                        for (StudentSubjectGroup g : checkGroups) {
                            for (StudentSubjectGroup g1 : groups) {
                                if (g1.getFacultyGroup() != null && g.getFacultyGroup() != null
                                        && g1.getFacultyGroup().getId().equals(g.getFacultyGroup().getId())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (exists) {
                                break;
                            }
                        }
                    }
                    if (exists) {
                        break;
                    }
                }
            }
        }
        return exists;
    }

    /**
     * Matches any subject: it looks for a classroom with the same section and group number in
     * exactly this slot of the same week on this campus.
     */
    private boolean groupAlreadyAvailable(ClassroomSection sec, Slot slot, int groupNumber) {
        List<Classroom> checkList = db.list("select c from educate.timetabling.entity.Classroom c "
                + "where c.campus.id = '" + campus.getId() + "' "
                + " and c.classroomSection.id = '" + sec.getId() + "' "
                + " and c.slot.posY = " + slot.getPosY() + " "
                + " and c.slot.posX = " + slot.getPosX() + " "
                + " and c.groupNumber = " + groupNumber + " "
                + " and c.slot.slotWeek.id = '" + slot.getSlotWeek().getId() + "' ");

        if (checkList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks at the classrooms in the columns just before and after this slot on the same day and
     * week. Example: posX 3 checks columns 2 and 4. A teacher teaching next to this slot in a room
     * of another zone is a conflict. The before side is checked first, and the after side only if
     * the before side is clear; each side has its own message.
     */
    private boolean adjacentRoomsTeacherConflict(Slot slot, ClassroomSection sec, Room currentRoom, List<Teacher> teachers) {
        boolean isConflict = false;
        int x = slot.getPosX();
        int y = slot.getPosY();
        int before = slot.getPosX() - 1;
        int after = slot.getPosX() + 1;

        List<Classroom> listBefore = db.list("select c from educate.timetabling.entity.Classroom c "
                + "where c.campus.id = '" + campus.getId() + "' "
                + " and c.slot.posY = " + slot.getPosY() + " "
                + " and c.slot.posX = " + before + " "
                + " and c.slot.slotWeek.id = '" + slot.getSlotWeek().getId() + "' ");

        for (Teacher t : teachers) {
            isConflict = getTeacherRoomConflict(currentRoom, listBefore, t);
            if (isConflict) {
                conflictMessage = sec.getName() + ", Room Location constraint occured for "
                        + t.getCode() + "-" + t.getName();
                break;
            }
        }
        if (!isConflict) {
            List<Classroom> listAfter = db.list("select c from educate.timetabling.entity.Classroom c "
                    + "where  c.campus.id = '" + campus.getId() + "' "
                    + " and c.slot.posY = " + slot.getPosY() + " "
                    + " and c.slot.posX = " + after + " "
                    + " and c.slot.slotWeek.id = '" + slot.getSlotWeek().getId() + "' ");
            for (Teacher t : teachers) {
                isConflict = getTeacherRoomConflict(currentRoom, listAfter, t);
                if (isConflict) {
                    conflictMessage = sec.getName() + ", Adjacent Room Conflict for "
                            + t.getCode() + "-" + t.getName();
                    break;
                }
            }
        }

        return isConflict;
    }

    /**
     * Compares the zone of currentRoom with the rooms of the classrooms where the teacher is
     * listed as a co-teacher. No currentRoom, or zone 0 on it, means no location limit. Each match
     * only breaks the inner loop, so a later classroom in the list can overwrite the result for an
     * earlier one. Classrooms without a room are ignored.
     */
    private boolean getTeacherRoomConflict(Room currentRoom, List<Classroom> classrooms, Teacher teacher) {
        boolean isConflict = false;
        if (teacher != null) {
            for (Classroom c : classrooms) {
                List<Teacher> listTeachers = c.getCoTeachers();
                for (Teacher t : listTeachers) {
                    if (t != null && teacher.getId().equals(t.getId())) {
                        Room room = c.getRoom();
                        if (room != null) {
                            if (currentRoom == null || currentRoom.getZoneNumber() == 0) {
                                isConflict = false;
                                break;
                            } else if (room.getId().equals(currentRoom.getId())) {
                                isConflict = false;
                                break;
                            } else if (room.getZoneNumber() == currentRoom.getZoneNumber()) {
                                isConflict = false;
                                break;
                            } else {
                                if (room.getZoneNumber() != currentRoom.getZoneNumber()) {
                                    isConflict = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return isConflict;
    }

    /**
     * A shorter check that only tests room and teacher occupancy, using moved to skip that
     * classroom's own combined instances. It returns true when neither is taken.
     */
    public boolean testConflictUpdate(Classroom moved, Slot slot, Slot prevSlot, Subject subject, ClassroomSection section, Room room, Teacher teacher, List<Teacher> teachers) throws Exception {
        boolean hasconflict = false;

        // hasconflict is still false here, so the room check runs whenever the section is not an
        // exam type and a room is given.
        if (!hasconflict && !section.getClassroomType().getExamType() && room != null) {
            hasconflict = hasRoomConflict(slot, room.getId(), moved);
            if (hasconflict) {
                conflictMessage = "Room conflict occurred for " + subject.getCode() + ", " + section.getName() + " : "
                        + room.getName() + " was already occupied when using slot " + slot.getPosY() + ", " + slot.getPosX();
            }
        }

        if (!hasconflict && teacher != null && !section.getClassroomType().getExamType()) {
            hasconflict = hasTeacherConflict(slot, teacher, moved);
            if (hasconflict) {
                conflictMessage = "Teacher conflict occurred for " + subject.getCode() + ", " + section.getName() + " : "
                        + teacher.getName() + " was already occupied when using slot " + slot.getPosY() + ", " + slot.getPosX();
            }
        }

        if (!hasconflict && !section.getClassroomType().getExamType() && teachers != null && teachers.size() > 0) {
            for (Teacher t : teachers) {
                hasconflict = hasTeacherConflict(slot, t, moved);
                if (hasconflict) {
                    conflictMessage = "Teacher conflict occurred for " + subject.getCode() + ", " + section.getName() + " : "
                            + t.getName() + " was already occupied when using slot " + slot.getPosY() + ", " + slot.getPosX();
                    break;
                }
            }
        }

        return !hasconflict;
    }

    // Classrooms sharing the same non-empty combine id count as the same classroom.
    private boolean classroomInstance(Classroom moved, Classroom classroom) {
        // When moved is null every classroom in the slot counts as different, so all of them take
        // part in the checks.
        if (moved == null || classroom == null) {
            return false;
        }
        if (moved.getCombineId() == null || "".equals(moved.getCombineId())) {
            return false;
        }
        if (classroom.getCombineId() == null || "".equals(classroom.getCombineId())) {
            return false;
        }

        return moved.getCombineId().equals(classroom.getCombineId());
    }

    /**
     * Maps posY 1 to 7 onto Monday to Sunday and asks the matching getBlocked method. Any other
     * posY is never blocked. The decision depends only on the slot position, the campus state and
     * the study mode.
     */
    public boolean hasSlotIsBlocked(Slot slot, Subject subject, ClassroomSection section, Classroom moved, StudyMode studyMode) {
        if (slot.getPosY() == 1) {
            return getBlockedMonday(slot, section, studyMode);
        } else if (slot.getPosY() == 2) {
            return getBlockedTuesday(slot, section, studyMode);
        } else if (slot.getPosY() == 3) {
            return getBlockedWednesday(slot, section, studyMode);
        } else if (slot.getPosY() == 4) {
            return getBlockedThursday(slot, section, studyMode);
        } else if (slot.getPosY() == 5) {
            return getBlockedFriday(slot, section, studyMode);
        } else if (slot.getPosY() == 6) {
            return getBlockedSaturday(slot, section, studyMode);
        } else if (slot.getPosY() == 7) {
            return getBlockedSunday(slot, section, studyMode);
        } else {
            return false;
        }
    }

    /**
     * Each day method loads the SlotTime row for the campus state at the slot's posX. One must
     * exist, and it answers for its own weekday and the study mode.
     */
    private boolean getBlockedMonday(Slot slot, ClassroomSection section, StudyMode studyMode) {
        SlotTime st = (SlotTime) db.get("select st from SlotTime st "
                + "where st.state.id = '" + campus.getState().getId() + "' "
                + "and st.posX = " + slot.getPosX());
        if (st.getBlockedMonday(studyMode)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Same lookup as the Monday method, asking the row for Tuesday.
     */
    private boolean getBlockedTuesday(Slot slot, ClassroomSection section, StudyMode studyMode) {
        SlotTime st = (SlotTime) db.get("select st from SlotTime st "
                + "where st.state.id = '" + campus.getState().getId() + "' "
                + "and st.posX = " + slot.getPosX());
        if (st.getBlockedTuesday(studyMode)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Same lookup, asking for Wednesday.
     */
    private boolean getBlockedWednesday(Slot slot, ClassroomSection section, StudyMode studyMode) {
        SlotTime st = (SlotTime) db.get("select st from SlotTime st "
                + "where st.state.id = '" + campus.getState().getId() + "' "
                + "and st.posX = " + slot.getPosX());
        if (st.getBlockedWednesday(studyMode)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Same lookup, asking for Thursday.
     */
    private boolean getBlockedThursday(Slot slot, ClassroomSection section, StudyMode studyMode) {
        SlotTime st = (SlotTime) db.get("select st from SlotTime st "
                + "where st.state.id = '" + campus.getState().getId() + "' "
                + "and st.posX = " + slot.getPosX());
        if (st.getBlockedThursday(studyMode)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Same lookup, asking for Friday.
     */
    private boolean getBlockedFriday(Slot slot, ClassroomSection section, StudyMode studyMode) {
        SlotTime st = (SlotTime) db.get("select st from SlotTime st "
                + "where  st.state.id = '" + campus.getState().getId() + "' "
                + "and st.posX = " + slot.getPosX());
        if (st.getBlockedFriday(studyMode)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Same lookup, asking for Saturday.
     */
    private boolean getBlockedSaturday(Slot slot, ClassroomSection section, StudyMode studyMode) {
        SlotTime st = (SlotTime) db.get("select st from SlotTime st "
                + "where st.state.id = '" + campus.getState().getId() + "' "
                + "and st.posX = " + slot.getPosX());
        if (st.getBlockedSaturday(studyMode)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Same lookup, asking for Sunday.
     */
    private boolean getBlockedSunday(Slot slot, ClassroomSection section, StudyMode studyMode) {
        SlotTime st = (SlotTime) db.get("select st from SlotTime st "
                + "where st.state.id = '" + campus.getState().getId() + "' "
                + "and st.posX = " + slot.getPosX());
        if (st.getBlockedSunday(studyMode)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The size test uses getClassrooms, while the loop walks getSlotClassrooms. A match on
     * subject, section and group number returns true at once, unless that classroom shares moved's
     * combine id.
     */
    public boolean hasClassroomTypeConflict(Slot slot, Subject subject, ClassroomSection section, Classroom moved, int groupNumber) {

        if (slot.getClassrooms().size() > 0) {
            for (SlotClassroom c : slot.getSlotClassrooms()) {
                if (!classroomInstance(moved, c.getClassroom())) {
                    Classroom classroom = c.getClassroom();
                    if (classroom.getSubject() != null
                            && classroom.getClassroomSection() != null
                            && classroom.getSubject().getId().equals(subject.getId())
                            && classroom.getClassroomSection().getId().equals(section.getId())
                            && classroom.getGroupNumber() == groupNumber) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Loads the room by id. For a plain room, any classroom in the slot using that room id is a
     * conflict. For a combined room, only the ids in its combined-room list are compared, and a
     * hit on any of them is a conflict. Classrooms sharing moved's combine id are skipped.
     */
    public boolean hasRoomConflict(Slot slot, String roomId, Classroom moved) throws Exception {
        if (slot.getClassrooms().size() > 0) {
            Room room = db.find(Room.class, roomId);
            if (!room.getCombined()) {
                for (SlotClassroom c : slot.getSlotClassrooms()) {
                    if (!classroomInstance(moved, c.getClassroom())) {
                        if (c.getClassroom() != null
                                && c.getClassroom().getRoom() != null
                                && c.getClassroom().getRoom().getId().equals(roomId)) {
                            return true;
                        }
                    }
                }
            } else {
                List<Room> combinedRooms = room.getCombinedRooms();
                for (Room r : combinedRooms) {
                    for (SlotClassroom c : slot.getSlotClassrooms()) {
                        if (!classroomInstance(moved, c.getClassroom())) {
                            if (c.getClassroom() != null
                                    && c.getClassroom().getRoom() != null
                                    && c.getClassroom().getRoom().getId().equals(r.getId())) {
                                return true;
                            }
                        }
                    }
                }

            }

        }
        return false;
    }

    /**
     * Loads every cluster that contains the template. The slot conflicts when it holds a classroom
     * whose subject and section match any template of those clusters; that template may be ct
     * itself. A null template means no conflict.
     */
    public boolean hasClusterConflict(Slot slot, ClassroomTemplate ct, Classroom moved) throws Exception {
        List<Classroom> classrooms = slot.getClassrooms();
        if (ct == null) {
            return false;
        }

        List<ClassroomCluster> clusters = db.list("select cc from ClassroomCluster cc Join cc.classrooms ct Where ct.id = '" + ct.getId() + "'");
        for (Classroom classroom : classrooms) {
            if (!classroomInstance(moved, classroom)) {
                for (ClassroomCluster cc : clusters) {
                    for (ClassroomTemplate c : cc.getClassrooms()) {
                        if (classroom.getSubject() != null && c.getSubject() != null
                                && classroom.getClassroomSection() != null
                                && classroom.getSubject().getId().equals(c.getSubject().getId())
                                && classroom.getClassroomSection().getId().equals(c.getSection().getId())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean hasClusterConflict(Slot slot, String subjectId, String classroomSectionId, Classroom moved) throws Exception {
        // Finds the template by subject and section. If the lookup yields null, the overload above
        // reports no conflict.
        ClassroomTemplate ct = (ClassroomTemplate) db.get("select ct from ClassroomTemplate ct where ct.subject.id = '" + subjectId + "' and ct.section.id = '" + classroomSectionId + "'");
        return hasClusterConflict(slot, ct, moved);
    }

    /**
     * The no-argument form always reports no conflict.
     */
    public boolean hasProgramSubjectConflict() throws Exception {
        return false;
    }

    /**
     * Collects the subjects already in the slot. Then, for each program in level order, it loads
     * the subject periods of program structures on a main campus whose session covers today's
     * date, not the slot date. A period listing the new subject conflicts when any of its subjects
     * is already in the slot. Example: if a period lists A and B and B is in the slot, placing A
     * conflicts. The first program and period found stop the search.
     */
    public boolean hasProgramSubjectConflict(Slot slot, Subject subject, ClassroomSection classroomSection, Classroom moved) throws Exception {
        List<Subject> slotSubjects = new ArrayList();
        for (Classroom cr : slot.getClassrooms()) {
            if (cr.getSubject() != null) {
                slotSubjects.add(cr.getSubject());
            }
        }

        List<Program> programs = db.list("select p from Program p order by p.level.levelOrder");
        Hashtable h = new Hashtable();
        h.put("date", new Date());
        List<SubjectPeriod> subjectPeriods = null;
        boolean foundConflict = false;
        Period periodConflict = null;
        Subject subjectConflict = null;
        Program programConflict = null;

        for (Program program : programs) {
            String sql = "select sp from ProgramStructure ps Join ps.subjectPeriod sp "
                    + "where :date between ps.session.startDate and ps.session.endDate "
                    + "and ps.program.id = '" + program.getId() + "' "
                    + "and ps.learningCenter.mainCampus = 1";
            subjectPeriods = db.list(sql, h);
            for (SubjectPeriod sp : subjectPeriods) {
                boolean hasSubject = false;
                for (SubjectReg s : sp.getSubjectRegs()) {
                    // This finds only whether the new subject belongs to this period; the loop
                    // below then looks for a clash within the same period.
                    if (subject.getId().equals(s.getSubject().getId())) {
                        hasSubject = true;
                        break;
                    }
                }
                if (hasSubject) {
                    for (SubjectReg s : sp.getSubjectRegs()) {
                        for (Subject s2 : slotSubjects) {
                            if (s.getSubject().getId().equals(s2.getId())) {
                                foundConflict = true;
                                break;
                            }
                        }
                        if (foundConflict) {
                            subjectConflict = s.getSubject();
                            break;
                        }
                    }
                }

                if (foundConflict) {
                    periodConflict = sp.getPeriod();
                    break;
                }
            }
            if (foundConflict) {
                programConflict = program;
                break;
            }

        }

        // The three values are set together only when foundConflict is true, so none of them is
        // null here.
        if (foundConflict) {
            conflictMessage = "Subject " + subject.getCode() + " is conflicted with subject "
                    + subjectConflict.getCode() + " in " + periodConflict.getCode()
                    + " for program " + programConflict.getName();
        }

        return foundConflict;
    }

    /**
     * Returns true when the teacher is the main teacher or a co-teacher of any classroom in the
     * slot, apart from classrooms sharing moved's combine id. Each hit writes a message naming
     * that classroom's subject and section codes.
     */
    public boolean hasTeacherConflict(Slot slot, Teacher teacher, Classroom moved) throws Exception {
        if (teacher != null) {
            for (Classroom cr : slot.getClassrooms()) {
                if (!classroomInstance(moved, cr)) {
                    Teacher t = cr.getTeacher();
                    if (t != null && teacher.getId().equals(t.getId())) {
                        conflictMessage = "Teacher already assigned to classroom " + (cr.getSubject() != null ? cr.getSubject().getCode() : "")
                                + " (" + (cr.getClassroomSection() != null ? cr.getClassroomSection().getCode() : "") + ")";
                        return true;
                    } else if (cr.getCoTeachers().size() > 0) {
                        for (Teacher ct : cr.getCoTeachers()) {
                            if (ct != null && teacher.getId().equals(ct.getId())) {
                                conflictMessage = "Teacher already assigned to classroom " + (cr.getSubject() != null ? cr.getSubject().getCode() : "")
                                        + " (" + (cr.getClassroomSection() != null ? cr.getClassroomSection().getCode() : "") + ")";
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Students enrolled in the new subject and section who already attend another classroom in the
     * slot count as conflicts. conflictStudents is a field that is made anew on each call, so
     * the count in the message is this call's alone.
     */
    public boolean hasStudentsConflict(Slot slot, Subject subject, ClassroomSection section) throws Exception {
        conflictStudents = new ArrayList();
        if (slot.getClassrooms().size() > 0) {
            // Students enrolled in the new subject and section, selected with the slot's date so
            // only sessions covering that day count.
            List<Student> addedStudents = getStudents(slot.getSlotDate(), subject, section);
            // HashMap equality compares contents, so the same student, subject and section pair is
            // counted only once even if it is added twice.
            Set<Map> currentStudents = new HashSet();
            for (Classroom cr : slot.getClassrooms()) {
                if (cr.getSubject() != null && cr.getClassroomSection() != null) {
                    List<Student> students = getStudents(
                            slot.getSlotDate(),
                            cr.getSubject(),
                            cr.getClassroomSection());
                    if (students.size() > 0) {

                        for (Student s : students) {
                            Map m = new HashMap();
                            m.put("student", s);
                            m.put("subject", cr.getSubject());
                            m.put("section", cr.getClassroomSection());
                            currentStudents.add(m);
                        }
                    }
                }
            }
            for (Map m : currentStudents) {
                Student s = (Student) m.get("student");
                // contains relies on Student equality, so a student counts as clashing if the
                // query for the new subject returned an equal Student.
                if (addedStudents.contains(s)) {
                    conflictStudents.add(m);
                }
            }

            if (conflictStudents.size() > 0) {
                conflictMessage = subject.getCode() + " " + subject.getName() + " (" + section.getName() + ")"
                        + "<br/>Students Classrooms Conflicts...<br/>There are "
                        + conflictStudents.size() + " student(s) conflict in this Slot.";
                // Stores this call's list under the slot id, replacing any earlier list for that
                // slot.
                conflictStudentListMap.put(slot.getId(), conflictStudents);
                studentsConflictType = true;
                return true;
            }

        }
        return false;
    }

    /**
     * Matches students by subject alone, whatever their section. The list here is local, so
     * getConflictStudents and studentsConflictType stay unchanged; only the message and the map
     * keyed by slot id are updated. Every classroom in the slot must have a subject.
     */
    public boolean hasStudentsConflict(Slot slot, Subject subject) throws Exception {
        List<Map> conflictStudents = new ArrayList();
        if (slot.getClassrooms().size() > 0) {
            List<Student> addedStudents = getStudents(slot.getSlotDate(), subject.getId());
            Set<Map> currentStudents = new HashSet();
            for (Classroom cr : slot.getClassrooms()) {
                List<Student> students = getStudents(slot.getSlotDate(), cr.getSubject().getId());
                if (students.size() > 0) {

                    for (Student s : students) {
                        Map m = new HashMap();
                        m.put("student", s);
                        m.put("subject", cr.getSubject());
                        m.put("section", cr.getClassroomSection());
                        currentStudents.add(m);
                    }
                }

            }
            for (Map m : currentStudents) {
                Student s = (Student) m.get("student");
                if (addedStudents.contains(s)) {
                    conflictStudents.add(m);
                }
            }

            if (conflictStudents.size() > 0) {
                conflictMessage = "There are "
                        + conflictStudents.size() + " student(s) conflict in this Slot.";
                conflictStudentListMap.put(slot.getId(), conflictStudents);
                return true;
            }

        }
        return false;
    }

    /**
     * Shorthand that passes the subject and section ids to the query below.
     */
    private List<Student> getStudents(Date date, Subject subject, ClassroomSection section) {
        return getStudents(date, subject.getId(), section.getId());
    }

    /**
     * Returns the students whose enrolment status type is active (inActive = 0) and whose session
     * covers the date, and who take the subject in the given section.
     */
    private List<Student> getStudents(Date date, String subjectId, String sectionId) {
        Hashtable h = new Hashtable();
        h.put("date", date);
        List<Student> students = db.list("select s from StudentSubject ss Join ss.classroomSections sec Join ss.studentStatus st Join ss.studentStatus.student s where "
                + "st.type.inActive = 0 "
                + " and st.session.startDate <= :date and st.session.endDate >= :date "
                + " and ss.subject.id = '" + subjectId + "' and sec.id = '" + sectionId + "' ", h);
        return students;
    }

    /**
     * Same as above but without the section join, so every active student taking the subject is
     * returned.
     */
    private List<Student> getStudents(Date date, String subjectId) {
        Hashtable h = new Hashtable();
        h.put("date", date);
        List<Student> students = db.list("select s from StudentSubject ss Join ss.studentStatus st Join ss.studentStatus.student s where "
                + "st.type.inActive = 0 "
                + " and st.session.startDate <= :date and st.session.endDate >= :date "
                + " and ss.subject.id = '" + subjectId + "'", h);
        return students;
    }

    /**
     * Gives the reason left by the most recent failing check.
     */
    public String getConflictMessage() {
        return conflictMessage;
    }

    /**
     * Prints the number of SlotTime rows.
     */
    public static void main(String args[]) throws Exception {
        DbPersistence db = new DbPersistence();
        long numberOfSlots = (Long) db.get("select count(st) from SlotTime st");
        System.out.println(numberOfSlots);
    }
}
