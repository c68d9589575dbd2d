/*
 * Status flags that JPA stores as columns of StudentStatus.
 */
package educate.enrollment.entity;

import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class StudentStatusType {
	private int inActive;
}
