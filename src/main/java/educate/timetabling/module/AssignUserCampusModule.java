/*
 * Portal module for keeping, per user id, a set of campuses the user is assigned to. preProcess
 * puts the campus list into the context before every handler. getUser creates an empty assignment
 * record on first lookup, and the other commands expect that record to exist. Campuses are added
 * or removed on the loaded record's collection, and a begin–commit pair with nothing in between
 * follows to write the change.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.UserCampusAssign;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class AssignUserCampusModule extends LebahModule
{
	private DbPersistence persistence = new DbPersistence();
	private String modulePath = "apps/timetabling2/assignUserCampus";
	
	public AssignUserCampusModule()
	{
	}
	
	public void preProcess()
	{
		System.out.println(command);
		// Sorted by the campus's state code for the template's choices.
		List campusList = persistence.list("select c from Campus c order by c.state.code");
		context.put("campusList", campusList);
	}
	
	public String start()
	{
		return modulePath + "/start.vm";
	}
	
	@Command("getUser")
	public String getUser()
	{
		String userId = getParam("userId");
		
		UserCampusAssign userCampusAssign = persistence.find(UserCampusAssign.class, userId);
		// A first visit creates and commits the record so later commands can find it by the same
		// user id.
		if(userCampusAssign == null)
		{
			userCampusAssign = new UserCampusAssign();
			
			userCampusAssign.setId(userId); // userId doubles as the primary key
			userCampusAssign.setUserId(userId);
			persistence.begin();
			persistence.persist(userCampusAssign);
			persistence.commit();
		}
		
		context.put("userCampusAssign", userCampusAssign);
		
		return modulePath + "/getUser.vm";
	}	
	
	@Command("saveCampuses")
	public String saveCampuses()
	{
		String userId = getParam("userId");

		UserCampusAssign userCampusAssign = persistence.find(UserCampusAssign.class, userId);
		context.put("userCampusAssign", userCampusAssign);
		
		String[] campusIds = request.getParameterValues("campusIds");
		
		// Only adds ticked campuses that are not yet present; unticked ones stay assigned. Nothing
		// is committed when none are ticked.
		if(campusIds != null)
		{
			for(String campusId : campusIds)
			{
				Campus campus = persistence.find(Campus.class, campusId);
				// The contains check keeps the collection free of duplicates.
				if(!userCampusAssign.getCampuses().contains(campus))
				{
					userCampusAssign.getCampuses().add(campus);
				}
			}
			
			// The change was made on the loaded entity before begin; this commit is what must
			// write it.
			persistence.begin();
			persistence.commit();
		}

		return modulePath + "/getUser.vm";
	}
	
	@Command("assignCampus")
	public String assignCampus()
	{
		String userId = getParam("userId");

		// If find returns null, as for a user never opened through getUser, getCampuses below
		// throws.
		UserCampusAssign userCampusAssign = persistence.find(UserCampusAssign.class, userId);
		context.put("userCampusAssign", userCampusAssign);
		
		String campusId = getParam("campusId");
		Campus campus = persistence.find(Campus.class, campusId);
		if(!userCampusAssign.getCampuses().contains(campus))
		{
			userCampusAssign.getCampuses().add(campus);
		}
		
		persistence.begin();
		persistence.commit();

		return modulePath + "/getUser.vm";
	}
	
	@Command("removeCampus")
	public String removeCampus()
	{
		String userId = getParam("userId");

		UserCampusAssign userCampusAssign = persistence.find(UserCampusAssign.class, userId);
		context.put("userCampusAssign", userCampusAssign);
		
		String deleteCampusId = getParam("deleteCampusId");
		Campus campus = persistence.find(Campus.class, deleteCampusId);
		// Removes only the one campus named by deleteCampusId per call.
		if(userCampusAssign.getCampuses().contains(campus))
		{
			userCampusAssign.getCampuses().remove(campus);
		}
		
		persistence.begin();
		persistence.commit();

		return modulePath + "/getUser.vm";
	}
}
