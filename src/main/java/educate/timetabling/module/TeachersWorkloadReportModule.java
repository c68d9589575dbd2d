/*
 * Builds a teacher workload report for one campus over a date range. It works as a portal module
 * whose commands fill a shared template context and return a Velocity template path. preProcess
 * stores the login's campus, departments and chosen delivery period; the commands that filter by
 * campus depend on the campus field it sets. For each teacher, getReport calls getAttendanceData,
 * which first makes sure attendance records exist for that teacher's classes in the range, then
 * turns them into display rows, per-activity-type minutes and a weighted total. The summaries are
 * stored in a shared singleton under a fresh unique id, while the other commands supply form data:
 * period dates, week ranges, activity sessions and teacher search.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.ActivitySession;
import educate.timetabling.entity.ActivitySessionDate;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.DeliveryPeriod;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.TeacherAttendance;
import educate.timetabling.entity.TimetableUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lebah.db.UniqueID;
import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;
import lebah.util.Util;

/**
 * Fields hold per-request state that preProcess sets and the command methods then read, so a
 * command that needs campus only works after preProcess has filled it.
 */
public class TeachersWorkloadReportModule extends LebahModule{
    
     /**
      * Directory prefix for every template path the commands return.
      */
     String path = "apps/timetabling/teacher_workloads";
    DbPersistence db = new DbPersistence();
    boolean teacherView = false;
    Teacher userTeacher;
    Campus campus;
    String userId = "";
    /**
     * Replaced on each preProcess call, so it never carries departments from an earlier login.
     */
    List<AIMDepartment> userDepartments = new ArrayList();
    
    public void preProcess()
    {
        System.out.println(command);
        
        // The login id comes from the portal session attribute and is used to look up the matching
        // TimetableUser.
        userId = (String)request.getSession().getAttribute("_portal_login");
        
        context.put("userId", userId);
        
        // The campus set here is later used by getReport, getActivitySessions and getWeekNumber to
        // limit their queries.
        campus = UserUtil.getCampus(request, db);
        
        context.put("campus", campus);
        
        context.put("teacherView", teacherView);
        
        context.put("dateFormat", new SimpleDateFormat("dd-MM-yyyy"));
        
        context.put("timeFormat", new SimpleDateFormat("hh:mm a"));

        context.put("util", new Util());
        
        userId =  (String) request.getSession().getAttribute("_portal_login");
        
        // Reset before the lookup so that a login with no TimetableUser row ends up with an empty
        // department list.
        userDepartments = new ArrayList();
        Hashtable u = new Hashtable();
        u.put("userId", String.valueOf(userId));
        List ttUsers = db.list("select u from TimetableUser u where u.userId = :userId", u);
        // Only the first matching TimetableUser is used; with no match the department list stays
        // empty.
        TimetableUser ttUser = ttUsers.isEmpty() ? null : (TimetableUser) ttUsers.get(0);
        if (ttUser != null)
        {
            userDepartments = ttUser.getAimDepartments();
        }
        context.put("userDepartments", userDepartments);
        
        // Defaults to an empty string and is only replaced when a delivery period with a long
        // description is found.
        context.put("semesterName", "");
        String deliveryPeriodId = getParam("deliveryPeriodId");
        if (!"".equals(deliveryPeriodId))
        {
            DeliveryPeriod deliveryPeriod = db.find(DeliveryPeriod.class, deliveryPeriodId);
            context.put("deliveryPeriod", deliveryPeriod);

            if (deliveryPeriod != null)
            {
                if (deliveryPeriod.getDELIVERYPERIODDESCLONG() != null)
                {
                    // Removes all spaces and hyphens, so for example "Semester 1 - A" becomes
                    // "Semester1A".
                    String semesterName = deliveryPeriod.getDELIVERYPERIODDESCLONG().replaceAll(" ", "").replaceAll("-", "");

                    context.put("semesterName", semesterName);
                }

            }
        
        }
        
    }
    
    public String start()
    {
         
        // Periods are listed newest first by start date for the start page.
        List<DeliveryPeriod>deliveryPeriods = db.list("select d from DeliveryPeriod d order by d.DELIVERYPERIODSTARTDATE desc");

        context.put("deliveryPeriods", deliveryPeriods);
        
        return path + "/start.vm";
    }
    
    /**
     * Returns the chosen delivery period's start and end dates as dd-MM-yyyy strings for the
     * getDeliveryPeriod template.
     */
    @Command("getDeliveryPeriod")
    public String getDeliveryPeriod()
            throws Exception {
        
        String deliveryPeriodId = getParam("deliveryPeriodId");
        DeliveryPeriod deliveryPeriod= db.find(DeliveryPeriod.class, deliveryPeriodId);
        
        Date startDate= deliveryPeriod.getDELIVERYPERIODSTARTDATE();
        Date endDate = deliveryPeriod.getDELIVERYPERIODENDDATE();
        
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        
        context.put("startDate", df.format(startDate));
        context.put("endDate", df.format(endDate));
        
        return path + "/getDeliveryPeriod.vm";
    }
    
     
     
     @Command("getReport")
    public String getReport() throws Exception
     {
         
        String sessionId = getParam("sessionId");
        Session session = db.find(Session.class, sessionId);
        context.put("session", session);
        
        String week = getParam("week");
        context.put("week", week);
        
        String departmentId = getParam("departmentId");
         AIMDepartment department = null;
         // With no department chosen, the key is removed so that a department from an earlier
         // request does not stay in the context.
         if (!"".equals(departmentId))
         {
            department = db.find(AIMDepartment.class, departmentId);
            context.put("department", department);
         } else {
             context.remove("department");
         }
        
        // Both dates must be in dd-MM-yyyy form; text in any other form throws a ParseException,
        // which leaves the command.
        Date date1 = new SimpleDateFormat("dd-MM-yyyy").parse(getParam("date1"));
        Date date2 = new SimpleDateFormat("dd-MM-yyyy").parse(getParam("date2"));
        
        context.put("sdate1", getParam("date1"));
        context.put("sdate2", getParam("date2"));
        
        String teacherId = getParam("teacherId");
        Teacher teacher = db.find(Teacher.class, teacherId);
        
        
        List<SlotTime> slotTimeList = SlotTimeUtil.getSlotTimes(request, db);
        
        Map<Integer, SlotTime> slotTimes = new HashMap();
        for (SlotTime slotTime : slotTimeList) {
            int posX = slotTime.getPosX();
            
            slotTimes.put(posX, slotTime);
        }
        
        Hashtable h = new Hashtable();
        h.put("date1", date1);
        h.put("date2", date2);
         
        String q = "";
        Hashtable params = new Hashtable();
            
        // Selects each distinct teacher who teaches a class in any slot on the current campus;
        // this query itself is not limited by date.
        q = "select distinct t from Slot s Join s.classrooms c Join c.classTeachers ct Join ct.teacher t  where s.campus.id = '" + campus.getId() + "' ";
            
        if (!"".equals(departmentId))
        {
            // The department filter compares the teacher's faculty id with the chosen department's
            // id.
            q += " and t.faculty.id = '" +department.getId() + "' ";
             
        }
        
        if (!"".equals(teacherId))
        {
            // The teacher filter is bound as a named parameter, while campus and department ids
            // are written into the query text.
            q += " and t.id = :teacherId ";
            params.put("teacherId", teacherId);
             
        }
        
        q += " order by t.name";

        context.put("q", q);
        
        List<Teacher> teachers = db.list(q, params);

        context.put("teachers", teachers);
        
        List<TeacherWorkloadSummary> teacherWorkloadSummaryList = new ArrayList();
        context.put("teacherWorkloadSummaryList", teacherWorkloadSummaryList);
        
        // Each getAttendanceData call overwrites the per-teacher context keys such as teacher,
        // attendanceList and summary, so after the loop they hold the last teacher's values; only
        // the summary list keeps every teacher.
        for(Teacher t: teachers)
        {
            TeacherWorkloadSummary tws  = getAttendanceData(t,  date1,  date2);
            
            // Teachers whose weighted total for the range comes to zero minutes are left out of
            // the report.
            if (tws.getTotalInMinutes() > 0)
            {
                teacherWorkloadSummaryList.add(tws);
            }
        }
        
        // The unique id goes into the context so the template can refer to this list, which is
        // stored in the singleton under the same id.
        String uid = UniqueID.getUID();
        context.put("uid", uid);
        
        // Store into singleton object
        TeacherWorkloadObject wo = TeacherWorkloadObject.getInstance();
        
        wo.add(uid, teacherWorkloadSummaryList);
         
         return path + "/getReport.vm";
         
     }
     
      @Command("getWorkloadDetail")
    public String getWorkloadDetail() throws Exception
     {
         

        // This command reads its teacher id from the teacherId2 parameter, not teacherId.
        String teacherId = getParam("teacherId2");
        Teacher teacher = db.find(Teacher.class, teacherId);
        
        Date date1 = new SimpleDateFormat("dd-MM-yyyy").parse(getParam("date1"));
        Date date2 = new SimpleDateFormat("dd-MM-yyyy").parse(getParam("date2"));
        
        context.put("sdate1", getParam("date1"));
        context.put("sdate2", getParam("date2"));
        
        // The returned summary is not kept; the detail view reads what getAttendanceData puts into
        // the context.
        getAttendanceData(teacher,  date1,  date2);
        
         return path + "/getWorkloadDetail.vm";

     }
     
     
     /**
      * Computes one teacher's attendance rows, the formatted total and per-activity-type minutes
      * for date1 to date2, and also publishes them into the context.
      */
     private TeacherWorkloadSummary getAttendanceData(Teacher teacher, Date date1, Date date2)
     {

        
        context.put("teacher", teacher);

        context.put("date1", date1);
        context.put("date2", date2);
        
        List<SlotTime> slotTimeList = SlotTimeUtil.getSlotTimes(request, db);
        
        // Maps each slot position to its SlotTime; if two SlotTimes share a position, the later
        // one in the list wins.
        Map<Integer, SlotTime> slotTimes = new HashMap();
        for (SlotTime slotTime : slotTimeList) {
            int posX = slotTime.getPosX();
            
            slotTimes.put(posX, slotTime);
        }
        
        Hashtable h = new Hashtable();
        h.put("date1", date1);
        h.put("date2", date2);
        
        
        // Runs before the attendance query so that every class the teacher has in the range has a
        // record to list.
        createAttendanceRecord(teacher, h);
        
        List<LearningActivityType> activityTypes = db.list("select t from LearningActivityType t");
        context.put("activityTypes", activityTypes);
        
        String sql2 = "select a from TeacherAttendance a where a.teacher.id = '" + teacher.getId() + "' ";
        sql2 += " and a.classroom.slot.slotDate between :date1 and :date2 ";

        // Records come back ordered by slot date and then position, so the seq numbers follow time
        // order.
        sql2 += " order by a.classroom.slot.slotDate, a.classroom.slot.posX";

        List<TeacherAttendance> teacherAttendanceList = db.list(sql2, h);
        
        
        int totalInMinutes = 0;

        int seq = 0;
        List<TeacherAttendanceDisplay>attendanceList = new ArrayList();
        context.put("attendanceList", attendanceList);

        
        for (TeacherAttendance a: teacherAttendanceList)
        {
            
            double weightage = 1; // default
            // The teacher's own ClassTeacher entry on the classroom gives the weightage; without
            // one it stays 1.
            for (ClassTeacher ct: a.getClassroom().getClassTeachers())
            {
                if (ct.getTeacher().getId().equals(teacher.getId()))
                {
                     weightage = ct.getWeightage();

                    break;

                }
            }

            SlotTime startSlot = null;

            TeacherAttendanceDisplay d = new TeacherAttendanceDisplay();

            // combined class: only its first slot is listed
            if (a.getClassroom().getCombined() && a.getClassroom().getCombineSlotNo() == 1) // first combined slot
            {
                startSlot = slotTimes.get(a.getClassroom().getSlot().getPosX());
                if (startSlot == null) continue; // no SlotTime at this position

                // A class that takes several slots ends at its start position plus the slot count
                // minus one. For example, a class at posX 3 with a slot count of 2 ends at slot 4,
                // and the end time comes from that slot (empty when it has no SlotTime).
                int slotLastPos = a.getClassroom().getSlot().getPosX() + a.getClassroom().getClassroomSection().getClassroomType().getSlotCount() - 1;

                SlotTime endSlot =  slotTimes.get(slotLastPos);
                
                // seq only counts the rows that are actually listed, so skipped attendances leave
                // no gaps in the numbering.
                seq++;
                
                d.setSeq(seq);
                d.setDate(a.getClassroom().getSlot().getSlotDate());

                d.setStartTime(new SimpleDateFormat("hh:mm a").format(startSlot.getStartTime()));
                d.setEndTime(endSlot == null ? "" : new SimpleDateFormat("hh:mm a").format(endSlot.getEndTime()));
                d.setSubject(a.getClassroom().getSubject());
                d.setClassroom(a.getClassroom());
                d.setWeightage(weightage);
                
                                
            } else if (!a.getClassroom().getCombined())
            {
                startSlot = slotTimes.get(a.getClassroom().getSlot().getPosX());
                if (startSlot == null) continue; // no SlotTime at this position

                seq++;

                d.setSeq(seq);
                d.setDate(a.getClassroom().getSlot().getSlotDate());

                d.setStartTime(new SimpleDateFormat("hh:mm a").format(startSlot.getStartTime()));
                // A class that is not combined uses its single slot's own start and end times.
                d.setEndTime(new SimpleDateFormat("hh:mm a").format(startSlot.getEndTime()));
                d.setSubject(a.getClassroom().getSubject());
                d.setClassroom(a.getClassroom());
                d.setWeightage(weightage);
            }

            // startSlot stays null when a combined part is not the first one; like those at a slot
            // position with no SlotTime, these attendances add nothing to the list or the total.
            if (startSlot != null) // for sanity check to prevent NPE
            {
               
                // The raw length is the slot length times the classroom type's slot count. For
                // example, a 60-minute slot with a count of 2 gives 120; with weightage 0.5 the
                // weighted value is 60.0, shown as "1 h ".
                int lengthInMinutes = startSlot.getLengthInMinutes() * a.getClassroom().getClassroomSection().getClassroomType().getSlotCount();
                double weightedLengthInMinutes = lengthInMinutes;
                weightedLengthInMinutes *= weightage; // apply weightage
                
                d.setDurationInMinutes(lengthInMinutes);
                d.setWeightedDurationInMinutes(weightedLengthInMinutes);
                
                // From here on, the weighted value cut down to whole minutes is used for both the
                // row text and the total; 14.985 becomes 14.
                lengthInMinutes = (int)weightedLengthInMinutes; // override
                
                int hours = lengthInMinutes / 60;
                int minutes = lengthInMinutes % 60;

                String duration = "";
                // A zero hours or minutes part is left out, so a row of 0 weighted minutes gets an
                // empty duration string.
                if (hours > 0)
                {
                    duration += hours + " h ";
                }
                if (minutes > 0)
                {
                    duration +=  minutes + " m ";
                }

                d.setDuration(duration);

                attendanceList.add(d);

                totalInMinutes += lengthInMinutes;
            }

        }
        
        
        // The total is formatted the same way as each row; for example 135 minutes gives "2 h 15 m
        // ".
        int hours = totalInMinutes / 60;
        int minutes = totalInMinutes % 60;
        
        String duration = "";
        if (hours > 0)
        {
            duration += hours + " h ";
        }
        if (minutes > 0)
        {
            duration +=  minutes + " m ";
        }
        
        context.put("totalDuration", duration);
        
                // summary part
        Map<String, Integer> summary = new HashMap();
        context.put("summary", summary);
        
        // Every activity type starts at zero, so the template finds an entry for each type even
        // when it has no classes.
        for (LearningActivityType t: activityTypes)
        {
            summary.put(t.getId(), 0);
        }

        for (TeacherAttendanceDisplay d: attendanceList)
        {
            // Rows are grouped by the learning activity type of their classroom type.
            String k = d.getClassroom().getClassroomSection().getClassroomType().getLearningActivityType().getId();
            
            int m = summary.get(k);
            
            // Each row's weighted minutes are cut down to whole minutes before they are added,
            // which matches how the total is built.
            int durationInMinutes = (int) d.getWeightedDurationInMinutes();
            
            summary.put(k, m + durationInMinutes);
            
        }
        
        return new TeacherWorkloadSummary(teacher, summary, totalInMinutes, duration);
     
     
     }

    
    /**
     * Finds the teacher's distinct classrooms whose slots lie in the session's date range. A
     * classroom with no attendance record gets a new one marked attended, and an existing record
     * is set to attended. Each record has its own begin/commit, and any exception is printed and
     * swallowed, so the report goes on with whatever records exist.
     */
    private void createAttendanceRecord(Teacher teacher, Hashtable h)
    {
        try{
            // The session used is the one with the earliest start date among those with the fixed
            // path number.
            List<Session> sessions = db.list("select s from Session s  where s.pathNo = 10000 order by s.startDate");
        
            Session session = sessions.get(0);
            
            // Classrooms are limited to slots whose week belongs to that session, and to the given
            // teacher.
            String sql = "select distinct c from Slot s join s.classrooms c join c.classTeachers ct join ct.teacher t where s.slotWeek.session.id = '" + session.getId() + "' ";
            sql += " and  t.id = '" + teacher.getId() + "'  ";


            sql += " and s.slotDate between :date1 and :date2 ";

            // The classrooms are ordered by slot row and then slot position.
            sql += " order by s.posY, s.posX";

            List<Classroom> classrooms = db.list(sql, h);
            
            for (Classroom c: classrooms)
            {
                // Looks up the existing record for this classroom and teacher pair, if one exists.
                TeacherAttendance attendance = (TeacherAttendance) db.get("select a from TeacherAttendance a where a.classroom.id = '" + c.getId() + "' and a.teacher.id = '" + teacher.getId() + "'");
                if (attendance == null)
                {
                  
                    db.begin();
                    attendance = new TeacherAttendance();
                    attendance.setClassroom(c);
                    attendance.setTeacher(teacher);
                    attendance.setAttended(true);
                    db.persist(attendance);
                    db.commit();
                
                } else 
                {
                  
                    // existing record, mark as attended
                    db.begin();
                    // The loaded record is set to attended inside its own begin/commit, just as a
                    // new record is persisted inside one.
                    attendance.setAttended(true);
                    db.commit();
                
                }

            }
        
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Lists the filtered activity sessions of the earliest path-number session on the current
     * campus, with the start and end week number of each of their dates.
     */
    @Command("getActivitySessions")
    public String getActivitySessions()
    {
        
        List<Session> sessions = db.list("select s from Session s  where s.pathNo = 10000 order by s.startDate");
        
        Session session = sessions.get(0);
        
        
        try{
            List<ActivitySession> activitySessions = SlotTimeUtil.listActivitySessionsFiltered(db, session, campus);
        
            context.put("activitySessions", activitySessions);

             // store week number
            Map<String, Map<String, Integer>> weekNumberMap = new HashMap();
            context.put("weekNumberMap", weekNumberMap);
            
            // get the week number
            for (ActivitySession s: activitySessions)
            {
                List<ActivitySessionDate>activitySessionDates = s.getDateList();
                
                for (ActivitySessionDate activitySessionDate: activitySessionDates)
                {
                    // Week numbers are worked out within the chosen session for both the start
                    // date and the end date of each activity session date.
                    int weekStart = SlotWeekUtil.getWeekOfGivenDate(db, session, activitySessionDate.getStartDate());
                    int weekEnd = SlotWeekUtil.getWeekOfGivenDate(db, session, activitySessionDate.getEndDate());

                    // store
                    Map<String, Integer>weekMap = new HashMap();
                    weekMap.put("weekStart", weekStart);
                    weekMap.put("weekEnd", weekEnd);
                    
                    // Keyed by the ActivitySessionDate id, so the template can look up the week
                    // range of each date.
                    weekNumberMap.put(activitySessionDate.getId(), weekMap);
                }
                
            }

        
        }catch(Exception e){
            // On any failure the trace is printed and the view is still returned, with whatever
            // context entries were already set.
            e.printStackTrace();
        }
        
        return path + "/activitySessions.vm";
    }
    
    
    
    @Command("getWeekNumber")
    public String getWeekNumber() throws Exception
    {
    
        // This command reads the delivery period from the deliveryPeriod_Id parameter, unlike the
        // other commands.
        String deliveryPeriodId = getParam("deliveryPeriod_Id");
        DeliveryPeriod deliveryPeriod= db.find(DeliveryPeriod.class, deliveryPeriodId);
        context.put("deliveryPeriod", deliveryPeriod);
        

        String _weekNumber = getParam("weekNumber");
        // A week number that is not numeric throws a NumberFormatException, which leaves the
        // command.
        int weekNumber = Integer.parseInt(_weekNumber);
        List<Session> sessions = db.list("select s from Session s  where s.pathNo = 10000 order by s.startDate");

        Session session = sessions.get(0);
        
        context.put("weekNumber", weekNumber);
        
        String sql = "select s from Slot s where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' ";
        
        // Selects all slots on the current campus in the chosen week of the session, ordered by
        // date and then position.
        sql += " and s.slotWeek.weekNumber = " + weekNumber + " order by s.slotDate, s.posX";
         
        List<Slot> slots = db.list(sql);
        
        String weekName = "";
        context.put("weekName", "NA");
        
        // The first and last slots give the week's date range because of the date ordering. With
        // no slots, weekName stays "NA" and neither date1 nor date2 is set.
        if (slots.size() > 0)
        {
            Date date1 = slots.get(0).getSlotDate();
            Date date2 = slots.get(slots.size() - 1).getSlotDate();
            
             weekName = new SimpleDateFormat("dd-MM-yyyy").format(date1);
             weekName += " - ";
             weekName += new SimpleDateFormat("dd-MM-yyyy").format(date2);
            
             context.put("weekName", weekName);
             
             context.put("date1", date1);
             context.put("date2", date2);
        }
        
        return path + "/getWeekNumber.vm";
    }
    
    
            
    
     @Command("findTeacherByName")
     public String findTeacherByName() throws Exception
     {
        String findName = getParam("findName");
        
        Hashtable h = new Hashtable();
        // Matching is a case-insensitive substring search; an empty search term becomes "%%",
        // which matches every teacher.
        h.put("findName", "%" + findName.toLowerCase() + "%");
        
        String sql = "select t from educate.sis.struct.entity.Teacher t ";
        // The same pattern is checked against both the name and the id, so a match on either one
        // returns the teacher.
        sql += " where LOWER(t.name) LIKE :findName ";
        sql += " or LOWER(t.id) LIKE :findName ";
        
        sql += " order by t.name";
        
        List<Teacher> teachers = db.list(sql, h);
        context.put("teachers", teachers);

        return path + "/list_teachers.vm";
     }
    
}
