/*
 * A faculty with a code, name and campus.
 */
package educate.sis.struct.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.timetabling.entity.Campus;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Faculty {
	@Id
	private String id;
	private String code;
	private String name;
	@ManyToOne
	private Campus campus;

	/**
	 * Sets an id from UniqueID only when none is set, so an id given before persisting is kept.
	 */
	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
