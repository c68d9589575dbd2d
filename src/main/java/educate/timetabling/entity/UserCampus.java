/*
 * A JPA entity linking a user id, held as plain text rather than a relation, to one campus; its id
 * is generated on first save when unset.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class UserCampus {
	@Id
	private String id;
	private String userId;
	@ManyToOne
	private Campus campus;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
