/*
 * A JPA entity for a kind of class, tied to an academic and a learning activity type, with its
 * exam flag, priority, sequence, slot count and the rooms it may use; its id is generated on first
 * save when unset.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ClassroomType {
	@Id
	private String id;
	private String code;
	private String name;
	@ManyToOne
	private AcademicActivityType activityType;
	@ManyToOne
	private LearningActivityType learningActivityType;
	private boolean examType;
	private int priority;
	private int sequence;
	private int slotCount;
	@ManyToMany
	private List<Room> rooms = new ArrayList<Room>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}

	/**
	 * Appends without a duplicate check, so adding the same room twice lists it twice.
	 */
	public void addRoom(Room room) {
		rooms.add(room);
	}
}
