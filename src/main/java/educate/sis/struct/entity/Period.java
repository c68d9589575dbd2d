/*
 * A period with a code and name; parent links periods into a tree, null at the top.
 */
package educate.sis.struct.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Period {
	@Id
	private String id;
	private String code;
	private String name;
	@ManyToOne
	private Period parent;
}
