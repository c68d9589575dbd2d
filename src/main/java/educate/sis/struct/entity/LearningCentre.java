/*
 * A learning centre with a name, an int mainCampus flag and its campuses.
 */
package educate.sis.struct.entity;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import educate.timetabling.entity.Campus;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class LearningCentre {
	@Id
	private String id;
	private String name;
	private int mainCampus;
	/**
	 * Owning side; the join rows come from this list.
	 */
	@ManyToMany
	private Collection<Campus> campuses = new ArrayList<Campus>();
}
