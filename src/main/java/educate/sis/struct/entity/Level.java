/*
 * An int level order that JPA stores in the owning Program's table.
 */
package educate.sis.struct.entity;

import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class Level {
	private int levelOrder;
}
