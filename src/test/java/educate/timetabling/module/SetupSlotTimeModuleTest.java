/*
 * Tests the slot time setup screen for the user's state: adding slots after the last one, editing
 * times, setting blocked weekdays and deleting a slot. Slots are numbered per state by posX, and
 * slot() saves one straight to the database for a given state, position and time range.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Time;
import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.SlotTime;
import educate.timetabling.entity.State;

public class SetupSlotTimeModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupSlotTimeModule";

	/**
	 * start and end must be in hh:mm:ss form for Time.valueOf, which throws
	 * IllegalArgumentException otherwise.
	 */
	static SlotTime slot(State state, int posX, String start, String end) {
		SlotTime t = new SlotTime();
		t.setState(state);
		t.setPosX(posX);
		t.setStartTime(Time.valueOf(start));
		t.setEndTime(Time.valueOf(end));
		Portal.save(t);
		return t;
	}

	@Test
	public void addsSlotsAfterTheLastOfTheUsersState() throws Exception {
		State state = Portal.campusFor("slot1").getState();
		// A slot at posX 7 in another state must not count: the new slots of slot1's state are
		// numbered 1 and 2, not 8 and 9, and 7:00 AM is absent from the page.
		slot(Portal.campusFor("slot2").getState(), 7, "07:00:00", "08:00:00");
		Portal p = new Portal("slot1", "admin");
		assertTrue(p.get(M).contains("Slot times of State of slot1"));
		p.post(M, "command", "addSlotTime", "startHour", "8", "startMin", "00", "endHour", "9", "endMin", "00");
		String page = p.post(M, "command", "addSlotTime", "startHour", "9", "startMin", "15", "endHour", "10", "endMin", "15");
		assertTrue(page.contains("<td>1</td><td>8:00 AM - 9:00 AM</td>") && page.contains("<td>2</td><td>9:15 AM - 10:15 AM</td>"));
		// The next start hour is offered as 10, the hour at which the last slot ends (10:15).
		assertTrue(!page.contains("7:00 AM") && page.contains("name=\"startHour\" value=\"10\""));
		List<SlotTime> slots = Portal.query("select t from SlotTime t where t.state.id = :s order by t.posX", "s", state.getId());
		assertEquals(2, slots.get(1).getPosX());
		assertEquals(Time.valueOf("09:15:00"), slots.get(1).getStartTime());
	}

	@Test
	public void editsBlocksAndDeletesASlot() throws Exception {
		State state = Portal.campusFor("slot3").getState();
		SlotTime t = slot(state, 1, "08:00:00", "09:00:00");
		String id = t.getId();
		Portal p = new Portal("slot3", "admin");
		// Times are posted as separate hour and minute fields suffixed with the slot id, so 9 and
		// 45 become 09:45:00.
		String page = p.post(M, "command", "editSlotTime", "slotTimeId", id, "startHour_" + id, "8", "startMin_" + id, "30", "endHour_" + id, "9", "endMin_" + id, "45");
		assertTrue(page.contains("8:30 AM - 9:45 AM"));
		assertEquals(Time.valueOf("09:45:00"), Portal.find(SlotTime.class, id).getEndTime());
		p.post(M, "command", "setBlocked", "slotTimeId", id, "blockedMonday_" + id, "1", "blockedFriday_" + id, "1");
		// The second post replaces the first: Monday, sent only before, is cleared, and Sunday
		// sent as yes stays unblocked, leaving Friday alone.
		page = p.post(M, "command", "setBlocked", "slotTimeId", id, "blockedFriday_" + id, "1", "blockedSunday_" + id, "yes");
		assertTrue(page.contains("blocked on:\n Fri</p>"));
		t = Portal.find(SlotTime.class, id);
		assertTrue(t.getBlockedFriday() && !t.getBlockedMonday() && !t.getBlockedSunday());
		assertTrue(p.get(M + "?command=getSlotTimes").contains("name=\"blockedFriday_" + id + "\" value=\"1\" checked"));
		page = p.get(M + "?command=deleteSlotTime&slotTimeId=" + id);
		assertTrue(!page.contains(id));
		assertNull(Portal.find(SlotTime.class, id));
	}
}
