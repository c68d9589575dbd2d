/*
 * A named, ordered set of classroom templates.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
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
public class ClassroomCluster {
	@Id
	private String id;
	private String code;
	private String name;
	private int sequence;
	@ManyToMany
	private List<ClassroomTemplate> classrooms = new ArrayList<ClassroomTemplate>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}

	/**
	 * Matches by id, not by object, so a separate copy of a template counts. A list entry with a
	 * null id throws, and a template with a null id gives false.
	 */
	public boolean isExists(ClassroomTemplate template) {
		for (ClassroomTemplate c : classrooms) {
			if (c.getId().equals(template.getId())) {
				return true;
			}
		}
		return false;
	}
}
