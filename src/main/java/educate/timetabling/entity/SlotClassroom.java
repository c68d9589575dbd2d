/*
 * A JPA entity placing a classroom in a slot at a campus, with its creator and creation date, a
 * marker and a sequence; it owns the link that Slot.slotClassrooms maps by.
 */
package educate.timetabling.entity;

import java.util.Date;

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
public class SlotClassroom {
	@Id
	private String id;
	@ManyToOne
	private Campus campus;
	@ManyToOne
	private Slot slot;
	@ManyToOne
	private Classroom classroom;
	private Date createDate;
	private String createId;
	private int marker;
	private int sequence;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
