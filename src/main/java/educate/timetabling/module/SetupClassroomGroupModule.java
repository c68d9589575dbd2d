package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Program;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

/**
 * Admin screens for grouping classrooms under a program; every view lives under basePath.
 */
public class SetupClassroomGroupModule extends LebahModule {
	private DbPersistence dbPersistence = new DbPersistence();
	private String basePath = "apps/setupClassroomGroup";
	
	public String start() {
		// Programs are listed by name so the start page can offer them in alphabetical order.
		List programs = 
			dbPersistence.list("select p from Program p order by p.name");
		context.put("programs", programs);
		return basePath + "/start.vm";
	}

	@Command("addClassroomGroup")
	public String addClassroomGroup() {
		String programId = getParam("programId");
		Program program = (Program) dbPersistence.find(Program.class, programId);
		context.put("program", program);
		return basePath + "/addClassroomGroup.vm";
	}
	
	@Command("saveClassroomGroup")
	public String saveClassroomGroup() {
		String programId = getParam("programId");
		Program program = (Program) dbPersistence.find(Program.class, programId);
		String groupName = getParam("groupName");
		String studyModeType = getParam("studyModeType");
		String groupSize = getParam("groupSize");
		return basePath + "/listPrograms.vm";
	}
}
