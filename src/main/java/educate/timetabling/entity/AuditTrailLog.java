/*
 * One audit entry: when, which user, what text, and from which address.
 */
package educate.timetabling.entity;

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
public class AuditTrailLog {
	@Id
	private String id;
	private Date date;
	private String userId;
	private String logText;
	private String remoteAddr;

	/**
	 * Only the id is filled in here; the date must be set by the caller.
	 */
	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
