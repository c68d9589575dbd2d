/*
 * A dated activity in an academic calendar, with an int scheduled flag.
 */
package educate.timetabling.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class AcademicActivity {
	@Id
	private String id;
	/**
	 * Owning side of AcademicCalendar.academicActivity.
	 */
	@ManyToOne
	private AcademicCalendar academicCalendar;
	private Date startDate;
	private Date endDate;
	private int scheduled;
}
