/*
 * Produces a teacher attendance report as a Velocity template. doTemplate fills in URLs and
 * formatters. getPDFTemplate reads the campus, the teacher, a dd-MM-yyyy date range and the
 * delivery period, then getAttendanceData builds the rows. Each of the teacher's TeacherAttendance
 * records in the range becomes a display row. Its times come from the campus SlotTime at the
 * classroom's slot position, and its minutes are scaled by the teacher's ClassTeacher weightage.
 * Row minutes are summed into a formatted total and into per-classroom-type totals keyed by type
 * id, all placed in the context.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.AcademicCalendarRecord;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.DeliveryPeriod;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.TeacherAttendance;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lebah.portal.velocity.VTemplate;
import lebah.util.Util;

import org.apache.velocity.Template;

public class TeacherAttendanceReportPDFModule extends VTemplate{
	String vm = "";
    String path = "apps/timetabling/teacher_attendance/pdf"; 
    
    DbPersistence db = new DbPersistence();
    Campus campus;
    private AcademicCalendarRecord aar;
    private ArrayList container = new ArrayList();

    public TeacherAttendanceReportPDFModule() {
         
    }

    public Template doTemplate() throws Exception {
        setShowVM(false);
         
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        // Port 80 is left out of the host part.
        String server = serverPort != 80 ? (serverName + ":" + serverPort) : serverName;
        String http = request.getRequestURL().toString().substring(0, (request.getRequestURL().toString().indexOf("://") + 3));
        String serverUrl = http + server;

        context.put("serverUrl", serverUrl);
        System.out.println("Server URL = " + serverUrl);

        String uri = request.getRequestURI();
        String appname = uri.substring(1);
        // The first URI segment is used as the application name; the URI needs a second slash.
        appname = appname.substring(0, appname.indexOf("/"));
        context.put("appUrl", serverUrl.concat("/").concat(appname));
           
        context.put("dateFormat3", new SimpleDateFormat("E, dd/MM/yyyy"));
        context.put("today", new Date() );
        context.put("dateFormat", new SimpleDateFormat("yyyy-MM-dd") );
        context.put("df", new SimpleDateFormat("dd MMM, yyyy") );
        context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
        context.put("numFormat", new DecimalFormat("#,###,###.00"));
        context.put("util", new Util());
         
        
        // Builds the report data before the template is loaded.
        return engine.getTemplate(getPDFTemplate());
    }
    
    private String getPDFTemplate() throws Exception{
        String campusId = getParam("campusId");
        Campus campus = db.find(Campus.class, campusId);
        
        String teacherId = getParam("teacherId");
        Teacher teacher = db.find(Teacher.class, teacherId);
        
        context.put("campus", campus);
        context.put("teacher", teacher);
        
        String date1 = getParam("date1");
        String date2 = getParam("date2");
        // Both dates must parse as dd-MM-yyyy, or the exception propagates and no template is
        // returned.
        Date dateFrom = new SimpleDateFormat("dd-MM-yyyy").parse(date1);
        Date dateTo = new SimpleDateFormat("dd-MM-yyyy").parse(date2);
        
        String deliveryPeriodId = getParam("deliveryPeriodId");
        DeliveryPeriod deliveryPeriod = db.find(DeliveryPeriod.class, deliveryPeriodId);
        context.put("deliveryPeriod", deliveryPeriod);
        
        // The delivery period only goes into the context; the attendance query uses the teacher
        // and the dates.
        getAttendanceData(teacher, dateFrom, dateTo, campus);
        
        return path + "/samplePrint.vm";
    }
    
    private void getAttendanceData(Teacher teacher, Date date1, Date date2, Campus campus){
    	context.put("teacher", teacher);
        context.put("date1", date1);
        context.put("date2", date2);
        
        System.out.println("teacher id=" + teacher.getId());
        
        // Slot times are indexed by horizontal position so each class's slot posX finds its times;
        // if two slot times share a position, the later one in the list wins.
        List<SlotTime> slotTimeList = SlotTimeUtil.getSlotTimes(request, db, campus);
        Map<Integer, SlotTime> slotTimes = new HashMap<Integer, SlotTime>();
        for (SlotTime slotTime : slotTimeList) {
			int posX = slotTime.getPosX();
			slotTimes.put(posX, slotTime);
		}
        
        Hashtable h = new Hashtable();
        h.put("date1", date1);
        h.put("date2", date2);
        h.put("teacherId", teacher.getId());
        
        // Both ends of the range are inclusive; rows come ordered by slot date and then position,
        // which sets the seq numbering.
        String sql2 = "select a from TeacherAttendance a where a.teacher.id = :teacherId " +
        		" and a.classroom.slot.slotDate between :date1 and :date2 order by a.classroom.slot.slotDate, a.classroom.slot.posX";
        
        List<TeacherAttendance> teacherAttendanceList = db.list(sql2, h);
        int totalInMinutes = 0;
        int seq = 0;
        List<TeacherAttendanceDisplay> attendanceList = new ArrayList<TeacherAttendanceDisplay>();
        context.put("attendanceList", attendanceList);
        for (TeacherAttendance a: teacherAttendanceList) {
        	// Stays 1 when the teacher is not among the classroom's ClassTeachers, so the full
        	// length counts.
        	double weightage = 1;
        	for (ClassTeacher ct : a.getClassroom().getClassTeachers()) {
				if (ct.getTeacher().getId().equals(teacher.getId())){
					weightage = ct.getWeightage();
					break;
				}
					
			}
        	
        	SlotTime startSlot = null;
        	TeacherAttendanceDisplay d = new TeacherAttendanceDisplay();
        	// A combined class is reported once, from its attendance at combine slot number 1.
        	// Attendances at its other slots match neither branch, leave startSlot null and add
        	// nothing.
        	if (a.getClassroom().getCombined() && a.getClassroom().getCombineSlotNo() == 1){
        		startSlot = slotTimes.get(a.getClassroom().getSlot().getPosX());
        		if (startSlot == null) continue; // no SlotTime at this position
        		
            	// E.g. a class at posX 3 of a type with slot count 2 ends at posX 4, whose end
            	// time closes the row.
            	int slotLastPos = a.getClassroom().getSlot().getPosX() +
            		a.getClassroom().getClassroomSection().getClassroomType().getSlotCount() - 1; //the last slot of the combined class
            	SlotTime endSlot = slotTimes.get(slotLastPos);
            	
            	seq++;
            	d.setSeq(seq);
            	d.setDate(a.getClassroom().getSlot().getSlotDate());
            	d.setStartTime(new SimpleDateFormat("hh:mm a").format(startSlot.getStartTime()));
            	// An end position with no SlotTime leaves the end time blank, but the row is still
            	// counted.
            	d.setEndTime(endSlot == null ? "" : new SimpleDateFormat("hh:mm a").format(endSlot.getEndTime()));
            	
            	d.setSubject(a.getClassroom().getSubject());
            	d.setClassroom(a.getClassroom());
            	d.setWeightage(weightage);
        	}
        	else if (!a.getClassroom().getCombined()){
        		// A non-combined class takes both its start and end times from the single slot at
        		// its position.
        		startSlot = slotTimes.get(a.getClassroom().getSlot().getPosX());
        		if (startSlot == null) continue; // no SlotTime at this position
        		
        		seq++;
            	d.setSeq(seq);
            	d.setDate(a.getClassroom().getSlot().getSlotDate());
            	d.setStartTime(new SimpleDateFormat("hh:mm a").format(startSlot.getStartTime()));
            	d.setEndTime(new SimpleDateFormat("hh:mm a").format(startSlot.getEndTime()));
            	
            	d.setSubject(a.getClassroom().getSubject());
            	d.setClassroom(a.getClassroom());
            	d.setWeightage(weightage);
        	}
        	
        	// Reached only for rows that found a start slot; other attendances stay out of the
        	// list and the totals.
        	if (startSlot != null){
        		//WEIGHTED attendance/workload: 
        		int lengthInMinutes = (startSlot.getLengthInMinutes() * a.getClassroom().getClassroomSection().getClassroomType().getSlotCount());
        		
        		double weightedLengthInMinutes = lengthInMinutes;
        		weightedLengthInMinutes *= weightage;
        		d.setDurationInMinutes(lengthInMinutes);
        		d.setWeightedDurationInMinutes(weightedLengthInMinutes);
        		
        		// Truncated to whole minutes, e.g. 45 × 0.333 = 14.985 becomes 14, and this
        		// truncated value feeds the display and the total.
        		lengthInMinutes = (int)weightedLengthInMinutes;

        		int hours = lengthInMinutes / 60;
        		int minutes = lengthInMinutes % 60;
        		String duration = "";
        				
        		// Zero parts are left out, e.g. 90 gives "1 h 30 m ", 60 gives "1 h " and 0 gives
        		// an empty string.
        		if (hours > 0){
        			duration += hours + " h ";
        		}
        		
        		if (minutes > 0){
        			duration += minutes + " m ";
        		}
        		
        		d.setDuration(duration);
        		
        		attendanceList.add(d);
        		// The total adds up each row's truncated weighted minutes.
        		totalInMinutes += lengthInMinutes;
        	}
        	
		}
        
        
        //total duration
        int hours = totalInMinutes / 60;
		// The total is formatted like the rows; zero minutes gives an empty string.
		int minutes = totalInMinutes % 60;
		String duration = "";
				
		if (hours > 0){
			duration += hours + " h ";
		}
		
		if (minutes > 0){
			duration += minutes + " m ";
		}
		context.put("totalDuration", duration);
        
     // get summary
		List<ClassroomType> classroomTypes = db.list("select t from ClassroomType t order by t.sequence");
		context.put("classroomTypes", classroomTypes);
		
		Map<String, Integer> summary = new HashMap<String, Integer>();
		context.put("summary", summary);
		
		// init
		for (ClassroomType t : classroomTypes) {
			// Every classroom type starts at 0, so the template has a value even for types with no
			// attendance.
			summary.put(t.getId(), 0);
		}
		
		for (TeacherAttendanceDisplay d : attendanceList) {
			String typeId = d.getClassroom().getClassroomSection().getClassroomType().getId();
			// Each row's type id must be one of the listed classroom types, since the running
			// total is unboxed from the map.
			int total = summary.get(typeId);
			// Per-type totals truncate each row's weighted minutes, in the same way as the overall
			// total.
			int durationInMinutes = (int)d.getWeightedDurationInMinutes();
			summary.put(typeId, total + durationInMinutes);
		}
    }
	
}
