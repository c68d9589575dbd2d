/*
 * A named activity session of a campus in one session, owning its list of date ranges.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.persistence.CascadeType;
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
public class ActivitySession {
	@Id
	private String id;
	private String code;
	private String name;
	@ManyToOne
	private Campus campus;
	@ManyToOne
	private Session session;
	/**
	 * Persist and remove cascade to the dates, but each date's activitySession must be set, since
	 * that side owns the link.
	 */
	@OneToMany(mappedBy = "activitySession", cascade = CascadeType.ALL)
	private Collection<ActivitySessionDate> dates = new ArrayList<ActivitySessionDate>();

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}

	/** The dates, earliest start first. */
	public List<ActivitySessionDate> getDateList() {
		// Sorts a copy so the mapped collection keeps its order; a date with a null startDate
		// makes the sort throw.
		List<ActivitySessionDate> list = new ArrayList<ActivitySessionDate>(dates);
		list.sort(Comparator.comparing(ActivitySessionDate::getStartDate));
		return list;
	}
}
