/*
 * Puts every Program, ordered by name, into the context as "programs" and shows the start view
 * under apps/setupProgram; the class defines no commands.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;

import java.util.List;

import lebah.portal.action.LebahModule;

public class SetupProgramModule extends LebahModule {
	private DbPersistence dbPersistence = new DbPersistence();
	private String basePath = "apps/setupProgram";
	
	public String start() {
		List programs = 
			dbPersistence.list("select p from Program p order by p.name");
		context.put("programs", programs);
		
		return basePath + "/start.vm";
	}

}
