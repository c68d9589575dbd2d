/*
 * A block within a building and a zone, holding its floors.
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
public class Block {
	@Id
	private String id;
	private String code;
	private String name;
	/**
	 * Owning side of Building.blocks.
	 */
	@ManyToOne
	private Building building;
	@ManyToOne
	private Zone zone;
	/**
	 * Floor.block owns this link, and floors do not cascade from here.
	 */
	@OneToMany(mappedBy = "block")
	private Collection<Floor> floors = new ArrayList<Floor>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
