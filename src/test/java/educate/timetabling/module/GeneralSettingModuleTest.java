/*
 * Checks that clearTimetableSlots removes, from one week of a session, every class with the given
 * display id together with its slot link rows. Classes with another display id are kept. The D1
 * classes sit in two slots of week 3 on the admin's campus.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.Slot;
import educate.timetabling.entity.SlotClassroom;
import educate.timetabling.entity.SlotWeek;

public class GeneralSettingModuleTest {
	private static final String M = "/c/educate.timetabling.module.GeneralSettingModule";

	/**
	 * Builds an unsaved class with its display id, plus the SlotClassroom row linking it to the
	 * slot. Both come back, class first, so the caller can save them and look each up afterwards.
	 */
	private static Object[] classroom(Slot slot, String displayId) {
		Classroom classroom = new Classroom();
		classroom.setDisplayId(displayId);
		classroom.setSlot(slot);
		SlotClassroom link = new SlotClassroom();
		link.setSlot(slot);
		link.setClassroom(classroom);
		return new Object[] { classroom, link };
	}

	@Test
	public void clearsTheClassesOfADisplayIdFromTheWeekOfMyCampus() throws Exception {
		Campus campus = Portal.campusFor("setting1");
		Session session = new Session();
		SlotWeek week = new SlotWeek();
		week.setSession(session);
		week.setWeekNumber(3);
		Slot monday = new Slot(), tuesday = new Slot();
		for (Slot s : new Slot[] { monday, tuesday }) {
			s.setCampus(campus);
			s.setSlotWeek(week);
		}
		// The two slots differ in posY, so clearing has to cover every slot of the week, not only
		// one.
		monday.setPosY(1);
		tuesday.setPosY(2);
		// kept shares the Monday slot with a but has display id D2, so it must survive the clear.
		Object[] a = classroom(monday, "D1"), b = classroom(tuesday, "D1"), kept = classroom(monday, "D2");
		Portal.save(session, week, monday, tuesday, a[0], a[1], b[0], b[1], kept[0], kept[1]);
		Portal p = new Portal("setting1", "admin");
		assertTrue(p.get(M).contains("clearTimetableSlots"));
		String page = p.post(M, "command", "clearTimetableSlots", "sessionId", session.getId(), "weekNumber", "3", "displayId", "D1");
		assertTrue(page.contains("cleared"));
		for (Object o : new Object[] { a[0], a[1], b[0], b[1] }) {
			// The array mixes classes and link rows, so the id getter is picked by type before
			// each lookup.
			assertNull(Portal.find(o.getClass(), o instanceof Classroom ? ((Classroom) o).getId() : ((SlotClassroom) o).getId()));
		}
		assertNotNull(Portal.find(Classroom.class, ((Classroom) kept[0]).getId()));
		assertNotNull(Portal.find(SlotClassroom.class, ((SlotClassroom) kept[1]).getId()));
	}
}
