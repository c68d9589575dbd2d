/*
 * A JPA entity grouping subjects into one set, with an id generated on first save when none is
 * set.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.Subject;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class EquivalentSubjectGroup {
	@Id
	private String id;
	/**
	 * Many-to-many, so one subject may sit in several groups.
	 */
	@ManyToMany
	private List<Subject> subjects = new ArrayList<Subject>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
