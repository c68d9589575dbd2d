/*
 * Serves class schedules as a JSON array of calendar-style event objects, wrapped in a JSONP
 * callback when a valid one is given. doService copies the campus, session, week and group request
 * parameters into instance fields. createJSONP then reads those fields to load the campus and
 * session entities, fetch the matching schedules and write one event per schedule. Because the
 * filters are held in fields, they keep the latest request's values.
 */
package peltedor.json;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.Campus;
import educate.timetabling.module.ClassSchedule;
import educate.timetabling.module.ClassroomUtil;
import educate.timetabling.module.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lebah.servlets.IServlet;
import lebah.util.Util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ClassScheduleJson implements IServlet{
	private DbPersistence db = new DbPersistence();
	private Util util;
	
	Campus campus = null;
	/**
	 * These initial values last only until the first doService call, which overwrites all four
	 * with request values or empty strings.
	 */
	String campusId = "1482309376364";
	String sessionId = "2017";
	String week = "26";
	String groupId = "AS201A";
	
	public void doService(HttpServletRequest req, HttpServletResponse res)throws java.io.IOException, ServletException{
		PrintWriter out = res.getWriter();
		// An absent callback becomes "", which later selects plain JSON output.
		String callback= req.getParameter("callback")!=null? req.getParameter("callback") : "";
		campusId = req.getParameter("campus")!=null? req.getParameter("campus") : "";
		sessionId = req.getParameter("session")!=null? req.getParameter("session") : "";
		week = req.getParameter("week")!=null? req.getParameter("week") : "";
		groupId = req.getParameter("group")!=null? req.getParameter("group") : "";
		
		// The HTTP session id prefixes the log line so entries from one client can be grouped.
		String requestSessionId = req.getSession().getId();
		Logger.log(requestSessionId + " - campus = "+campusId +", sessionId = "+sessionId);
		
		util = new Util();
		// Exceptions are printed and swallowed; since output is written only at the end of
		// createJSONP, a failure leaves the response body empty.
		try {
			createJSONP(out, callback);
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	private void createJSONP(PrintWriter out, String callback) throws Exception{
		// Joined with "T" below, these give timestamps shaped like yyyy-MM-ddTHH:mm:ss.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat tf = new SimpleDateFormat("HH:mm:ss");
		
		Hashtable ht = new Hashtable();
		
		
		Campus campus = db.find(Campus.class, campusId);
		Session session = db.find(Session.class, sessionId);
		
		JSONArray list = new JSONArray();
		
		
		List<ClassSchedule> classSchedules = ClassroomUtil.getClassSchedules(db, campus, session, groupId, week);
		int counter = 0;
		for (ClassSchedule cs:classSchedules){
			// Incremented before use, so the first event gets counter 1.
			counter++;
			String title = cs.getSubject().getCode() + ", " + cs.getSubject().getName();
			// Start and end both take the schedule's single date, so each event lies within one
			// day.
			String start = df.format(cs.getDate()) + "T" + tf.format(cs.getStartTime());
			String end = df.format(cs.getDate()) + "T" + tf.format(cs.getEndTime());
			String bgcolor = cs.getBackgroundColor();
			
			JSONObject o = new JSONObject();
			o.put("counter", counter);
			o.put("title", title);
			o.put("start", start);
			o.put("end", end);
			o.put("backgroundColor", bgcolor);
			
			list.add(o);
		}
		// only plain JavaScript identifiers are accepted as JSONP callback names
		if (callback!=null && !"".equals(callback) && callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*"))
			out.println(callback+"("+list.toJSONString()+")");
		else
			out.println(list.toJSONString());
	}
}
