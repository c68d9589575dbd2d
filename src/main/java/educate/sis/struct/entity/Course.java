/*
 * Part of Program, holding its Faculty as a column in the owner's table.
 */
package educate.sis.struct.entity;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class Course {
	@ManyToOne
	private Faculty faculty;
}
