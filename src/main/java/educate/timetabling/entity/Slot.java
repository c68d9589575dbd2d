/*
 * A JPA entity for one cell of a campus's timetable in a slot week, at column posX and row posY on
 * a date, with its classrooms and slot classrooms. The add methods set the child's slot before
 * listing it, because the child side owns each link; the remove methods only drop it from the
 * list.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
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
public class Slot {
	@Id
	private String id;
	@ManyToOne
	private Campus campus;
	@ManyToOne
	private SlotWeek slotWeek;
	private Date slotDate;
	private int posX;
	private int posY;
	@OneToMany(mappedBy = "slot")
	private List<Classroom> classrooms = new ArrayList<Classroom>();
	/**
	 * Only this list cascades, so persisting or removing a slot also persists or removes its slot
	 * classrooms but not its classrooms.
	 */
	@OneToMany(mappedBy = "slot", cascade = CascadeType.ALL)
	private List<SlotClassroom> slotClassrooms = new ArrayList<SlotClassroom>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}

	public void addClassSession(Classroom classroom) {
		classroom.setSlot(this);
		classrooms.add(classroom);
	}

	public void removeClassSession(Classroom classroom) {
		classrooms.remove(classroom);
	}

	public void addSlotClassroom(SlotClassroom slotClassroom) {
		slotClassroom.setSlot(this);
		slotClassrooms.add(slotClassroom);
	}

	public void removeSlotClassroom(SlotClassroom slotClassroom) {
		slotClassrooms.remove(slotClassroom);
	}
}
