/*
 * Lists, creates and edits teacher groups. The add and edit commands share the form template
 * teacherGroup.vm, and the difference is whether a teacherGroup object is in the context. save
 * uses an empty teacherGroupId to mean a new group. It copies the code, the name, two
 * teaching-hour limits and a start and end time for each weekday from the request. Only a new
 * group is passed to persist; changes to an existing one are written by the commit. Each save ends
 * by re-rendering the list ordered by code.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.TeacherGroup;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupTeacherGroupModule extends LebahModule {

    private DbPersistence persistence = new DbPersistence();
    private String basePath = "apps/timetabling2/setupTeacherGroup";

    public String start() {

        List teacherGroups = persistence.list("select g from TeacherGroup g order by g.code");
        context.put("teacherGroups", teacherGroups);

        return basePath + "/start.vm";
    }

    @Command("listTeacherGroups")
    public String listTeacherGroups() {
        List teacherGroups = persistence.list("select g from TeacherGroup g order by g.code");
        context.put("teacherGroups", teacherGroups);

        return basePath + "/listTeacherGroups.vm";
    }

    @Command("add")
    public String add() {
        // Clears any teacherGroup value from the context so the shared form renders empty instead
        // of showing an existing group.
        context.remove("teacherGroup");
        return basePath + "/teacherGroup.vm";
    }

    @Command("edit")
    public String edit() {
        String teacherGroupId = getParam("teacherGroupId");
        TeacherGroup teacherGroup = persistence.find(TeacherGroup.class, teacherGroupId);
        context.put("teacherGroup", teacherGroup);
        return basePath + "/teacherGroup.vm";
    }

    @Command("save")
    public String save() {

        boolean isNew = false;
        TeacherGroup teacherGroup = null;
        String teacherGroupId = getParam("teacherGroupId");
        // An empty id means the form was opened through add. Any other id loads the existing group
        // to be overwritten.
        if (!"".equals(teacherGroupId)) {
            teacherGroup = persistence.find(TeacherGroup.class, teacherGroupId);
        }
        else {
            teacherGroup = new TeacherGroup();
            isNew = true;
        }

        teacherGroup.setCode(getParam("code"));
        teacherGroup.setName(getParam("name"));

        // Both limits default to 0 when the field is blank or not a number, for example "abc" is
        // stored as 0.
        int limitTeachingHours = 0;

        try {
            limitTeachingHours = Integer.parseInt(getParam("limitTeachingHours"));
        }
        catch (Exception e) {
        }
        teacherGroup.setLimitTeachingHours(limitTeachingHours);

        int limitTeachingHoursWeek = 0;

        try {
            limitTeachingHoursWeek = Integer.parseInt(getParam("limitTeachingHoursWeek"));
        }
        catch (Exception e) {
        }
        teacherGroup.setLimitTeachingHoursWeek(limitTeachingHoursWeek);




        // The day times are stored as the raw strings sent in the request; they are not parsed or
        // checked here.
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


        teacherGroup.setMondayStartTime(mondayStartTime);
        teacherGroup.setMondayEndTime(mondayEndTime);
        teacherGroup.setTuesdayStartTime(tuesdayStartTime);
        teacherGroup.setTuesdayEndTime(tuesdayEndTime);
        teacherGroup.setWednesdayStartTime(wednesdayStartTime);
        teacherGroup.setWednesdayEndTime(wednesdayEndTime);
        teacherGroup.setThursdayStartTime(thursdayStartTime);
        teacherGroup.setThursdayEndTime(thursdayEndTime);
        teacherGroup.setFridayStartTime(fridayStartTime);
        teacherGroup.setFridayEndTime(fridayEndTime);
        teacherGroup.setSaturdayStartTime(saturdayStartTime);
        teacherGroup.setSaturdayEndTime(saturdayEndTime);
        teacherGroup.setSundayStartTime(sundayStartTime);
        teacherGroup.setSundayEndTime(sundayEndTime);


        persistence.begin();
        // An existing group was loaded through persistence, so changes made to it are written at
        // commit without another persist call.
        if (isNew) {
            persistence.persist(teacherGroup);
        }
        persistence.commit();

        return listTeacherGroups();
    }

}
