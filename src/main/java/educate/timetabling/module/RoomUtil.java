/*
 * Picks a free room for a classroom template in a timetable slot, and keeps the links between
 * rooms and classroom types, which are stored on the ClassroomType's rooms collection. Most
 * operations come in pairs: an instance form that uses this object's own DbPersistence and a
 * static form that uses one the caller passes in, so the work runs in the caller's persistence
 * context. Academic and learning activity types are not linked to rooms directly. They reach a
 * room through every classroom type that carries them. findMatchingRoom keeps its last failure
 * text in instance state, which getFailedMessage returns.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.AcademicActivityType;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.ClassroomTemplateGroup;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.StudentSubjectGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RoomUtil {

    /**
     * Used by every instance method; the instance forms of the activity-type add and delete
     * methods also pass it into the static forms.
     */
    private DbPersistence db = new DbPersistence();
    /**
     * Written by each findMatchingRoom call and read through getFailedMessage, so it describes
     * only the most recent call on this object.
     */
    private String failedMessage = "";

    /**
     * Returns the classroom types whose rooms collection contains a room with c's id, or an empty
     * list when the room has none.
     */
    public List getClassroomTypes(Room c) {
        List<ClassroomType> listClassroomTypes = new ArrayList<ClassroomType>();

        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + c.getId() + "'";

        listClassroomTypes = db.list(qry);

        return listClassroomTypes;
    }

    /**
     * Same query as the instance form, but it runs on the caller's DbPersistence.
     */
    public static List getClassroomTypes(DbPersistence db, Room c) {
        List<ClassroomType> listClassroomTypes = new ArrayList<ClassroomType>();

        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + c.getId() + "'";

        listClassroomTypes = db.list(qry);

        return listClassroomTypes;
    }

    /**
     * True when at least one row matches both the room id and the type id, meaning the type's
     * rooms include this room.
     */
    public boolean hasClassroomType(ClassroomType ct, Room c) {
        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + c.getId() + "' and ct.id = '" + ct.getId() + "'";

        List<ClassroomType> listClassroomTypes = db.list(qry);
        if (listClassroomTypes.size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasClassroomType(DbPersistence db, ClassroomType ct, Room c) {
        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + c.getId() + "' and ct.id = '" + ct.getId() + "'";

        List<ClassroomType> listClassroomTypes = db.list(qry);
        if (listClassroomTypes.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Both ids are first resolved to entities, so a null id or an id with no row returns false
     * before any join query runs.
     */
    public boolean hasClassroomType(String classroomTypeId, String roomId) {
        Room room = roomId != null ? db.find(Room.class, roomId) : null;
        ClassroomType type = classroomTypeId != null ? db.find(ClassroomType.class, classroomTypeId) : null;
        if (room == null || type == null) {
            return false;
        }
        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + room.getId() + "' and ct.id = '" + type.getId() + "'";

        List<ClassroomType> listClassroomTypes = db.list(qry);
        if (listClassroomTypes.size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasClassroomType(DbPersistence db, String classroomTypeId, String roomId) {
        Room room = roomId != null ? db.find(Room.class, roomId) : null;
        ClassroomType type = classroomTypeId != null ? db.find(ClassroomType.class, classroomTypeId) : null;
        if (room == null || type == null) {
            return false;
        }
        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + room.getId() + "' and ct.id = '" + type.getId() + "'";

        List<ClassroomType> listClassroomTypes = db.list(qry);
        if (listClassroomTypes.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when any classroom type linked to the room has this academic activity type; it follows
     * the activityType path, not a direct room link.
     */
    public boolean hasAcademicActivityType(String academicActivityTypeId, String roomId) {
        Room room = roomId != null ? db.find(Room.class, roomId) : null;
        AcademicActivityType aat = academicActivityTypeId != null ? db.find(AcademicActivityType.class, academicActivityTypeId) : null;
        if (room == null || aat == null) {
            return false;
        }
        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + room.getId() + "' and ct.activityType.id = '" + aat.getId() + "'";

        List<ClassroomType> listClassroomTypes = db.list(qry);
        if (listClassroomTypes.size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasAcademicActivityType(DbPersistence db, String academicActivityTypeId, String roomId) {
        Room room = roomId != null ? db.find(Room.class, roomId) : null;
        AcademicActivityType aat = academicActivityTypeId != null ? db.find(AcademicActivityType.class, academicActivityTypeId) : null;
        if (room == null || aat == null) {
            return false;
        }
        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + room.getId() + "' and ct.activityType.id = '" + aat.getId() + "'";

        List<ClassroomType> listClassroomTypes = db.list(qry);
        if (listClassroomTypes.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same check as hasAcademicActivityType, but it matches on the learningActivityType path of
     * the classroom types.
     */
    public boolean hasLearningActivityType(String learningActivityTypeId, String roomId) {
        Room room = roomId != null ? db.find(Room.class, roomId) : null;
        LearningActivityType lat = learningActivityTypeId != null ? db.find(LearningActivityType.class, learningActivityTypeId) : null;
        if (room == null || lat == null) {
            return false;
        }
        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + room.getId() + "' and ct.learningActivityType.id = '" + lat.getId() + "'";

        List<ClassroomType> listClassroomTypes = db.list(qry);
        if (listClassroomTypes.size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasLearningActivityType(DbPersistence db, String learningActivityTypeId, String roomId) {
        Room room = roomId != null ? db.find(Room.class, roomId) : null;
        LearningActivityType lat = learningActivityTypeId != null ? db.find(LearningActivityType.class, learningActivityTypeId) : null;
        if (room == null || lat == null) {
            return false;
        }
        String qry = "select ct from ClassroomType ct Join ct.rooms r where r.id = '" + room.getId() + "' and ct.learningActivityType.id = '" + lat.getId() + "'";

        List<ClassroomType> listClassroomTypes = db.list(qry);
        if (listClassroomTypes.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The contains check keeps the link idempotent: calling twice neither adds a second copy of
     * the room nor opens a transaction for nothing.
     */
    public void addClassroomType(ClassroomType ct, Room c) {
        if (!ct.getRooms().contains(c)) {
            db.begin();
            ct.getRooms().add(c);
            db.commit();
        }
    }

    public static void addClassroomType(DbPersistence db, ClassroomType ct, Room c) {
        if (!ct.getRooms().contains(c)) {
            db.begin();
            ct.getRooms().add(c);
            db.commit();
        }
    }

    /**
     * Removes the link only when it exists; otherwise nothing is changed and no transaction is
     * opened.
     */
    public void deleteClassroomType(ClassroomType ct, Room c) {
        if (ct.getRooms().contains(c)) {
            db.begin();
            ct.getRooms().remove(c);
            db.commit();
        }
    }

    public static void deleteClassroomType(DbPersistence db, ClassroomType ct, Room c) {
        if (ct.getRooms().contains(c)) {
            db.begin();
            ct.getRooms().remove(c);
            db.commit();
        }
    }

    /**
     * Links the room to every classroom type whose activityType is aat; if none carry it, nothing
     * happens.
     */
    public void addAcademicActivityType(AcademicActivityType aat, Room c) {
        String qry = "select ct from ClassroomType ct where ct.activityType.id = '" + aat.getId() + "'";
        List<ClassroomType> listClassroomTypes = db.list(qry);
        for (ClassroomType ct : listClassroomTypes) {
            // Each classroom type is committed in its own transaction, so a failure partway
            // through leaves the earlier links in place.
            addClassroomType(db, ct, c);
        }
    }

    public void deleteAcademicActivityType(AcademicActivityType aat, Room c) {
        String qry = "select ct from ClassroomType ct where ct.activityType.id = '" + aat.getId() + "'";
        List<ClassroomType> listClassroomTypes = db.list(qry);
        for (ClassroomType ct : listClassroomTypes) {
            deleteClassroomType(db, ct, c);
        }
    }

    public void addLearningActivityType(LearningActivityType lat, Room c) {
        String qry = "select ct from ClassroomType ct where ct.learningActivityType.id = '" + lat.getId() + "'";
        List<ClassroomType> listClassroomTypes = db.list(qry);
        for (ClassroomType ct : listClassroomTypes) {
            addClassroomType(db, ct, c);
        }
    }

    public void deleteLearningActivityType(LearningActivityType lat, Room c) {
        String qry = "select ct from ClassroomType ct where ct.learningActivityType.id = '" + lat.getId() + "'";
        List<ClassroomType> listClassroomTypes = db.list(qry);
        for (ClassroomType ct : listClassroomTypes) {
            deleteClassroomType(db, ct, c);
        }
    }

    public static void addLearningActivityType(DbPersistence db, LearningActivityType lat, Room c) {
        String qry = "select ct from ClassroomType ct where ct.learningActivityType.id = '" + lat.getId() + "'";
        List<ClassroomType> listClassroomTypes = db.list(qry);
        for (ClassroomType ct : listClassroomTypes) {
            addClassroomType(db, ct, c);
        }
    }

    public static void deleteLearningActivityType(DbPersistence db, LearningActivityType lat, Room c) {
        String qry = "select ct from ClassroomType ct where ct.learningActivityType.id = '" + lat.getId() + "'";
        List<ClassroomType> listClassroomTypes = db.list(qry);
        for (ClassroomType ct : listClassroomTypes) {
            deleteClassroomType(db, ct, c);
        }
    }

    public static void addAcademicActivityType(DbPersistence db, AcademicActivityType aat, Room c) {
        String qry = "select ct from ClassroomType ct where ct.activityType.id = '" + aat.getId() + "'";
        List<ClassroomType> listClassroomTypes = db.list(qry);
        for (ClassroomType ct : listClassroomTypes) {
            addClassroomType(db, ct, c);
        }
    }

    public static void deleteAcademicActivityType(DbPersistence db, AcademicActivityType aat, Room c) {
        String qry = "select ct from ClassroomType ct where ct.activityType.id = '" + aat.getId() + "'";
        List<ClassroomType> listClassroomTypes = db.list(qry);
        for (ClassroomType ct : listClassroomTypes) {
            deleteClassroomType(db, ct, c);
        }
    }

    /**
     * Loads every classroom type without any filter and detaches r from each one that holds it,
     * with one transaction per affected type.
     */
    public static void clearLearningActivityType(DbPersistence db, Room r) {
        String qry = "select t from ClassroomType t";
        List<ClassroomType> listClassroomTypes = db.list(qry);

        for (ClassroomType ct : listClassroomTypes) {
            if (ct.getRooms().contains(r)) {
                db.begin();
                ct.getRooms().remove(r);
                db.commit();
            }
        }
    }

    /**
     * Chooses the room source first, then removes rooms that already have a Classroom in this slot
     * and picks one of the rest at random. It returns null and sets failedMessage when no room is
     * left.
     */
    public Room findMatchingRoom(ClassroomTemplate ctp, Slot slot) {
        Room matchingRoom = null;
        slot.getCampus();
        List<Room> listRooms = new ArrayList<Room>();

        // When no student group's programme belongs to the subject's department, rooms come from
        // the groups' own departments, and no capacity filter is applied on that path.
        boolean servicingSubject = this.isDepartmentUnmatched(ctp);
        if (servicingSubject) {
            System.out.println("Servicing Subject is TRUE");
            listRooms = this.findRoomsByStudentGroups(ctp);

        } else {
            System.out.println("Servicing Subject is FALSE");
            // use classroom template group rooms
            ClassroomTemplateGroup ctpg = ctp.getGroup();
            if (ctpg != null) {
                List<Room> rooms = ctpg.getRooms();
                for (Room r : rooms) {
                    listRooms.add(r);
                }
            }
            // The fallback runs only when the template has no group or the group lists no rooms;
            // the group's own rooms are not checked for size.
            if (listRooms.size() == 0) {
                //use classroomType rooms
                List<Room> rooms = ctp.getSection().getClassroomType().getRooms();
                for (Room r : rooms) {
                    // Exam-type classroom types compare the template size with exam capacity, and
                    // others with normal capacity. For example, a size of 40 keeps a room of
                    // capacity 40 but drops one of 39.
                    if (ctp.getSection().getClassroomType().getExamType()) {
                        if (ctp.getSize() <= r.getExamCapacity()) {
                            listRooms.add(r);
                        }
                    } else {
                        if (ctp.getSize() <= r.getCapacity()) {
                            System.out.println("Added..");
                            listRooms.add(r);
                        }
                    }
                }
            }
        }
        // drop rooms already used in this slot
        String qUsedRoom = "select r from educate.timetabling.entity.Classroom c Join c.room r where c.slot.id = '" + slot.getId() + "'";
        // Rooms held by any Classroom whose slot has this slot's id count as occupied.
        List<Room> listUsedRooms = db.list(qUsedRoom);
        for (Room room : listUsedRooms) {
            // Matching is by id rather than object identity, and every copy of a duplicated room
            // is removed.
            listRooms.removeIf(r -> r.getId().equals(room.getId()));
        }
        // Cleared before the outcome is known, so a success leaves an empty message.
        failedMessage = "";
        if (listRooms.size() > 0) {

            if (listRooms.size() > 1) {
                // Draws up to 5 distinct numbers in 1..size but uses only the first, which is
                // 1-based, so the code subtracts 1 to get the index. For example, with 3 rooms and
                // a draw of 3, it takes index 2.
                int[] rooms = getRandomNumbers(listRooms.size(), 5);
                int random = rooms[0];
                matchingRoom = listRooms.get(random - 1);

            } else if (listRooms.size() == 1) {
                matchingRoom = listRooms.get(0);
            } else {
                failedMessage = "All rooms has been occupied in this slot!";
            }
        } else {
            failedMessage = "Can't select a room that fit with the classroom size!";
        }

        return matchingRoom;
    }

    /**
     * True when no student group's program department equals the subject's department, including
     * when there are no groups or the template has no group.
     */
    private static boolean isDepartmentUnmatched(ClassroomTemplate ctp) {
        boolean isUnmatchedDepartment = true;
        Subject sub = ctp.getSubject();

        ClassroomTemplateGroup ctpg = ctp.getGroup();
        List<StudentSubjectGroup> sgs = ctpg != null ? ctpg.getStudentSubjectGroups() : new ArrayList<StudentSubjectGroup>();
        for (StudentSubjectGroup ssg : sgs) {
            // A group with no programme, as the faculty group screen makes one, matches no department.
            Program pro = ssg.getFacultyGroup().getProgram();
            // The first group whose programme department id equals the subject's department id
            // settles the answer as false.
            if (pro != null && sub.getDepartment().getId().equals(pro.getDepartment().getId())) {
                isUnmatchedDepartment = false;
                break;
            }
        }
        return isUnmatchedDepartment;
    }

    /**
     * Gathers the rooms whose department's aimDepartment id equals the programme department of
     * each student group. It returns an empty list when the template has no group. Groups with the
     * same department add that department's rooms again, so a room can appear more than once and
     * then has a higher chance of being picked.
     */
    private List findRoomsByStudentGroups(ClassroomTemplate ctp) {
        List<Room> rooms = new ArrayList<Room>();
        ClassroomTemplateGroup ctpg = ctp.getGroup();
        if (ctpg != null) {
            List<StudentSubjectGroup> sgs = ctpg.getStudentSubjectGroups();
            System.out.println("List of student groups " + sgs.size());
            for (StudentSubjectGroup ssg : sgs) {
                Program pro = ssg.getFacultyGroup().getProgram();
                // Groups without a programme, or whose programme has no department, add no rooms.
                if (pro != null) {
                    AIMDepartment ad = pro.getDepartment();
                    System.out.println("dept " + (ad != null ? ad.getName() : null));
                    if (ad != null) {
                        String q = "select r from educate.timetabling.entity.Room r where r.department.aimDepartment.id = '" + ad.getId() + "'";
                        rooms.addAll(db.list(q));
                    }
                } else {
                    System.out.println("program is null");
                }
            }
            System.out.println("List of rooms under Student Groups " + rooms.size());
            for (Room r : rooms) {
                System.out.println(r.getCode() + " - " + r.getName());
            }
            return rooms;
        } else {
            return rooms;
        }
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    /**
     * Returns min(maxNum, maxNumbers) distinct values from 1 to maxNum in random order. For
     * example, maxNum 3 and maxNumbers 5 are clamped to 3 and give a permutation of 1, 2, 3. When
     * maxNum is 0, the result is an empty array and nothing is drawn.
     */
    public static int[] getRandomNumbers(int maxNum, int maxNumbers) {
        if (maxNumbers > maxNum) {
            maxNumbers = maxNum;
        }
        int[] numbers = new int[maxNumbers];
        int i;
        Random randomGenerator = new Random();
        for (i = 0; i < maxNumbers; i++) {
            // The 0 start always matches numbers[i], which is still 0 by default, so at least one
            // draw happens. Drawn values are never 0, so slot i cannot cause a false match.
            int newRandomNumber = 0;
            while (containsNumbers(newRandomNumber, numbers, i)) {
                newRandomNumber = randomGenerator.nextInt(maxNum) + 1;
            }
            numbers[i] = newRandomNumber;
        }
        return numbers;
    }

    /**
     * Checks the slots from lastIndex down to 0, both ends included, so the unfilled slot at
     * lastIndex is part of the check.
     */
    private static boolean containsNumbers(int newRandomNumber, int[] numbers, int lastIndex) {
        boolean contains = false;
        for (int i = lastIndex; i >= 0; i--) {
            if (newRandomNumber == numbers[i]) {
                contains = true;
                break;
            }
        }
        return contains;
    }
}
