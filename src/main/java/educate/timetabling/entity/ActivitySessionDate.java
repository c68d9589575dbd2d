/*
 * One date range of an ActivitySession; its id is generated when none is set before persisting.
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
public class ActivitySessionDate {
	@Id
	private String id;
	/**
	 * Owning side of ActivitySession.dates.
	 */
	@ManyToOne
	private ActivitySession activitySession;
	private Date startDate;
	private Date endDate;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
