/*
 * A JPA entity for a timetable user: a user id, name, email and portal role, linked to AIM
 * campuses, AIM departments, campuses and departments. Each of the four links is a one-way
 * many-to-many; its id is generated on first save when unset.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.PrePersist;

import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class TimetableUser {
	@Id
	private String id;
	private String userId;
	private String name;
	private String email;
	private String portalRole;
	@ManyToMany
	private List<AIMCampus> aimCampuses = new ArrayList<AIMCampus>();
	@ManyToMany
	private List<AIMDepartment> aimDepartments = new ArrayList<AIMDepartment>();
	@ManyToMany
	private List<Campus> campuses = new ArrayList<Campus>();
	@ManyToMany
	private Collection<Department> departments = new ArrayList<Department>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
