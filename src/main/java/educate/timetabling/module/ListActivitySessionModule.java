/*
 * Serves the activity-session screens for the user's campus. Before each action, preProcess puts
 * the campus, its state, a date format and the active academic calendars into the template
 * context. Then start or a named command queries or changes ActivitySession records and returns a
 * template path. The campus field that preProcess sets scopes listing, adding and the delete
 * check, so every command depends on preProcess having run first. Commands that write wrap their
 * changes in begin and commit on the shared DbPersistence, then show either the session list or a
 * single session view.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.AcademicCalendar;
import educate.timetabling.entity.ActivitySession;
import educate.timetabling.entity.ActivitySessionDate;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;
import educate.timetabling.entity.UserCampus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class ListActivitySessionModule extends LebahModule{

	/**
	 * Single persistence helper used for every query, find and begin/commit pair in this class.
	 */
	private DbPersistence db = new DbPersistence();
	/**
	 * Prefix of every template path returned by this module.
	 */
	private String path = "apps/listActivitySession";
	
	/**
	 * Set by preProcess from the request's user; it scopes listing, adding and the delete check to
	 * this campus.
	 */
	private Campus campus;
	private State state;
	
	public void preProcess() {
		System.out.println(command);
		
		// Same dd-MM-yyyy pattern that addActivityDate parses.
		context.put("df", new SimpleDateFormat("dd-MM-yyyy"));
		
		campus = UserUtil.getCampus(request, db);
		// The campus is used without a null check, so UserUtil.getCampus must return a campus for
		// preProcess to finish.
		state = campus.getState();
		context.put("campus", campus);
		context.put("state", state);
		
		// Only calendars whose status type is 1, in order of last update.
		List<AcademicCalendar> academicCalendars = db.list("select c from AcademicCalendar c where c.Status.type = 1 order by c.date_updated");
		context.put("academicCalendars", academicCalendars);
	}

	public String start() {
		
		// Sessions on path number 10000, ordered by start date; their count decides which start
		// template is used.
		List<Session> sessions = db.list("select s from Session s  where s.pathNo = 10000 order by s.startDate");
		context.put("sessions", sessions);
		
		// Null when today falls in no path-10000 session.
		Session currentSession = getCurrentTimetableSession();
		context.put("current_session", currentSession);
		
		System.out.println("sessions = " + sessions.size());
		
		// With exactly one session the page skips the session choice: that session and its
		// activity sessions go into the context and start2.vm is returned. Zero or several
		// sessions go to start.vm.
		if (sessions.size() == 1){
			Session session = sessions.get(0);
			context.put("session", session);
			List<ActivitySession> activitySessions = new ArrayList<ActivitySession>();
			
			// A failure while listing activity sessions is printed, and start2.vm still renders,
			// without activitySessions in the context.
			try {
				activitySessions = SlotTimeUtil.listActivitySessions(db, session, campus);
				context.put("activitySessions", activitySessions);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return path + "/start2.vm";
		}
		else
			return path + "/start.vm";
		
	}
	
	/**
	 * Returns the first path-10000 session whose start and end dates enclose the current time, or
	 * null when none does. The query has no order by, so if sessions overlap, which one comes
	 * first is not fixed.
	 */
	private Session getCurrentTimetableSession(){
		Hashtable h = new Hashtable();
		h.put("date", new Date());
		String sql = "select s from Session s where s.pathNo = 10000 and :date between s.startDate and s.endDate";
		List<Session> sessions = db.list(sql, h);
		if (sessions.size() > 0)
			return sessions.get(0);
		else
			return null;
	}
	
	@Command("listActivitySessions")
	public String listActivitySessions() throws Exception{
		String sessionId = getParam("sessionId");
		Hashtable h = new Hashtable();
		h.put("sessionId", sessionId);
		h.put("campusId", campus.getId());
		// Both session and campus must match, so sessions of other campuses never appear in the
		// list.
		List<ActivitySession> activitySessions = db.list("select a from ActivitySession a where a.session.id = :sessionId and a.campus.id = :campusId", h);
		context.put("activitySessions", activitySessions);
		
		return path + "/activitySessions.vm";
	}
	
	@Command("getActivitySession")
	public String getActivitySession() throws Exception{
		String activitySessionId = getParam("activitySessionId");
		ActivitySession activitySession = db.find(ActivitySession.class, activitySessionId);
		context.put("activitySession", activitySession);
		
		return path + "/activitySession.vm";
	}
	
	@Command("addActivitySession")
	public String addActivitySession() throws Exception{
		String sessionId = getParam("sessionId");
		Session session = db.find(Session.class, sessionId);
		
		// The new record is tied to the chosen session and the user's campus, with code and name
		// taken from the request.
		ActivitySession activitySession = new ActivitySession();
		activitySession.setSession(session);
		activitySession.setCampus(campus);
		activitySession.setCode(getParam("code"));
		activitySession.setName(getParam("name"));
		
		db.begin();
		db.persist(activitySession);
		db.commit();
		
		// Shows the list again using the same sessionId parameter, so it lists the session that
		// was just added to.
		return listActivitySessions();
	}
	
	@Command("deleteActivitySession")
	public String deleteActivitySession() throws Exception{
		String activitySessionId = getParam("activitySessionId");
		ActivitySession activitySession = db.find(ActivitySession.class, activitySessionId);
		// a session of another campus is left in place
		if (activitySession.getCampus() == null || !campus.getId().equals(activitySession.getCampus().getId()))
			return listActivitySessions();
		db.begin();
		db.remove(activitySession);
		db.commit();
		return listActivitySessions();
	}
	
	@Command("updateCode")
	public String updateCode() throws Exception{
		String activitySessionId = getParam("activitySessionId");
		
		ActivitySession activitySession = db.find(ActivitySession.class, activitySessionId);
		// The parameter name carries the id as a suffix, e.g. id 42 reads code_42, so each row of
		// the list can send its own input.
		activitySession.setCode(getParam("code_" + activitySessionId));
		
		// No persist call follows; this begin/commit pair is the only write step after the setter.
		db.begin();
		db.commit();
		
		return path + "/updateActivitySession.vm";
	}
	
	@Command("updateName")
	public String updateName() throws Exception{
		String activitySessionId = getParam("activitySessionId");
		
		ActivitySession activitySession = db.find(ActivitySession.class, activitySessionId);
		// Same id-suffixed parameter scheme as updateCode, e.g. name_42.
		activitySession.setName(getParam("name_" + activitySessionId));
		
		db.begin();
		db.commit();
		
		return path + "/updateActivitySession.vm";
	}
	
	@Command("addActivityDate")
	public String addActivityDate() throws Exception{
		String activitySessionId = getParam("activitySessionId");
		ActivitySession activitySession = db.find(ActivitySession.class, activitySessionId);
		context.put("activitySession", activitySession);
		
		String _startDate = getParam("startDate");
		String _endDate = getParam("endDate");
		
		SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
		// Both dates must be in dd-MM-yyyy form; a ParseException propagates out of the command
		// before anything is added.
		Date startDate = f.parse(_startDate);
		Date endDate = f.parse(_endDate);
		
		ActivitySessionDate date = new ActivitySessionDate();
		date.setStartDate(startDate);
		date.setEndDate(endDate);
		// Both sides of the link are set: the date points to its session, and the next line adds
		// it to the session's dates collection.
		date.setActivitySession(activitySession);
		
		activitySession.getDates().add(date);
		
		db.begin();
		db.commit();
		
		return path + "/activitySession.vm";
	}
	
	@Command("deleteActivityDate")
	public String deleteActivityDate() throws Exception{
		String activitySessionId = getParam("activitySessionId");
		ActivitySession activitySession = db.find(ActivitySession.class, activitySessionId);
		context.put("activitySession", activitySession);
		
		String activitySessionDateId = getParam("activitySessionDateId");
		ActivitySessionDate activitySessionDate = db.find(ActivitySessionDate.class, activitySessionDateId);
		
		db.begin();
		// The date is taken out of the session's collection before the entity is removed, so
		// activitySession.vm no longer lists it.
		activitySession.getDates().remove(activitySessionDate);
		db.remove(activitySessionDate);
		db.commit();
		return path + "/activitySession.vm";
	}
	
	/**
	 * Returns the campus of the first UserCampus row whose userId equals login, or null when the
	 * list is null or empty.
	 */
	public static Campus getCampus(DbPersistence db, String login){
		Campus campus = null;
		
		Hashtable h = new Hashtable();
		h.put("login", login);
		List<UserCampus> userCampuses = db.list("select uc from UserCampus uc where uc.userId = :login", h);
		UserCampus userCampus = (userCampuses != null && userCampuses.size() > 0) ? userCampuses.get(0) : null;
		if (userCampus != null){
			campus = userCampus.getCampus();
		}
		
		return campus;
	}
}
