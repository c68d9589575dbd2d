/*
 * Loads classroom bookings for one timetable week and turns them into data for Velocity templates,
 * using the request, context and persistence handle given to the constructor. getClassroomList or
 * getClassroomList2 builds a query from whichever filter is set and reads the matching classrooms.
 * Each classroom is wrapped with the calendar date of its slot, and the results are sorted.
 * getTimetable then lays those wrapped classrooms out per weekday into rows of non-overlapping
 * slot ranges. Slot time headers and the week's start and end dates also go into the context, and
 * slot times are kept in the HTTP session as well.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.TimetableSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

public class ClassroomTimetableUtil {

    /**
     * Request, template context and persistence handle are shared by every method; the void
     * methods hand their results back through the context and the HTTP session.
     */
    HttpServletRequest request;
    VelocityContext context;
    DbPersistence db;

    public ClassroomTimetableUtil(HttpServletRequest req, VelocityContext context, DbPersistence db) {
        this.request = req;
        this.context = context;
        this.db = db;
    }


    /**
     * Stores the slot times from SlotTimeUtil in both the template context and the HTTP session,
     * once as the list and once as a map keyed by posX so a template can look up the time for a
     * column; when two slot times share a posX, the later one in the list wins.
     */
    public void getSlotTimes() {
        List<SlotTime> slotTimeList = SlotTimeUtil.getSlotTimes(request, db);
        context.put("slotTimeList", slotTimeList);
        request.getSession().setAttribute("slotTimeList", slotTimeList);

        Map<Integer, SlotTime> slotTimes = new HashMap<Integer, SlotTime>();
        for (SlotTime slotTime : slotTimeList) {
            int posX = slotTime.getPosX();
            slotTimes.put(posX, slotTime);
        }
        context.put("slotTimes", slotTimes);
        request.getSession().setAttribute("slotTimes", slotTimes);
    }

    /**
     * Same as the no-argument version but limited to one campus; it writes the same four keys, so
     * whichever call runs last decides what the templates see.
     */
    public void getSlotTimes(Campus campus) {
        List<SlotTime> slotTimeList = SlotTimeUtil.getSlotTimes(request, db, campus);
        context.put("slotTimeList", slotTimeList);
        request.getSession().setAttribute("slotTimeList", slotTimeList);

        Map<Integer, SlotTime> slotTimes = new HashMap<Integer, SlotTime>();
        for (SlotTime slotTime : slotTimeList) {
            int posX = slotTime.getPosX();
            slotTimes.put(posX, slotTime);
        }
        context.put("slotTimes", slotTimes);
        request.getSession().setAttribute("slotTimes", slotTimes);
    }


    /**
     * Derives the displayed week range from the session start: week n begins (n - 1) * 7 days
     * after it and ends six days later, so week 3 runs from start + 14 to start + 20 days. Week 1
     * or any lower number gives the session start itself. Adding to DAY_OF_WEEK on a
     * GregorianCalendar moves the date by whole days, across month ends.
     */
    public void getTimetableDate(TimetableSession tts, int weekNumber)
            throws Exception {
        Date dateWeek = tts.getStartDate();
        Calendar calDateWeek = GregorianCalendar.getInstance();
        calDateWeek.setTime(dateWeek);

        if (weekNumber > 1) {
            calDateWeek.add(Calendar.DAY_OF_WEEK, (weekNumber - 1) * 7);
        }

        dateWeek = calDateWeek.getTime();
        context.put("start_date", dateWeek);

        Calendar calDateWeekEnd = GregorianCalendar.getInstance();
        calDateWeekEnd.setTime(calDateWeek.getTime());
        calDateWeekEnd.add(Calendar.DAY_OF_WEEK, 6);
        context.put("end_date", calDateWeekEnd.getTime());
    }


    /**
     * Builds one HQL query from the first filter that is set, in this order: teacher, groupIds,
     * group, program, subject, room, department, else every classroom of the campus, session and
     * week; only that one filter is applied. A string filter counts as unset only when it equals
     * the empty string, so a null id still selects its branch. weekNo must parse as an integer.
     * The same week number is used to put start_date and end_date into the context.
     */
    public List<XClassroom> getClassroomList(Campus campus, Session session, String departmentId, String weekNo,
                                             String teacherId, String groupId, String programId, String roomId, String subjectId, String[] groupIds) throws Exception {
        String sql = "";
        int weekNumber = Integer.parseInt(weekNo);
        // The session's TimetableSession supplies the start date that every classroom date is
        // counted from.
        TimetableSession tts = (TimetableSession) db.get("select t from TimetableSession t where t.session.id = '" + session.getId() + "'");
        Date startDate = tts.getStartDate();
        Calendar dateC = Calendar.getInstance();
        dateC.setTime(startDate);

        if (!"".equals(teacherId)) {
            // The left join keeps classrooms that have no classTeachers, so a match on the main
            // teacher alone is still found; distinct drops the duplicates the join can produce.
            sql = "select distinct c from Slot s join s.classrooms c left join c.classTeachers t where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + "and (c.teacher.id = '" + escapeLiteral(teacherId) + "' or t.teacher.id = '" + escapeLiteral(teacherId) + "' ) "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (groupIds != null) {
            // Appends one parenthesised OR-list; for example, ids a and b give " and (
            // g.facultyGroup.id = 'a' or g.facultyGroup.id = 'b' ) ". The bracket opens on the
            // first element and closes on the last, so an empty array adds no group condition,
            // while the inner join still drops classrooms without student subject groups.
            sql = "select distinct c from Slot s join s.classrooms c join c.studentSubjectGroups g where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' ";
            int i = 0;
            for (String gId : groupIds) {
                i++;
                if (i == 1) {
                    sql += " and (";
                }
                else {
                    sql += " or ";
                }

                sql += " g.facultyGroup.id = '" + escapeLiteral(gId) + "' ";

                if (i == groupIds.length) {
                    sql += ") ";
                }
            }

            sql += " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (!"".equals(groupId)) {
            sql = "select distinct c from Slot s join s.classrooms c join c.studentSubjectGroups g where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and g.facultyGroup.id = '" + escapeLiteral(groupId) + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (!"".equals(programId)) {
            sql = "select distinct c from Slot s join s.classrooms c join c.studentSubjectGroups g where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and g.facultyGroup.program.id = '" + escapeLiteral(programId) + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (!"".equals(subjectId)) {
            sql = "select distinct c from Slot s join s.classrooms c join c.subject g where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and g.id = '" + escapeLiteral(subjectId) + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (!"".equals(roomId)) {
            sql = "select distinct c from Slot s join s.classrooms c where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and c.room.id = '" + escapeLiteral(roomId) + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (!"".equals(departmentId)) {
            // The department condition goes after the week condition and before the ordering,
            // which must stay last.
            sql = "select distinct c from Slot s join s.classrooms c join c.studentSubjectGroups g  where s.campus.id = '" + campus.getId() + "' and s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber;
            sql += " and g.facultyGroup.department.id = '" + escapeLiteral(departmentId) + "' ";
            sql += " order by s.posY, s.posX";
        }
        else {
            sql = "select distinct c from Slot s join s.classrooms c  where s.campus.id = '" + campus.getId() + "' and s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }

        List<Classroom> classrooms = db.list(sql);
        List<XClassroom> _classrooms = new ArrayList<XClassroom>();
        Calendar d;

        // Each classroom's date is its day offset from the session start: 7 * (week - 1) + posY -
        // 1, with posY being the weekday from 1 to 7. For week 2 and posY 3 that is 9 days, so the
        // date is start + 9; week 1 with posY 1 gives the start date itself.
        for (Classroom c : classrooms) {
            d = Calendar.getInstance();
            d.setTime(dateC.getTime());

            int week = c.getSlot().getSlotWeek().getWeekNumber();
            int day = c.getSlot().getPosY();
            int days = (week == 1) ? day : (7 * (week - 1)) + day;

            days = days - 1;
            d.add(Calendar.DATE, days);

            XClassroom xc = new XClassroom(c, d.getTime(), days);
            _classrooms.add(xc);
        }

        // Sorting uses XClassroom's own ordering; getTimetableDate runs afterwards, so the context
        // gets the week range even for an empty result.
        Collections.sort(_classrooms);
        getTimetableDate(tts, Integer.parseInt(weekNo));
        return _classrooms;
    }


    /**
     * Adds a department condition only for a non-null department; it expects the query to alias
     * student subject groups as g.
     */
    private String sqlByDepartments(AIMDepartment department, String sql) {
        if (department != null) {
            sql += " and g.facultyGroup.department.id = '" + department.getId() + "' ";
        }

        return sql;
    }

    /**
     * Doubles each single quote so the value stays inside the quoted literal it is concatenated
     * into; for example, a'b becomes a''b. Null is returned as null, which string concatenation
     * writes as the text null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Differs from getClassroomList in several ways: there is no department filter, it puts week
     * into the context, matches teachers through coTeachers, checks room before subject, and does
     * not set start_date or end_date.
     */
    public List<XClassroom> getClassroomList2(Campus campus, Session session, String weekNo,
                                              String teacherId, String groupId, String programId, String roomId, String subjectId, String[] groupIds) {
        context.put("week", weekNo);
        String sql = "";
        int weekNumber = Integer.parseInt(weekNo);
        TimetableSession tts = (TimetableSession) db.get("select t from TimetableSession t where t.session.id = '" + session.getId() + "'");
        Date startDate = tts.getStartDate();
        Calendar dateC = Calendar.getInstance();
        dateC.setTime(startDate);
        if (!"".equals(teacherId)) {
            // Matches classrooms where the id is either the main teacher or one of the
            // co-teachers.
            sql = "select distinct c from Slot s join s.classrooms c left join c.coTeachers t where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + "and (c.teacher.id = '" + escapeLiteral(teacherId) + "' or t.id = '" + escapeLiteral(teacherId) + "' ) "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (groupIds != null) {
            // Same OR-list construction as in getClassroomList, so an empty array again leaves the
            // groups unrestricted.
            sql = "select distinct c from Slot s join s.classrooms c join c.studentSubjectGroups g where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' ";
            int i = 0;
            for (String gId : groupIds) {
                i++;
                if (i == 1) {
                    sql += " and (";
                }
                else {
                    sql += " or ";
                }

                sql += " g.facultyGroup.id = '" + escapeLiteral(gId) + "' ";

                if (i == groupIds.length) {
                    sql += ") ";
                }
            }

            sql += " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (!"".equals(groupId)) {
            sql = "select distinct c from Slot s join s.classrooms c join c.studentSubjectGroups g where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and g.facultyGroup.id = '" + escapeLiteral(groupId) + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (!"".equals(programId)) {
            sql = "select distinct c from Slot s join s.classrooms c join c.studentSubjectGroups g where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and g.facultyGroup.program.id = '" + escapeLiteral(programId) + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (!"".equals(roomId)) {
            sql = "select distinct c from Slot s join s.classrooms c where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and c.room.id = '" + escapeLiteral(roomId) + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else if (!"".equals(subjectId)) {
            sql = "select distinct c from Slot s join s.classrooms c join c.subject g where s.campus.id = '" + campus.getId() + "' and  s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and g.id = '" + escapeLiteral(subjectId) + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }
        else {
            sql = "select distinct c from Slot s join s.classrooms c  where s.campus.id = '" + campus.getId() + "' and s.slotWeek.session.id = '" + session.getId() + "' "
                    + " and s.slotWeek.weekNumber = " + weekNumber + " order by s.posY, s.posX";
        }

        List<Classroom> classrooms = db.list(sql);
        return createClassrooms(dateC, classrooms);
    }


    /**
     * Every XClassroom gets a fresh Calendar copied from dateC, so dateC itself never moves and
     * each offset is counted from the session start, as in getClassroomList.
     */
    private List<XClassroom> createClassrooms(Calendar dateC, List<Classroom> classrooms) {
        List<XClassroom> _classrooms = new ArrayList<XClassroom>();
        Calendar d;
        for (Classroom c : classrooms) {
            d = Calendar.getInstance();
            d.setTime(dateC.getTime());

            int week = c.getSlot().getSlotWeek().getWeekNumber();
            int day = c.getSlot().getPosY();
            int days = (week == 1) ? day : (7 * (week - 1)) + day;

            days = days - 1;
            d.add(Calendar.DATE, days);

            XClassroom xc = new XClassroom(c, d.getTime(), days);
            _classrooms.add(xc);
        }

        Collections.sort(_classrooms);
        return _classrooms;
    }

    /**
     * Fills day keys 1 to 7, each with the rows for that weekday; the map goes into the context
     * before it is filled, which works because the context holds the same map object.
     */
    public void getTimetable(List<XClassroom> xclassrooms) {
        Hashtable<Integer, List<List<DClassroom>>> timetable = new Hashtable<Integer, List<List<DClassroom>>>();
        context.put("timetable", timetable);


        for (int d = 1; d < 8; d++) {
            List<List<DClassroom>> rowOfClassrooms = getTimetable(xclassrooms, d);
            timetable.put(d, rowOfClassrooms);
        }


    }

    /**
     * Keeps only classrooms whose posY equals the day, turns each into a slot span, then packs the
     * spans into rows in the order of xclassrooms.
     */
    private List<List<DClassroom>> getTimetable(List<XClassroom> xclassrooms, int day) {
        List<XClassroom> list1 = new ArrayList<XClassroom>();
        for (XClassroom x : xclassrooms) {
            if (x.getClassroom().getSlot().getPosY() == day) {
                list1.add(x);
            }
        }
        List<DClassroom> dList = new ArrayList<DClassroom>();
        int beginSlot = 0;
        int endSlot = 0;
        for (XClassroom x : list1) {
            beginSlot = x.getClassroom().getSlot().getPosX();
            // A classroom with a section spans its type's slot count; for example, begin 4 with a
            // count of 3 ends at 6. Without a section, it covers its own slot only.
            if (x.getClassroom().getClassroomSection() != null) {
                endSlot = beginSlot + x.getClassroom().getClassroomSection().getClassroomType().getSlotCount() - 1;
            }
            else {
                endSlot = beginSlot;
            }

            // Of a combined classroom, only the piece with combineSlotNo 1 is kept, so each
            // combined booking appears once; every other combined piece is dropped.
            if (x.getClassroom().getCombined() && x.getClassroom().getCombineSlotNo() == 1) {
                DClassroom d = new DClassroom(beginSlot, endSlot, x.getClassroom());
                dList.add(d);
            }
            else if (!x.getClassroom().getCombined()) {
                DClassroom d = new DClassroom(beginSlot, endSlot, x.getClassroom());
                dList.add(d);
            }
        }

        int totalClassrooms = dList.size();
        int countClassroom = 0;

        List<List<DClassroom>> rowOfClassrooms = new ArrayList<List<DClassroom>>();

        // Pack the day's classrooms into rows whose slot ranges do not overlap
        while (countClassroom < totalClassrooms) {
            // Each pass starts a new row and takes, in list order, every unplaced span that begins
            // after the last span taken; for example, spans 1-2, 2-3 and 3-4 give the rows [1-2,
            // 3-4] and [2-3]. The flag marks a span as placed. A pass always places its first
            // unplaced span only when every beginSlot is above 0, which the loop needs in order to
            // end.
            int lastSlot = 0;
            List<DClassroom> classrooms = new ArrayList<DClassroom>();
            for (DClassroom d : dList) {
                if (d.getFlag() == 0 && d.getBeginSlot() > lastSlot) {
                    classrooms.add(d);
                    d.setFlag(1);
                    lastSlot = d.getEndSlot();
                    countClassroom++;
                }
            }
            rowOfClassrooms.add(classrooms);
        }
        return rowOfClassrooms;
    }


}
