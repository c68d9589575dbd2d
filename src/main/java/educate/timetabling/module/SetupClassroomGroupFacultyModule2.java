/*
 * Portal module for listing, creating, editing and deleting faculty classroom groups of one
 * department and program on the user's campus. preProcess resolves the campus and its state
 * through UserUtil and keeps them in fields that the group queries filter on. It also publishes
 * study modes and departments. Each command method reads request parameters, updates or queries
 * ClassroomGroupFaculty records through the shared persistence object, and returns a Velocity
 * template path. createGroups names new groups by adding letter suffixes to a prefix.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.StudyMode;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassroomGroupFaculty;
import educate.timetabling.entity.State;

import java.util.Hashtable;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupClassroomGroupFacultyModule2 extends LebahModule {

    private DbPersistence persistence = new DbPersistence();
    private String templatePath = "apps/setupClassroomGroupFaculty2";
    private Campus campus;
    private State state;

    public SetupClassroomGroupFacultyModule2() {
    }

    public void preProcess() {
        System.out.println(command);
        // campus is set only here, and getGroups, createGroups and deleteGroup use it in their
        // queries.
        campus = UserUtil.getCampus(request, persistence);
        state = campus.getState();
        context.put("campus", campus);
        context.put("state", state);
        // Dropping any earlier message leaves the key to whatever the current command puts there.
        context.remove("message");

        List studyModes = persistence.list("select m from StudyMode m order by m.code");
        context.put("studyModes", studyModes);

        List departments = persistence.list("select d from AIMDepartment d order by d.name");
        context.put("departments", departments);
    }

    public String start() {
        return templatePath + "/start.vm";
    }

    @Command("listPrograms")
    public String listPrograms() {
        String departmentId = getParam("departmentId");
        AIMDepartment department = persistence.find(AIMDepartment.class, departmentId);
        context.put("department", department);
        // Lists the chosen department's programs sorted by name, for the user to pick one.
        List programs = persistence.list("select p from Program p where p.department.id = '" + department.getId() + "'order by p.name");
        context.put("programs", programs);

        return templatePath + "/listPrograms.vm";
    }

    @Command("getGroups")
    public String getGroups() {
        System.out.println("... list groups");
        String departmentId = getParam("departmentId");
        AIMDepartment department = persistence.find(AIMDepartment.class, departmentId);
        context.put("department", department);
        System.out.println("dept = " + department.getName());

        String programId = getParam("programId");
        Program program = persistence.find(Program.class, programId);
        context.put("program", program);

        // Groups are narrowed to the department, the user's campus and the program, sorted by
        // name.
        String q = "select g from ClassroomGroupFaculty g where g.department.id = '" + department.getId() + "' and g.campus.id = '" + campus.getId() + "' and g.program.id = '" + program.getId() + "' order by g.name";
        System.out.println(q);
        List groups = persistence.list(q);
        context.put("groups", groups);
        System.out.println("displaying list of groups");
        // getGroups, createGroups and deleteGroup all render this template with the current group
        // list.
        return templatePath + "/getDepartment.vm";
    }

    /**
     * Twelve suffixes cap how many groups one prefix can hold; when fewer are free than groups
     * asked, createGroups makes none.
     */
    private static String[] groupSuffixes = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L"};

    /**
     * The number of groups is the student total divided by the group size, rounded up. With 95
     * students and 30 per group that gives 95 / 30 = 3, remainder 5, so 4 groups sized 30, 30, 30
     * and 5. Each group is saved with the chosen study mode, department, campus, program and the
     * first-timer and repeater flags.
     */
    @Command("createGroups")
    public String createGroups() {
        String departmentId = getParam("departmentId");
        AIMDepartment department = persistence.find(AIMDepartment.class, departmentId);
        context.put("department", department);

        String programId = getParam("programId");
        Program program = persistence.find(Program.class, programId);
        context.put("program", program);

        boolean firstTimer = true;
        boolean repeater = false;

        try {
            // A value that parses to 1 sets the flag; any other number clears it; a missing or
            // unparsable value keeps the default of true for firstTimer and false for repeater.
            firstTimer = Integer.parseInt(getParam("firstTimer")) == 1;
        } catch (Exception e) {
        }

        try {
            repeater = Integer.parseInt(getParam("repeater")) == 1;
        } catch (Exception e) {
        }

        String studyModeId = getParam("studyModeId");
        StudyMode mode = persistence.find(StudyMode.class, studyModeId);
        String groupNamePrefix = getParam("groupNamePrefix");
        // Both counts must parse as integers, and numberPerGroup must be non-zero for the
        // division.
        int totalStudents = Integer.parseInt(getParam("totalStudents"));
        int maxGroupSize = Integer.parseInt(getParam("numberPerGroup"));
        int totalGroups = totalStudents / maxGroupSize;

        if ((totalStudents % maxGroupSize) > 0) {
            totalGroups++;
        }

        // The first size is capped by the total, so 20 students at 30 per group make one group of
        // 20.
        int groupSize = Math.min(maxGroupSize, totalStudents);
        int students = totalStudents;
        int count = 0;
        String groupName;

        Hashtable params = new Hashtable();
        params.put("departmentId", department.getId());
        params.put("campusId", campus.getId());
        params.put("programId", program.getId());
        // Collects every code already used in this department, campus and program, to count the
        // free suffixes before anything is created.
        List takenCodes = persistence.list("select g.code from ClassroomGroupFaculty g where g.department.id = :departmentId and g.campus.id = :campusId and g.program.id = :programId", params);
        int freeNames = 0;
        for (String suffix : groupSuffixes) {
            // With prefix "CS2340" and "CS2340A" taken, 11 of the 12 names are free.
            if (!takenCodes.contains(groupNamePrefix + suffix)) {
                freeNames++;
            }
        }
        // Creation is all or nothing: when the free names cannot cover every group, totalGroups
        // drops to 0 and only the message and the current list are shown.
        if (freeNames < totalGroups) {
            context.put("message", "Only " + freeNames + " group names are free for this prefix: no group was made.");
            totalGroups = 0;
        }

        for (int i = 0; i < totalGroups; i++) {
            // count walks the suffix array in order, and the loop below moves it past taken names.
            // The free-name check above keeps count inside the array while the taken codes stay
            // unchanged.
            groupName = groupNamePrefix + groupSuffixes[count];

            // skip suffixes already taken; quotes in the name are doubled for the query literal
            while (persistence.list("select g from ClassroomGroupFaculty g where g.department.id = '" + department.getId() + "' and g.campus.id = '" + campus.getId() + "' and g.code = '" + groupName.replace("'", "''") + "' and g.program.id = '" + program.getId() + "'").size() != 0) {
                count++;
                groupName = groupNamePrefix + groupSuffixes[count];
            }

            ClassroomGroupFaculty group = new ClassroomGroupFaculty();
            group.setCode(groupName);
            group.setName(groupName);
            group.setStudyMode(mode);
            group.setDepartment(department);
            group.setCampus(campus);
            group.setSize(groupSize);
            group.setFirstTimer(firstTimer);
            group.setRepeater(repeater);
            group.setProgram(program);
            // Each group is committed in its own transaction, so groups saved before a later
            // failure remain.
            persistence.begin();
            persistence.persist(group);
            persistence.commit();

            // Once fewer students remain than the current size, the next group takes the
            // remainder; in the 95-student example, 5 are left after the third group.
            students = students - groupSize;

            if (students < groupSize) {
                groupSize = students;
            }

            // Moves past the suffix just used so the next group starts from the following letter.
            count++;
        }

        List groups = persistence.list("select g from ClassroomGroupFaculty g where g.department.id = '" + department.getId() + "' and g.campus.id = '" + campus.getId() + "' and g.program.id = '" + program.getId() + "' order by g.name");
        context.put("groups", groups);

        return templatePath + "/getDepartment.vm";
    }

    /**
     * Removes the group only when no ClassroomTemplateGroup lists it among its facultyGroups;
     * otherwise the group is kept and the list is shown unchanged.
     */
    @Command("deleteGroup")
    public String deleteGroup() {
        String departmentId = getParam("departmentId");
        AIMDepartment department = persistence.find(AIMDepartment.class, departmentId);
        context.put("department", department);

        String groupId = getParam("groupId");
        ClassroomGroupFaculty group = persistence.find(ClassroomGroupFaculty.class, groupId);

        List templates = persistence.list("select t from ClassroomTemplateGroup t Join t.facultyGroups g where g.id = '" + group.getId() + "'");
        if (templates.size() == 0) {
            persistence.begin();
            persistence.remove(group);
            persistence.commit();
        }

        // The program id comes from the group object, which is still in memory after the removal.
        List groups = persistence.list("select g from ClassroomGroupFaculty g where g.department.id = '" + department.getId() + "' and g.campus.id = '" + campus.getId() + "' and g.program.id = '" + group.getProgram().getId() + "' order by g.name");
        context.put("groups", groups);

        return templatePath + "/getDepartment.vm";
    }

    /**
     * Fields are read under names suffixed with "_" and the group id, so one form can hold the
     * inputs of several groups. A size that does not parse becomes 0. The setters run on the found
     * group between begin and commit, with no persist call.
     */
    @Command("updateGroup")
    public String updateGroup() {
        String programId = getParam("programId");
        Program program = persistence.find(Program.class, programId);
        context.put("program", program);

        String groupId = getParam("groupId");
        ClassroomGroupFaculty group = persistence.find(ClassroomGroupFaculty.class, groupId);

        String code = getParam("code_" + groupId);
        String name = getParam("name_" + groupId);
        String studentSize = getParam("size_" + groupId);

        String studyModeId = getParam("studyModeId_" + groupId);
        StudyMode mode = persistence.find(StudyMode.class, studyModeId);

        boolean firstTimer = true;
        boolean repeater = false;
        try {
            firstTimer = Integer.parseInt(getParam("firstTimer_" + groupId)) == 1;
        } catch (Exception e) {
        }
        try {
            repeater = Integer.parseInt(getParam("repeater_" + groupId)) == 1;
        } catch (Exception e) {
        }

        int size = 0;
        try {
            size = Integer.parseInt(studentSize);
        } catch (Exception e) {
        }

        persistence.begin();
        group.setCode(code);
        group.setName(name);
        group.setStudyMode(mode);
        group.setFirstTimer(firstTimer);
        group.setRepeater(repeater);
        group.setProgram(program);
        group.setSize(size);
        persistence.commit();

        // The view is empty because this command only saves the group.
        return templatePath + "/empty.vm";
    }

    /**
     * Prints the first six names for the prefix "CS2340", from "CS2340A" to "CS2340F".
     */
    public static void main(String[] arg) {
        String prefix = "CS2340";
        for (int i = 0; i < 6; i++) {
            String s = prefix + groupSuffixes[i];
            System.out.println(s);
        }
    }
}
