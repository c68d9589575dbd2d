/*
 * Walks a State, Campus and Faculty hierarchy and lets the user add or rename faculties under a
 * campus. start shows the states. listCampuses and listFaculties each take the parent id from the
 * request, put the parent and its children, ordered by name, into the context, and return the next
 * level's view. addFaculty and updateFaculty write in one transaction and then reuse
 * listFaculties, which reads campusId from the request again, so that parameter decides which list
 * is shown.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Faculty;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupFacultiesModule extends LebahModule {
	private DbPersistence dbPersistence = new DbPersistence();
	private String basePath = "apps/timetabling2/setupFaculties";
	
	public String start() {
		// Only the states in the context are wanted here; listStates's returned path is dropped
		// for start.vm.
		listStates();
		return basePath + "/start.vm";
	}
	
	@Command("listStates")
	public String listStates() {
		// The fully qualified name selects the timetabling State entity in the query.
		List states = dbPersistence.list("select s from educate.timetabling.entity.State s order by s.name");
		context.put("states", states);
		return basePath + "/listStates.vm";
	}
	
	@Command("listCampuses")
	public String listCampuses() {
		String stateId = getParam("stateId");
		State state = dbPersistence.find(State.class, stateId);
		context.put("state", state);
		
		// quotes doubled for the query string literal
		String safeId = String.valueOf(stateId).replace("'", "''");
		List campuses = dbPersistence.list("select c from educate.timetabling.entity.Campus c where c.state.id = '"+safeId+"' order by c.name");
		context.put("campuses", campuses);
		
		return basePath + "/listCampuses.vm";
	}
	
	@Command("listFaculties")
	public String listFaculties() {
		String campusId = getParam("campusId");
		Campus campus = dbPersistence.find(Campus.class, campusId);
		context.put("campus", campus);
		
		// quotes doubled for the query string literal
		String safeId = String.valueOf(campusId).replace("'", "''");
		List faculties = dbPersistence.list("select f from Faculty f where f.campus.id = '"+safeId+"' order by f.name");
		context.put("faculties", faculties);
		
		return basePath + "/listFaculties.vm";
	}
	
	@Command("addFaculty")
	public String addFaculty() {
		String campusId = getParam("campusId");
		Campus campus = dbPersistence.find(Campus.class, campusId);
		context.put("campus", campus);
		
		String code = getParam("code");
		String name = getParam("name");
		
		Faculty faculty = new Faculty();
		faculty.setCode(code);
		faculty.setName(name);
		faculty.setCampus(campus);
		
		dbPersistence.begin();
		dbPersistence.persist(faculty);
		dbPersistence.commit();
		
		// Reads the same campusId parameter, so the list returned includes the faculty just added.
		return listFaculties();
	}
	
	@Command("updateFaculty")
	public String updateFaculty() {
		String facultyId = getParam("facultyId");
		Faculty faculty = dbPersistence.find(Faculty.class, facultyId);
		
		String code = getParam("code");
		String name = getParam("name");
		
		dbPersistence.begin();
		faculty.setCode(code);
		faculty.setName(name);
		dbPersistence.commit();
		
		// The list shown is for whatever campusId the request carries; the faculty's own campus is
		// not consulted.
		return listFaculties();
	}
}
