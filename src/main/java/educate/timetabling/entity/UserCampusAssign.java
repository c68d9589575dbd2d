/*
 * A JPA entity linking a user id, held as text, to many campuses; it has no id generator, so the
 * id must be set before saving.
 */
package educate.timetabling.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class UserCampusAssign {
	@Id
	private String id;
	private String userId;
	@ManyToMany
	private Collection<Campus> campuses = new ArrayList<Campus>();
}
