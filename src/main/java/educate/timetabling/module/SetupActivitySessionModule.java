/*
 * Portal module that lets a user manage the activity sessions of their own campus within an
 * academic session, and the date ranges attached to each one. preProcess loads the user's campus
 * and its state into the template context, and the commands read that campus to scope and stamp
 * records. start lists sessions on pathNo 10000. When exactly one exists, it first calls
 * createCalendarActivityPeriods to turn scheduled calendar activities into activity sessions and
 * dates, then lists them. Write commands bracket their changes with begin and commit on the shared
 * persistence object and return a template path.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.AcademicActivity;
import educate.timetabling.entity.AcademicCalendar;
import educate.timetabling.entity.ActivitySession;
import educate.timetabling.entity.ActivitySessionDate;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;
import educate.timetabling.entity.UserCampus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;
import lombok.SneakyThrows;

public class SetupActivitySessionModule extends LebahModule{
    /**
     * Shared by the commands; each write is delimited by a begin/commit pair on it.
     */
    private DbPersistence persistence = new DbPersistence();
    private String basePath = "apps/setupActivitySession";
    /**
     * Set in preProcess from the request's user; campus.getState() there needs a campus to be
     * found for that user.
     */
    private Campus campus;
    private State state;
    
    @Override
    public void preProcess() {        
        System.out.println(command);
        // Templates format dates with this, using the same dd-MM-yyyy pattern that addActivityDate
        // parses.
        context.put("df", new SimpleDateFormat("dd-MM-yyyy"));
        campus = UserUtil.getCampus(request, persistence);
        state = campus.getState();
        context.put("campus", campus);
        context.put("state", state);
    }

    @Override
	public String start(){
        // Sessions are limited to pathNo 10000 and ordered by start date; the same filter picks
        // the current session below.
        String ql = "select s from Session s " + 
                " where s.pathNo = 10000 " + 
                " order by s.startDate";
        List sessions = persistence.list(ql);
        context.put("sessions", sessions);
        
        //current session
        Hashtable params = new Hashtable();
        params.put("date", new Date());
        // Matches sessions whose start and end dates bracket now; if several overlap, only the
        // first returned is shown, and none gives null.
        ql  = "select s from Session s where s.pathNo = 10000 " + 
             "and :date between s.startDate and s.endDate";
        
        List currentSessions = persistence.list(ql, params);
        Session currentSession = null;
        if (currentSessions.size() > 0)
            currentSession = (Session) currentSessions.get(0);
        context.put("current_session", currentSession);
        
        System.out.println("sessions = " + sessions.size());
        // With exactly one session, the session picker is skipped: calendar periods are generated
        // for it and its activity sessions for this campus are listed at once. With zero or
        // several sessions, the plain start page lets the user choose.
        if (sessions.size() == 1){
            Session session = (Session) sessions.get(0);
            context.put("session", session);
            
            // A failure while generating periods is printed and ignored so the page still renders;
            // each activity commits separately, so records saved before the failure stay.
            try{
                createCalendarActivityPeriods(persistence, session, campus);
            }catch(Exception e){
                e.printStackTrace();
            }
            
            ql = "select a from ActivitySession a where a.session.id = '" + 
                    session.getId() + "' and a.campus.id = '" + 
                    campus.getId() + "'";
            List activitySessions = persistence.list(ql);
            context.put("activitySessions", activitySessions);            
            return basePath + "/start2.vm";
        }
        return basePath + "/start.vm";
    }
    
    @Command("listActivitySessions")
    public String listActivitySessions(){
        String sessionId = getParam("sessionId");
        String ql = "select a from ActivitySession a where a.session.id = :sessionId" + 
                    " and a.campus.id = '" + 
                    campus.getId() + "'";
        Hashtable params = new Hashtable();
        // A missing sessionId is bound as an empty string rather than null.
        params.put("sessionId", sessionId != null ? sessionId : "");
        List activitySessions = persistence.list(ql, params); 
        context.put("activitySessions", activitySessions);
        return basePath + "/activitySessions.vm";
    }
    
    @Command("getActivitySession")
    public String getActivitySession(){
        String activitySessionId = getParam("activitySessionId");
        ActivitySession as = 
                persistence.find(ActivitySession.class, 
                    activitySessionId);
        context.put("activitySession", as);
        return basePath + "/activitySession.vm";
    }
    
    @Command("addActivitySession")
    public String addActivitySession(){
        String sessionId = getParam("sessionId");
        // The session comes from the request, but the campus is always the user's own from
        // preProcess.
        Session session = persistence.find(Session.class, sessionId);
        
        ActivitySession activitySession = new ActivitySession();
        activitySession.setSession(session);        
        activitySession.setCampus(campus);
        activitySession.setCode(getParam("code"));
        activitySession.setName(getParam("name"));
        
        persistence.begin();
        persistence.persist(activitySession);
        persistence.commit();
        // Rebuilds the list from the same sessionId parameter, so the page shows the session just
        // added to.
        return listActivitySessions();
    }
    
    @Command("deleteActivitySession")
    public String deleteActivitySession(){
        String activitySessionId = getParam("activitySessionId");
        ActivitySession activitySession = 
                persistence.find(ActivitySession.class, 
                    activitySessionId);
        // a session of another campus is left in place
        if (activitySession.getCampus() == null || !campus.getId().equals(activitySession.getCampus().getId()))
            return listActivitySessions();
        persistence.begin();
        persistence.remove(activitySession);
        persistence.commit();
        return listActivitySessions();
    }
    
    @Command("updateCode")
    public String updateCode(){
        String activitySessionId = getParam("activitySessionId");            
                
        ActivitySession activitySession = 
                persistence.find(ActivitySession.class, 
                    activitySessionId);
        // The new code arrives in a parameter suffixed with the record's id, so one page can hold
        // an input per row. No persist call is made; the begin/commit pair stores the changed
        // field on the loaded entity.
        activitySession.setCode(getParam("code_" + activitySessionId));
        persistence.begin();
        persistence.commit();
        return basePath + "/updateActivitySession.vm";
    }
    
    @Command("updateName")
    public String updateName(){
        String activitySessionId = getParam("activitySessionId");            
                
        ActivitySession activitySession = 
                persistence.find(ActivitySession.class, 
                    activitySessionId);
        // Same pattern as updateCode, reading the name from the name_ parameter for this id.
        activitySession.setName(getParam("name_" + activitySessionId));
        persistence.begin();
        persistence.commit();
        return basePath + "/updateActivitySession.vm";
    }
    
    @SneakyThrows
    @Command("addActivityDate")
    public String addActivityDate(){
        String activitySessionId = getParam("activitySessionId");            
                
        ActivitySession activitySession = 
                persistence.find(ActivitySession.class, 
                    activitySessionId);
        context.put("activitySession", activitySession);
        String startDate = getParam("startDate");
        String endDate = getParam("endDate");
        
        // Both dates must be dd-MM-yyyy; @SneakyThrows lets a parse exception escape unchecked, so
        // an unparseable or missing date ends the command before anything is added.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        Date d1 = df.parse(startDate);
        Date d2 = df.parse(endDate);
        
        ActivitySessionDate asd = new ActivitySessionDate();
        asd.setStartDate(d1);
        asd.setEndDate(d2);
        asd.setActivitySession(activitySession);
        // The link is set on both sides, owner on the date and date in the owner's list. It is
        // saved through that collection on commit, since no persist is called.
        activitySession.getDates().add(asd);        
        
        persistence.begin();
        persistence.commit();
        return basePath + "/activitySession.vm";
    }
    
    @Command("deleteActivityDate")
    public String deleteActivityDate(){
        String activitySessionId = getParam("activitySessionId");            
                
        ActivitySession activitySession = 
                persistence.find(ActivitySession.class, 
                    activitySessionId);
        context.put("activitySession", activitySession);
        
        String activitySessionDateId = getParam("activitySessionDateId");
        ActivitySessionDate asd =
                persistence.find(ActivitySessionDate.class, 
                    activitySessionDateId);
        
        // The date leaves the owner's list and is removed in one transaction, so the collection
        // and the stored rows stay in step.
        persistence.begin();
        activitySession.getDates().remove(asd);
        persistence.remove(asd); 
        persistence.commit();
        return basePath + "/activitySession.vm";
    }
    
    /**
     * Finds the campus linked to a user id through UserCampus and returns null when no row
     * matches.
     */
    public static Campus getCampus(DbPersistence persistence, String userId){
        Campus campus = null;
        
        String ql = "select uc from UserCampus uc " + 
                " where uc.userId = '" + userId + "'";
        UserCampus uc = (UserCampus) persistence.get(ql);
        if (uc != null){
            campus = uc.getCampus();
        }
        return campus;
    }
    
    /**
     * Runs period generation outside the portal for the earliest pathNo 10000 session, using the
     * campus found for user id "none"; at least one such session must exist for get(0).
     */
    public static void main(String[] args){
        DbPersistence dp = new DbPersistence();
        String ql = "select s from Session s " + 
                " where s.pathNo = 10000 " + 
                " order by s.startDate";
        List sessions = dp.list(ql);
        
        Session s0 = (Session) sessions.get(0);
        createCalendarActivityPeriods(dp, s0, 
                getCampus(dp, "none"));
    }
    
    /**
     * Creates activity sessions from the calendar configuration table.
     */
    public static void createCalendarActivityPeriods(DbPersistence p, 
            Session session, Campus campus){
        System.out.println("in createCalendarActivityPeriods");
        // Every calendar is processed, oldest update first, whatever session is passed in; the
        // session only stamps newly created activity sessions.
        String ql = "select c from AcademicCalendar c " + 
                " order by c.date_updated";
        List calendars = p.list(ql);
        System.out.println("list of calendars = " + calendars);
        for (Iterator it = calendars.iterator(); it.hasNext();){
            AcademicCalendar ac = (AcademicCalendar) it.next();
            List actsList = ac.getAcademicActivity();
            for (Iterator it1 = actsList.iterator(); it1.hasNext();){
                AcademicActivity act = (AcademicActivity) it1.next();
                // Only activities with scheduled equal to 1 produce records. A calendar lacking a
                // delivery period or a programme delivery type is skipped for each of its
                // scheduled activities.
                if (act.getScheduled() == 1){
                    if (act.getAcademicCalendar().getDeliveryPeriod() == null){
                        System.out.println("not created");
                        continue;
                    }
                    if (act.getAcademicCalendar().getProgrammeDeliveryTypes() == null){
                        System.out.println("not created");
                        continue;
                    }
                    
                    String deliveryPeriodDesc = act.getAcademicCalendar().
                            getDeliveryPeriod().getDELIVERYPERIODDESC();        
                    String programDeliveryDesc = act.getAcademicCalendar()
                            .getProgrammeDeliveryTypes()
                            .getProgrammeDeliveryTypeDesc();
                    
                    System.out.println(deliveryPeriodDesc + ", " + 
                            programDeliveryDesc);
                    
                    // With delivery period description P and delivery type description T, code and
                    // name both become "P, T".
                    String code = deliveryPeriodDesc + ", " + programDeliveryDesc;
                    
                    //save
                    ActivitySession as = p.find(ActivitySession.class, 
                                ac.getId() + "_" + campus.getId());
                    // Ids are deterministic: calendar 7 on campus 3 gives "7_3". Repeated runs
                    // therefore reuse one activity session instead of creating another per call,
                    // and a calendar maps to a single activity session per campus however many
                    // activities it has.
                    if (as == null){
                        System.out.println("Add new activity session. " + code);
                        as = new ActivitySession();
                        as.setId(ac.getId() + "_" + campus.getId()); //the calendar's id and the campus's
                        as.setSession(session);
                        as.setCampus(campus);
                        as.setCode(code);
                        as.setName(code);

                        p.begin();
                        p.persist(as);
                        p.commit();
                    }else{
                        System.out.println("activity session " + code + 
                                " already exist.");
                    }
                    
                    // Dates are keyed per activity and campus the same way, so each scheduled
                    // activity has one date record per campus.
                    ActivitySessionDate asd = p.find(ActivitySessionDate.class, 
                            act.getId() + "_" + campus.getId());
                    boolean add = false;
                    if (asd == null){
                        add = true;
                        asd = new ActivitySessionDate();
                        asd.setId(act.getId() + "_" + campus.getId());
                    }
                    // Start, end and owner are overwritten on existing dates too, so a later run
                    // picks up changed activity dates.
                    asd.setStartDate(act.getStartDate());
                    asd.setEndDate(act.getEndDate());
                    asd.setActivitySession(as);

                    p.begin();
                    // Only a new date is persisted and added to the owner's list; an existing one
                    // is updated by the commit alone. The contains check keeps the list free of a
                    // duplicate entry.
                    if (add){
                        p.persist(asd);
                        if (!as.getDates().contains(asd)){
                            as.getDates().add(asd);
                        }
                    }                                                
                    p.commit();
                }
            }
        }
    }
}
