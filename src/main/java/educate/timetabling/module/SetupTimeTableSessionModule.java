/*
 * Manages timetabling sessions by listing, adding, editing and deleting Session records tagged
 * with pathNo 10000. start renders the full page, while each command that changes data re-queries
 * the tagged set and returns the listSessions.vm fragment. preProcess shares a dd-MM-yyyy
 * formatter with the templates, so dates show in the same form the commands parse.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;
import lombok.SneakyThrows;

public class SetupTimeTableSessionModule extends LebahModule
{
   private DbPersistence persistence;
   private String viewPath;

   public SetupTimeTableSessionModule() 
   {
     persistence = new DbPersistence();
     
     viewPath = "apps/timetabling/sessions";
   }
   
   public void preProcess()
   {
	  // A new SimpleDateFormat is made per request, since the class keeps mutable state while it
	  // formats and parses.
	  context.put("dateFormat",  new SimpleDateFormat("dd-MM-yyyy"));  
   }
   
   public String start()
   {
	   // Only sessions with pathNo 10000 are listed, the value addSession assigns, so sessions
	   // created here appear and other sessions do not.
	   List sessionList = persistence.list("select s from Session s where s.pathNo = 10000 order by s.startDate");
	   context.put("sessions", sessionList);

	   return viewPath + "/start.vm";
   }
   
   @Command("addSession")
   @SneakyThrows
   public String addSession()
   {
	  // Both dates are parsed before the transaction begins, so a bad date ends the command
	  // through @SneakyThrows before anything is written. Parsing is lenient by default, so an
	  // out-of-range day or month rolls over rather than failing.
	  Date startDate = new SimpleDateFormat("dd-MM-yyyy").parse( getParam("startDate") );
	  
	  Date endDate = new SimpleDateFormat("dd-MM-yyyy").parse( getParam("endDate") );
	  
	  
	  persistence.begin();
	
	  Session session = new Session();
	  session.setPathNo(10000);
	  // The code parameter serves as both id and code, so it must not already be a session id.
	  session.setId( getParam("code") );
	  session.setCode( getParam("code") );
	  session.setName(getParam("name"));
	  session.setStartDate(startDate);
	  session.setEndDate(endDate);
	  
      persistence.persist(session);
      persistence.commit();
      
	   List sessionList = persistence.list("select s from Session s where s.pathNo = 10000 order by s.startDate");
	   context.put("sessions", sessionList);

	   return viewPath + "/listSessions.vm";
   }
   
   
   @Command("deleteSession")
   public String deleteSession()
   {
	  String sessionId = getParam("sessionId");
	  // sessionId must match an existing session, because the find result is passed straight to
	  // remove.
	  Session session = persistence.find(Session.class, sessionId);
	  
	  persistence.begin();
      persistence.remove(session);
      persistence.commit();
      
      List sessionList = persistence.list("select s from Session s where s.pathNo = 10000 order by s.startDate");
	  context.put("sessions", sessionList);
      
      return viewPath + "/listSessions.vm";
      
   }
   
   
   @Command("editSession")
   public String editSession()
   {
	  String sessionId = getParam("sessionId");
	  Session session = persistence.find(Session.class, sessionId);
	  
	  context.put("session", session);
	  
      return viewPath + "/edit.vm";
   }
   
   
   @Command("saveSession")
   @SneakyThrows
   public String saveSession()
   {
	  String sessionId = getParam("sessionId");
	  Session session = persistence.find(Session.class, sessionId);
      
	  // Dates are parsed before begin, so a parse failure leaves no transaction open.
	  Date startDate = new SimpleDateFormat("dd-MM-yyyy").parse( getParam("sessionStartDate") );
	  
	  Date endDate = new SimpleDateFormat("dd-MM-yyyy").parse( getParam("sessionEndDate") );
	  
	  persistence.begin();
	  
	  // Only code, name and dates change; the id taken from the original code stays, so after a
	  // code edit the id and code differ. No persist call is made: the found session is changed
	  // between begin and commit.
	  session.setCode(getParam("sessionCode") );
	  session.setName( getParam("sessionName") );
	  session.setStartDate( startDate );
	  session.setEndDate( endDate );
	  
	  persistence.commit();
	  
	  List sessionList = persistence.list("select s from Session s where s.pathNo = 10000 order by s.startDate");
      context.put("sessions", sessionList);
      
	  return viewPath + "/listSessions.vm";
   }
   
}
