/*
 * A session with a date range and a pathNo. SessionUtil steps through sessions with pathNo 10000
 * by startDate, and StudentStatusUtil matches today between startDate and endDate inclusive.
 */
package educate.sis.struct.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;

import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Session {
	@Id
	private String id;
	private String code;
	private String name;
	private Date startDate;
	private Date endDate;
	private int pathNo;

	/**
	 * An id from UniqueID is set only when none is given.
	 */
	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
