/*
 * A JPA entity for a coded, named state with its campuses, listed through the Campus side's state
 * field; its id is generated on first save when unset.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;

import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class State {
	@Id
	private String id;
	private String code;
	private String name;
	@OneToMany(mappedBy = "state")
	private Collection<Campus> campuses = new ArrayList<Campus>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
