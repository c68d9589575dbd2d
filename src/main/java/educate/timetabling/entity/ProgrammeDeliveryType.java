/*
 * An embeddable value holding one delivery type description.
 */
package educate.timetabling.entity;

import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class ProgrammeDeliveryType {
	private String programmeDeliveryTypeDesc;
}
