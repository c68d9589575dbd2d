/*
 * A JPA entity giving a session a start date for its timetable; its id is generated on first save
 * when unset.
 */
package educate.timetabling.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;

import educate.sis.struct.entity.Session;
import lebah.db.UniqueID;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class TimetableSession {
	@Id
	private String id;
	@ManyToOne
	private Session session;
	private Date startDate;

	@PrePersist
	void makeId() {
		if (id == null) id = UniqueID.getUID();
	}
}
