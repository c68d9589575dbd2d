/*
 * A named type of academic activity; its id is generated when persisted without one.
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
public class AcademicActivityType {
	@Id
	private String id;
	private String name;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
