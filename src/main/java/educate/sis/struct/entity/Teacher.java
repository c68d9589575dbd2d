/*
 * A teacher with a code, name, user id, campus and groups, extending TeachingPreferences.
 */
package educate.sis.struct.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.TeacherGroup;
import educate.timetabling.entity.TeachingPreferences;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Teacher extends TeachingPreferences {
	@Id
	private String id;
	private String code;
	private String name;
	private String userId;
	@ManyToOne
	private AIMCampus campus;
	/**
	 * The faculty field holds an AIMDepartment, not a Faculty entity.
	 */
	@ManyToOne
	private AIMDepartment faculty;
	/**
	 * Owning side of the link to teacher groups.
	 */
	@ManyToMany
	private Collection<TeacherGroup> teacherGroups = new ArrayList<TeacherGroup>();

	/**
	 * Generates an id from UniqueID only when none is set before persisting.
	 */
	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
