/*
 * A JPA entity for a room on a floor, belonging to a department and classified by a sub category
 * type detail, with its capacities, learning activity types, availability dates and the rooms it
 * may be combined with; its id is generated on first save when unset.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
public class Room {
	@Id
	private String id;
	private String code;
	private String name;
	private String description;
	@ManyToOne
	private Floor floor;
	@ManyToOne
	private Department department;
	@ManyToOne
	private SubCategoryTypeDetail subCategoryTypeDetail;
	@ManyToMany
	private Collection<LearningActivityType> activityTypes = new ArrayList<LearningActivityType>();
	/**
	 * A self-referencing many-to-many held in one direction only, so listing room B under room A
	 * does not list A under B.
	 */
	@ManyToMany
	private List<Room> combinedRooms = new ArrayList<Room>();
	private boolean availability;
	private int capacity;
	private int examCapacity;
	private int epuCapacity;
	private boolean combined;
	private Date combinedRoomsDateFrom;
	private Date combinedRoomsDateTo;
	private Date dateNotAvailableFrom;
	private Date dateNotAvailableTo;
	private Date dateTimeNotAvailableFrom;
	private Date dateTimeNotAvailableTo;
	private String notAvailableRemarks;
	private int grouped;
	private boolean imported;
	private int sequence;
	private int zoneNumber;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
