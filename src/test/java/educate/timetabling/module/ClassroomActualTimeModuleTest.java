/*
 * Checks that the update command sets the actual start and end times of a combined class. The date
 * comes from its slots and the hours from the slot times of its campus's state. Two classrooms
 * share a combine id and sit in columns 1 and 2 of one day. A slot time of another state at column
 * 1 is a decoy, and the state's id holds a quote. The first classroom must get the span of both
 * slots, and the second stays unset.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.text.SimpleDateFormat;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.State;
import lebah.db.UniqueID;

public class ClassroomActualTimeModuleTest {
	private static final String M = "/c/educate.timetabling.module.ClassroomActualTimeModule";

	/**
	 * A slot time at column posX for one state; the hours come from the slot time, not the slot.
	 */
	private static SlotTime slotTime(State state, int posX, String start, String end) {
		SlotTime t = new SlotTime();
		t.setState(state);
		t.setPosX(posX);
		t.setStartTime(Time.valueOf(start));
		t.setEndTime(Time.valueOf(end));
		return t;
	}

	/**
	 * Classrooms with the same combineId form one class; no is each one's place in it.
	 */
	private static Classroom classroom(Campus campus, String combineId, int no, Slot slot, Subject subject, ClassroomSection section) {
		Classroom c = new Classroom();
		c.setCampus(campus);
		c.setCombineId(combineId);
		c.setCombineSlotNo(no);
		c.setSlot(slot);
		c.setSubject(subject);
		c.setClassroomSection(section);
		return c;
	}

	@Test
	public void setsTheActualTimesOfACombinedClassFromItsSlotsAndItsStatesSlotTimesWhateverTheStatesId() throws Exception {
		State quoted = new State();
		// A quote in the id tests the module's handling of such ids; UniqueID keeps the id
		// distinct on each run.
		quoted.setId("O'Hare " + UniqueID.getUID());
		Campus campus = new Campus();
		campus.setState(quoted);
		// The decoy state's slot 1 runs 07:00-07:30, so a start of 07:00 would mean the wrong
		// state's times were used.
		State elsewhere = new State();
		Subject subject = new Subject();
		subject.setId(UniqueID.getUID());
		subject.setCode("ACT101");
		ClassroomSection section = new ClassroomSection();
		section.setCode("L");
		section.setClassroomType(new ClassroomType());
		Slot first = new Slot();
		first.setPosX(1);
		first.setSlotDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-09-07"));
		Slot second = new Slot();
		second.setPosX(2);
		second.setSlotDate(first.getSlotDate());
		String combineId = UniqueID.getUID();
		Classroom c1 = classroom(campus, combineId, 1, first, subject, section);
		Classroom c2 = classroom(campus, combineId, 2, second, subject, section);
		// Each row is saved after the rows it refers to: states before the campus and slot times,
		// the type before the section, and slots before classrooms.
		Portal.save(quoted, campus, elsewhere, slotTime(elsewhere, 1, "07:00:00", "07:30:00"), slotTime(campus.getState(), 1, "08:00:00", "09:00:00"),
				slotTime(campus.getState(), 2, "09:00:00", "10:00:00"), subject, section.getClassroomType(), section, first, second, c1, c2);
		Portal p = new Portal("actual1", "admin");
		assertTrue(p.get(M).contains("value=\"update\""));
		assertTrue(p.post(M, "command", "update").contains("updated"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Classroom c = Portal.find(Classroom.class, c1.getId());
		// Worked case: slot 1 starts at 08:00 and slot 2 ends at 10:00 on 2026-09-07, so the class
		// runs 08:00 to 10:00.
		assertEquals("2026-09-07 08:00", f.format(c.getActualStartTime()));
		assertEquals("2026-09-07 10:00", f.format(c.getActualEndTime()));
		// Only the first classroom of the combination carries the times.
		assertEquals(null, Portal.find(Classroom.class, c2.getId()).getActualStartTime());
	}
}
