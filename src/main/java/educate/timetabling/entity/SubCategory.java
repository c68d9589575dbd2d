/*
 * A JPA entity for a named sub category of a category; its id must be set before saving.
 */
package educate.timetabling.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SubCategory {
	@Id
	private String id;
	private String name;
	@ManyToOne
	private Category category;
}
