/*
 * A campus in a state, tied to an AIMCampus and holding its buildings.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Collection;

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
public class Campus {
	@Id
	private String id;
	private String code;
	private String name;
	@ManyToOne
	private State state;
	@ManyToOne
	private AIMCampus aimCampus;
	/**
	 * Building.campus owns this link; without a cascade, removing a campus leaves its buildings in
	 * place.
	 */
	@OneToMany(mappedBy = "campus")
	private Collection<Building> buildings = new ArrayList<Building>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
