/*
 * Maintains faculty classroom groups for the campus that UserUtil resolves from the request.
 * preProcess runs on each request, storing that campus and its state and putting both into the
 * context. Every command then reads the campus field. listGroups builds each faculty's list of
 * groups at that campus, keyed by faculty id, and the add and delete commands redisplay that
 * listing.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Faculty;
import educate.sis.struct.entity.StudyMode;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassroomGroupFaculty;
import educate.timetabling.entity.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupClassroomGroupFacultyModule extends LebahModule {

	private DbPersistence db = new DbPersistence();
	private String path = "apps/setupClassroomGroupFaculty";
	private Campus campus;
	private State state;

	@Override
	public void preProcess() {
		campus = UserUtil.getCampus(request, db);
		// If UserUtil yields no campus, the request fails here, before any command runs.
		state = campus.getState();

		context.put("campus", campus);
		context.put("state", state);
	}

	@Override
	public String start() {
		try {
			listGroups();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return path + "/start.vm";
	}

	@Command("listGroups")
	public String listGroups() {
		String h = "select m from StudyMode m order by m.code";
		List<StudyMode> studyModes = db.list(h);
		context.put("studyModes", studyModes);

		h = "select f from Faculty f order by f.name";
		List<Faculty> faculties = db.list(h);
		context.put("faculties", faculties);

		Map<String, List<ClassroomGroupFaculty>> groupMapper = new HashMap<String, List<ClassroomGroupFaculty>>();
		// The map goes into the context empty and is filled afterwards; the view sees the entries
		// because it holds the same map.
		context.put("groupMapper", groupMapper);

		for (Faculty faculty : faculties) {
			// One query per faculty, and every faculty gets an entry, even one with no group at
			// this campus.
			String k = "select g from ClassroomGroupFaculty g where g.faculty.id = '" + faculty.getId() + "' and g.campus.id = '" + campus.getId() + "' ";
			List<ClassroomGroupFaculty> groups = db.list(k);
			groupMapper.put(faculty.getId(), groups);
		}

		return path + "/listGroups.vm";
	}

	@Command("addGroup")
	public String addGroup() {
		String facultyId = getParam("facultyId");
		Faculty faculty = db.find(Faculty.class, facultyId);

		// Fields are suffixed with the faculty id, e.g. code_12 and name_12 for faculty 12, so
		// each faculty row has its own add form.
		String code = getParam("code_" + facultyId);
		String name = getParam("name_" + facultyId);
		String studyModeId = getParam("studyModeId_" + facultyId);
		StudyMode studyMode = db.find(StudyMode.class, studyModeId);

		ClassroomGroupFaculty group = new ClassroomGroupFaculty();
		group.setCode(code);
		group.setName(name);
		group.setStudyMode(studyMode);
		group.setFaculty(faculty);
		// New groups always belong to the campus resolved in preProcess, not to one named in the
		// request.
		group.setCampus(campus);
		db.begin();
		db.persist(group);
		db.commit();

		return listGroups();
	}

	@Command("updateGroup")
	public String updateGroup() {
		String groupId = getParam("groupId");
		ClassroomGroupFaculty group = db.find(ClassroomGroupFaculty.class, groupId);

		String code = getParam("code_" + groupId);
		String name = getParam("name_" + groupId);
		String studyModeId = getParam("studyModeId_" + groupId);
		StudyMode studyMode = db.find(StudyMode.class, studyModeId);

		db.begin();
		group.setCode(code);
		group.setName(name);
		group.setStudyMode(studyMode);
		db.commit();

		// Edits answer with an empty view instead of redrawing the listing.
		return path + "/empty.vm";
	}

	@Command("deleteGroup")
	public String deleteGroup() {
		String groupId = getParam("groupId");
		ClassroomGroupFaculty group = db.find(ClassroomGroupFaculty.class, groupId);

		// check join table
		String escapedGroupId = groupId == null ? null : groupId.replace("'", "''");
		// Quotes are doubled as in the campus setup module; the group is deleted only when no
		// ClassroomTemplateGroup lists it among its faculty groups, and otherwise nothing happens.
		String h = "select t from ClassroomTemplateGroup t Join t.facultyGroups g where g.id = '" + escapedGroupId + "'";
		List<?> templateGroups = db.list(h);
		if (templateGroups.size() == 0) {
			db.begin();
			db.remove(group);
			db.commit();
		}

		return listGroups();
	}
}
