/*
 * Lists LearningActivityType rows by name under the context key "academicActivityTypes", adds a
 * type from the name parameter, and renames one from its per-row "name_<id>" field. Adding returns
 * the refreshed list view; renaming returns update.vm.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.LearningActivityType;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupLearningActivityTypeModule extends LebahModule {
	private DbPersistence dbPersistence = new DbPersistence();
	private String basePath = "apps/timetabling2/setupLearningActivityType";
	
	public String start() {
		// A failure while listing is printed and start.vm is still returned, then without the list
		// in the context.
		try {
			listLearningActivityTypes();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return basePath + "/start.vm";
	}
	
	@Command("listLearningActivityTypes")
	public String listLearningActivityTypes() {
		List academicActivityTypes = dbPersistence.list("select a from LearningActivityType a order by a.name");
		context.put("academicActivityTypes", academicActivityTypes);
		return basePath + "/academicActivityTypeList.vm";
	}
	
	@Command("addLearningActivityType")
	public String addLearningActivityType() {
		LearningActivityType academicActivityType = new LearningActivityType();
		String name = getParam("name");
		academicActivityType.setName(name);
		
		dbPersistence.begin();
		dbPersistence.persist(academicActivityType);
		dbPersistence.commit();
		
		return listLearningActivityTypes();
	}
	
	@Command("updateName")
	public String updateName() {
		String academicActivityTypeId = getParam("academicActivityTypeId");
		LearningActivityType academicActivityType = dbPersistence.find(LearningActivityType.class, academicActivityTypeId);
		
		String name = getParam("name_" + academicActivityTypeId);
		// The name is set before begin; the begin/commit pair that follows does no other work, so
		// the commit is the only write step for this change.
		academicActivityType.setName(name);
		
		dbPersistence.begin();
		dbPersistence.commit();
		
		return basePath + "/update.vm";
	}
	
}
