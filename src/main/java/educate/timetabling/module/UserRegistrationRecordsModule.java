/*
 * Record screen for timetable users. save copies the form fields and the selected AIM campuses and
 * departments into the entity, then maps each AIM selection to the matching timetable Campus and
 * Department rows. afterSave then creates the portal login account or updates it, and replaces its
 * secondary roles. For a new user, the first selected campus also becomes the user's default
 * UserCampus. begin and getRelatedData load the lookup lists for the form, and listDepartments
 * serves the departments of the chosen campuses.
 */
package educate.timetabling.module;

import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Department;
import educate.timetabling.entity.TimetableUser;
import educate.timetabling.entity.UserCampus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lebah.portal.action.Command;
import lebah.portal.db.RegisterUser;
import lebah.portal.db.RoleData;
import lebah.portal.db.User;
import lebah.portal.db.UserData;
import lebah.template.LebahRecordTemplateModule;

public class UserRegistrationRecordsModule extends LebahRecordTemplateModule<TimetableUser> {

	public Class getIdType() {
		return String.class;
	}

	@Override
	public void afterSave(TimetableUser ttu) {
		try {
			String name = ttu.getName();
			String userId = ttu.getUserId();
			// a new account gets a random password; an edit keeps the one it has
			User portalUser = UserData.getUser(userId);
			String password = portalUser != null ? portalUser.getPassword() : UUID.randomUUID().toString();
			String role = ttu.getPortalRole();
			// add returning false is taken to mean the account already exists, so it is updated
			// instead with the same values.
			if (!RegisterUser.add(name, userId, password, role, "default.css")) {
				RegisterUser.update(name, userId, password, role, "default.css");
			}

			String[] roles = request.getParameterValues("secondaryRoles");
			// When no secondary role is ticked, an empty array is passed, so all existing
			// secondary roles are cleared.
			if (roles != null)
				UserData.updateSecondaryRoles(userId, roles);
			else
				UserData.updateSecondaryRoles(userId, new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void beforeSave() {

	}

	public void begin() {
		setOrderBy("name");
		context.put("states",
				db.list("select s from educate.timetabling.entity.State s order by s.code"));

		try {
			// If the roles cannot be loaded, the error is printed and "roles" is left out of the
			// context.
			context.put("roles", RoleData.getRoles());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		context.put("campuses", db.list("select c from educate.timetabling.entity.AIMCampus c order by c.name"));
		context.put("departments", db.list("select d from educate.timetabling.entity.AIMDepartment d order by d.name"));
	}

	@Override
	public boolean delete(TimetableUser ttu) throws Exception {
		// Returns false without touching the record.
		return false;
	}

	public String getPath() {
		return "apps/timetabling/userRegistrationRecord";
	}

	public Class<TimetableUser> getPersistenceClass() {
		return TimetableUser.class;
	}

	@Override
	public void getRelatedData(TimetableUser ttu) {
		
		context.put("campuses", db.list("select c from educate.timetabling.entity.AIMCampus c order by c.name"));
		context.put("departments", db.list("select d from educate.timetabling.entity.AIMDepartment d order by d.name"));
		
		try {
			User portalUser = UserData.getUser(ttu.getUserId());
			context.put("portalUser", portalUser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void save(TimetableUser ttu) throws Exception {
		ttu.setUserId(getParam("userId"));
		ttu.setName(getParam("name"));
		ttu.setEmail(getParam("email"));
		ttu.setPortalRole(getParam("role"));
		
		saveCampusAndDepartment(ttu);
	}
	
	/**
	 * Each selection list is replaced only when the form sent it. If campusIds or departmentIds is
	 * absent, the user keeps the campuses or departments stored before.
	 */
	private void saveCampusAndDepartment(TimetableUser ttu) {

		System.out.println("save selected campuses");
		String[] campusIds = request.getParameterValues("campusIds");
		if (campusIds != null) {
			
			AIMCampus firstCampus = null;

			if (!isNew) {
				// remove old
				List<AIMCampus> list = new ArrayList<AIMCampus>();
				// Removing entries from the collection while iterating it would throw
				// ConcurrentModificationException, so the old entries are copied into a separate
				// list first.
				list.addAll(ttu.getAimCampuses());
				for (AIMCampus c : list) {
					ttu.getAimCampuses().remove(c);
				}
			}
			
			int i = 0;

			for (String campusId : campusIds) {
				i++;
				AIMCampus campus = db.find(AIMCampus.class, campusId);
				// The first submitted id decides the default campus, even if its lookup returns
				// null; in that case no default is assigned.
				if (i == 1) {
					firstCampus = campus;
				}
				if (campus != null) {
					System.out.println(campus.getName());
					if (ttu.getAimCampuses() == null) {
						ttu.setAimCampuses(new ArrayList<AIMCampus>());
					}
					ttu.getAimCampuses().add(campus);
				}
			}
			
			if (isNew && firstCampus != null) {
				// assign first campus on the list as default
				Campus campus = (Campus) db.get("select c from Campus c where c.aimCampus.id = '"+firstCampus.getId()+"'");
				if (campus != null) {
					try {
						assignUserCampus(ttu.getUserId(), campus);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
			}
		}
		
		System.out.println("save selected departments.");
		String[] departmentIds = request.getParameterValues("departmentIds");
		if (departmentIds != null) {
			
			if (!isNew) {
				// remove old
				List<AIMDepartment> list = new ArrayList<AIMDepartment>();
				list.addAll(ttu.getAimDepartments());
				for (AIMDepartment d : list) {
					ttu.getAimDepartments().remove(d);
				}
			}
			
			for (String departmentId : departmentIds) {
				AIMDepartment department = db.find(AIMDepartment.class, departmentId);
				if (department != null) {
					if (ttu.getAimDepartments() == null) {
						ttu.setAimDepartments(new ArrayList<AIMDepartment>());
					}
					ttu.getAimDepartments().add(department);
				}
			}
		}
		
		
		saveCampusAndDepartmentMapped(ttu);
	}
	
	/**
	 * Rebuilds the user's timetable campuses and departments from the AIM selections. An AIM
	 * campus or department can map to several timetable rows, or to none, and all matches are
	 * added.
	 */
	private void saveCampusAndDepartmentMapped(TimetableUser ttu) {

		// map selected AIM campuses to timetable campuses
		
		System.out.println("save mapped campus and departments");
		
		List<AIMCampus> aimCampuses = ttu.getAimCampuses();
		if (aimCampuses.size() > 0) {
			
			if (!isNew) {
				// remove old
				List<Campus> list = new ArrayList<Campus>();
				list.addAll(ttu.getCampuses());
				if (ttu.getCampuses() != null) {
					for (Campus c : list) {
						ttu.getCampuses().remove(c);
					}
				}
			}
			
			List<Campus> campuses = new ArrayList<Campus>();
			for (AIMCampus aimCampus : aimCampuses) {
				List<Campus> list = db.list("select c from educate.timetabling.entity.Campus c where c.aimCampus.id = '"+aimCampus.getId()+"'");
				campuses.addAll(list);
			}
			
			if (ttu.getCampuses() == null) {
				ttu.setCampuses(new ArrayList<Campus>());
			}
				
			if (campuses.size() > 0) {
				for (Campus c : campuses) {
					ttu.getCampuses().add(c);
				}
			}
		}
		
		// map selected AIM departments to timetable departments
		
		List<AIMDepartment> aimDepartments = ttu.getAimDepartments();
		if (aimDepartments.size() > 0) {
			
			if (!isNew) {
				// remove old
				List<Department> list = new ArrayList<Department>();
				list.addAll(ttu.getDepartments());
				for (Department d : list) {
					ttu.getDepartments().remove(d);
				}
			}
			
			List<Department> departments = new ArrayList<Department>();
			for (AIMDepartment aimDepartment : aimDepartments) {
				List<Department> list = db.list("select d from educate.timetabling.entity.Department d where d.aimDepartment.id = '"+aimDepartment.getId()+"'");
				departments.addAll(list);
			}
			
			if (departments.size() > 0) {
				for (Department d : departments) {
					ttu.getDepartments().add(d);
				}
			}
		}
	}
	
	/**
	 * Each user has a single UserCampus record. An existing record is repointed to the new campus;
	 * if there is none, a new record is created and persisted. A commit failure is printed and not
	 * rethrown.
	 */
	public void assignUserCampus(String userId, Campus campus) {

		System.out.println("Assign campus to user " + campus.getName());

		String stm = "select uc from UserCampus uc where uc.userId = :userId";
		Hashtable h = new Hashtable();
		h.put("userId", userId);
		List<UserCampus> found = db.list(stm, h);
		UserCampus userCampus = found.isEmpty() ? null : found.get(0);

		boolean add = false;
		if (userCampus == null) {
			userCampus = new UserCampus();
			add = true;
		}
		userCampus.setUserId(userId);
		userCampus.setCampus(campus);
		db.begin();
		// Only a new record needs persist; for an existing one, the changed fields are written by
		// the commit.
		if (add) {
			db.persist(userCampus);
		}
		try {
			db.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The search form's find_userId and find_name values become the criteria for the userId and
	 * name fields.
	 */
	public Map<String, Object> searchCriteria() throws Exception {
		Map<String, Object> m = new HashMap<String, Object>();

		m.put("userId", getParam("find_userId"));
		m.put("name", getParam("find_name"));

		return m;
	}

	@Command("listDepartments")
	public String listDepartments() throws Exception {
		
		String ttUserId = getParam("ttUserId");
		TimetableUser ttUser = db.find(TimetableUser.class, ttUserId);
		context.put("r", ttUser);
		
		List<Campus> campusList = new ArrayList<Campus>();
		context.put("campusList", campusList);
		
		Map<String, List<Department>> mapDepartments = new HashMap<String, List<Department>>();
		context.put("mapDepartments", mapDepartments);
		
		// Each department list is keyed by the campus id exactly as it was submitted, and its
		// departments are found through their division's campus and sorted by name.
		String[] campusIds = request.getParameterValues("campusIds");
		if (campusIds != null) {
			for (String campusId : campusIds) {
				Campus campus = db.find(Campus.class, campusId);
				campusList.add(campus);
				List<Department> departments = db.list("select d from educate.timetabling.entity.Department d " +
				"where d.division.campus.id = '"+campus.getId()+"' order by d.name");
						
				mapDepartments.put(campusId, departments);
			}
		}
		
		return getPath() + "/departments.vm";
	}
}
