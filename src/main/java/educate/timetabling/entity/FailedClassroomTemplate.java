/*
 * A JPA entity recording a classroom template together with a week number; its id is generated on
 * first save when unset.
 */
package educate.timetabling.entity;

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
public class FailedClassroomTemplate {
	@Id
	private String id;
	@ManyToOne
	private ClassroomTemplate classroomTemplate;
	/**
	 * An Integer rather than an int, so it may be null.
	 */
	private Integer weekNumber;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
