/*
 * A JPA entity for a coded, named teacher group whose table also holds the teaching limits and
 * daily hours of the mapped superclass; its id is generated on first save when unset.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;

import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class TeacherGroup extends TeachingPreferences {
	@Id
	private String id;
	private String code;
	private String name;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
