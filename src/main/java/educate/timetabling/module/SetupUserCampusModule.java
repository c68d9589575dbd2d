/*
 * Portal module for assigning users to campuses. Every view puts the campus list, ordered by state
 * name, into the template context. start lists all assignments. assignUserCampus creates or
 * updates a user's UserCampus record, and deleteUserCampus removes one. Both commands re-query the
 * list and render the list fragment.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.UserCampus;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupUserCampusModule extends LebahModule {
	private DbPersistence persistence;
	private String basePath = "apps/timetabling2/setupUserCampus";
	
	public SetupUserCampusModule() {
		persistence = new DbPersistence();
	}
	
	public void preProcess() {
		System.out.println("command = " + command);
		
		List campuses = persistence.list("select c from Campus c order by c.state.name");
		context.put("campuses", campuses);
	}
	
	public String start() {
		List userCampusList = persistence.list("select uc from UserCampus uc order by uc.userId");
		context.put("userCampusList", userCampusList);
		
		return basePath + "/start.vm";
	}
	
	@Command("assignUserCampus")
	public String assignUserCampus() {
		// The raw id is stored on the record. Only the copy used inside the query text is escaped.
		String userId = getParam("userId");
		Campus campus = persistence.find(Campus.class, getParam("campusId"));
		
		// escape quotes so the parameter cannot alter the query
		String safeUserId = userId == null ? null : userId.replace("'", "''");
		UserCampus uc = (UserCampus) persistence.get("select uc from UserCampus uc where uc.userId = '" + safeUserId + "'");
		// Only a new object is passed to persist. An existing one is changed in place and written
		// by the commit.
		boolean newObj = false;
		if (uc == null) {
			uc = new UserCampus();
			newObj = true;
		}
		uc.setUserId(userId);
		uc.setCampus(campus);
		
		persistence.begin();
		if (newObj) {
			persistence.persist(uc);
		}
		persistence.commit();
		
		// Re-read after the commit so the fragment includes the change just made.
		List userCampusList = persistence.list("select uc from UserCampus uc order by uc.userId");
		context.put("userCampusList", userCampusList);
		
		return basePath + "/userCampusList.vm";
	}
	
	@Command("deleteUserCampus")
	public String deleteUserCampus() {
		// The row is looked up by the userCampusId request parameter before removal.
		UserCampus uc = persistence.find(UserCampus.class, getParam("userCampusId"));
		
		persistence.begin();
		persistence.remove(uc);
		persistence.commit();
		
		List userCampusList = persistence.list("select uc from UserCampus uc order by uc.userId");
		context.put("userCampusList", userCampusList);
		
		return basePath + "/userCampusList.vm";
	}
}
