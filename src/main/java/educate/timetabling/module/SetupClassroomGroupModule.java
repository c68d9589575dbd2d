/*
 * Lets a user pick a programme, open a form for a new classroom group under it, and save that
 * group as a ClassroomGroupFaculty record. start lists every Program by name. addClassroomGroup
 * loads the chosen Program and the study modes for the form. saveClassroomGroup reads the form,
 * builds the group and persists it in one transaction, then reloads the programme list. Each
 * method returns a Velocity template path under basePath.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.StudyMode;
import educate.timetabling.entity.ClassroomGroupFaculty;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupClassroomGroupModule extends LebahModule {
	private DbPersistence dbPersistence = new DbPersistence();
	private String basePath = "apps/setupClassroomGroup";
	
	public String start() {
		List programs = 
			dbPersistence.list("select p from Program p order by p.name");
		context.put("programs", programs);
		return basePath + "/start.vm";
	}

	@Command("addClassroomGroup")
	public String addClassroomGroup() {
		String programId = getParam("programId");
		Program program = dbPersistence.find(Program.class, programId);
		context.put("program", program);
		context.put("studyModes", dbPersistence.list("select m from StudyMode m order by m.code"));
		return basePath + "/addClassroomGroup.vm";
	}
	
	@Command("saveClassroomGroup")
	public String saveClassroomGroup() {
		String programId = getParam("programId");
		Program program = dbPersistence.find(Program.class, programId);
		String groupName = getParam("groupName");
		String studyModeType = getParam("studyModeType");
		String groupSize = getParam("groupSize");
		// The program keeps such groups as faculty groups of the programme and its department.
		ClassroomGroupFaculty group = new ClassroomGroupFaculty();
		group.setCode(groupName);
		group.setName(groupName);
		group.setProgram(program);
		group.setDepartment(program.getDepartment());
		group.setStudyMode(dbPersistence.find(StudyMode.class, studyModeType));
		// Integer.parseInt throws NumberFormatException when groupSize is empty or not a number;
		// this happens before begin(), so nothing is stored in that case.
		group.setSize(Integer.parseInt(groupSize));
		group.setCampus(UserUtil.getCampus(request, dbPersistence));
		dbPersistence.begin();
		dbPersistence.persist(group);
		dbPersistence.commit();
		// start() is called only to put the refreshed "programs" list into the context; its
		// returned path is dropped in favour of listPrograms.vm.
		start();
		return basePath + "/listPrograms.vm";
	}
}
