/*
 * A JPA entity for a coded, named, numbered zone of a campus with its blocks, listed through
 * Block's zone field; its id is generated on first save when unset.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;

import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Zone {
	@Id
	private String id;
	private String code;
	private String name;
	private int zoneNumber;
	@ManyToOne
	private Campus campus;
	@OneToMany(mappedBy = "zone")
	private List<Block> blocks = new ArrayList<Block>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
