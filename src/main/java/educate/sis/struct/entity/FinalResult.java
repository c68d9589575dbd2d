/*
 * A student's final result in one session; the transcript lists these by session start date.
 */
package educate.sis.struct.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import educate.enrollment.entity.Student;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class FinalResult {
	@Id
	private String id;
	@ManyToOne
	private Student student;
	@ManyToOne
	private Session session;
}
