/*
 * Prepares the context for a printable classroom list and returns the list_classrooms2/pdf
 * samplePrint.vm template. doTemplate derives the server and application base URLs from the
 * request and adds date, time and number formatters. getPDFTemplate resolves each filter parameter
 * to an entity. It takes the classroom list cached in ClassroomListReportData under the request's
 * classroomListReportUid, and queries a fresh list through ClassroomTimetableUtil only when
 * nothing is cached under that uid.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.timetabling.entity.AcademicCalendarRecord;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassroomGroupFaculty;
import educate.timetabling.entity.DeliveryPeriod;
import educate.timetabling.entity.Room;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lebah.portal.velocity.VTemplate;
import lebah.util.Util;

import org.apache.velocity.Template;

public class ClassroomListPDFModule extends VTemplate
{
    String vm = "";
    String path = "apps/timetabling/list_classrooms2/pdf";
    DbPersistence db = new DbPersistence();
    Campus campus;
	private AcademicCalendarRecord aar;
    private ArrayList container = new ArrayList();
	
	public Template doTemplate() throws Exception
	{
		setShowVM(false);     
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        // Only port 80 is left off. Port 8080 gives "host:8080", and 443 keeps ":443".
        String server = (serverPort == 80) ? serverName : serverName + ":" + serverPort;
        String http = request.getRequestURL().toString().substring(0, request.getRequestURL().toString().indexOf("://") + 3);   
        String serverUrl = http + server;
        
        context.put("serverUrl", serverUrl);
        System.out.println("Server URL = " + serverUrl);

        String uri = request.getRequestURI();
        // Takes the first path segment: "/app/pdf/x" gives "app". A URI with no second slash makes
        // indexOf return -1, and substring then throws.
        String appname = uri.substring(1);
        appname = appname.substring(0, appname.indexOf("/"));
        context.put("appUrl", serverUrl.concat("/").concat(appname));

        context.put("dateFormat3", new SimpleDateFormat("E, dd/MM/yyyy"));
        
        context.put("today", new Date());
        context.put("dateFormat", new SimpleDateFormat("yyyy-MM-dd"));
        context.put("df", new SimpleDateFormat("dd MMM, yyyy"));
        context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
        // Always two decimals: 1234.5 prints as "1,234.50".
        context.put("numFormat", new DecimalFormat("#,###,###.00"));
        context.put("util", new Util());
		
		return engine.getTemplate(getPDFTemplate());
	}

	private String getPDFTemplate() throws Exception
	{
    	ClassroomTimetableUtil ctu = new ClassroomTimetableUtil(request, context, db);
    	
		String campusId = getParam("campusId");
		String sessionId = getParam("sessionId");
		String week = getParam("week");
		String teacherId = getParam("teacherId");
		String groupId = getParam("groupId");
		String programId = getParam("programId");
		String roomId = getParam("roomId");
		String subjectId = getParam("subjectId");
		String filterBy = getParam("filterBy");
		context.put("filterBy", filterBy);
        
		// Several values may arrive under the same name.
		String[] groupIds = request.getParameterValues("groupIds");
		Campus campus = db.find(Campus.class, campusId);
		context.put("campus", campus);
		
		String deliveryPeriodId = getParam("deliveryPeriodId");
		DeliveryPeriod deliveryPeriod = db.find(DeliveryPeriod.class, deliveryPeriodId);
		context.put("deliveryPeriod", deliveryPeriod);
		
		Session session = db.find(Session.class, sessionId);
		context.put("session", session);

		Teacher teacher = db.find(Teacher.class, teacherId);
		context.put("teacher", teacher);

		ClassroomGroupFaculty group = db.find(ClassroomGroupFaculty.class, groupId);
        context.put("group", group);

		Program program = db.find(Program.class, programId);
		context.put("program", program);
		
		Room room = db.find(Room.class, roomId);
		context.put("room", room);
		
		Subject subject = db.find(Subject.class, subjectId);
		context.put("subject", subject);

		// "groups" is only put into the context when groupIds was sent. Ids whose lookup returns
		// null are skipped.
		if (groupIds != null) {
	    	List<ClassroomGroupFaculty> groups = new ArrayList<ClassroomGroupFaculty>();
	        context.put("groups", groups);
		
	        if (groupIds != null) {
		    	for (String gId : groupIds) {
		    		ClassroomGroupFaculty g = db.find(ClassroomGroupFaculty.class, gId);
		    		if (g != null) {
		    			groups.add(g);
		    		}
		    	}
	        }
		}

        ctu.getSlotTimes(campus);
        
        String uid = request.getParameter("classroomListReportUid");
        System.out.println("classroomListReportUid = " + uid);
        // A list stored earlier under this uid is reused on every print with the same uid. The
        // fallback query below receives neither the delivery period nor a department.
        List<XClassroom> classrooms = ClassroomListReportData.get(uid);
        if (classrooms == null) classrooms = ctu.getClassroomList2(campus, session, week, teacherId, groupId, programId, roomId, subjectId, groupIds);
        context.put("classrooms", classrooms);

		return path + "/samplePrint.vm";
    }

}
