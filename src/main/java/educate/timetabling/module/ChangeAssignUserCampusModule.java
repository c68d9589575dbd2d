/*
 * Portal module where the logged-in user picks the campus they work on, stored as one UserCampus
 * row per user id. preProcess reads the login from the session and must run first, since start and
 * assignUserCampus use the userId field it sets. assignUserCampus updates or creates the row, then
 * shows every user's choice.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;
import educate.timetabling.entity.TimetableUser;
import educate.timetabling.entity.UserCampus;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class ChangeAssignUserCampusModule extends LebahModule
{
	private DbPersistence persistence = new DbPersistence();
	private String modulePath = "apps/timetabling2/changeAssignUserCampus";
	private Campus campus;
	private State state;
	private String userId;
	
	public ChangeAssignUserCampusModule()
	{
	}
	
	public void preProcess()
	{
		// Login id stored under the session attribute _portal_login.
		userId = (String)request.getSession().getAttribute("_portal_login");	
		TimetableUser user = (TimetableUser)persistence.get("select u from TimetableUser u where u.userId = '" + userId + "'");
		if(user == null)
		{
			context.remove("user");
		}
		
		context.put("user", user);
	}
	
	public String start()
	{
		campus = UserUtil.getCampus(request, persistence);
		// With no campus, state keeps whatever this instance held before, since it is a field.
		if(campus != null) state = campus.getState();
		context.put("campus", campus);
		context.put("state", state);
		
		UserCampus userCampus = (UserCampus)persistence.get("select uc from UserCampus uc where uc.userId = '" + userId + "'");
		context.put("userCampus", userCampus);
		
		return modulePath + "/start.vm";
	}
	
	@Command("assignUserCampus")
	public String assignUserCampus()
	{
		Campus campus = persistence.find(Campus.class, getParam("campusId"));

		UserCampus userCampus = (UserCampus)persistence.get("select uc from UserCampus uc where uc.userId = '" + userId + "'");
		context.put("userCampus", userCampus);
		
		// An existing row is changed in place and written at commit; only a new row needs persist.
		boolean create = false;
		if(userCampus == null)
		{
			userCampus = new UserCampus();
			create = true;
		}
	
		userCampus.setUserId(userId);
		userCampus.setCampus(campus);
		
		persistence.begin();
		if(create) persistence.persist(userCampus);
		persistence.commit();
		
		List userCampusList = persistence.list("select uc from UserCampus uc order by uc.userId");
		context.put("userCampusList", userCampusList);
		
		return modulePath + "/userCampusList.vm";
	}

}
