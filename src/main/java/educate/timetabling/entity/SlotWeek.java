/*
 * A JPA entity for one numbered week of a session, holding its slots; its id is generated on first
 * save when unset.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.Session;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SlotWeek {
	@Id
	private String id;
	@ManyToOne
	private Session session;
	private int weekNumber;
	@OneToMany(mappedBy = "slotWeek")
	private List<Slot> slots = new ArrayList<Slot>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}

	/**
	 * Sets the slot's own slotWeek first, because Slot owns the link and this list is only its
	 * mapped side.
	 */
	public void addSlot(Slot slot) {
		slot.setSlotWeek(this);
		slots.add(slot);
	}
}
