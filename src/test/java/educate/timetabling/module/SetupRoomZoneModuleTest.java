/*
 * Puts two rooms into zone 901 and checks that they leave the room list, then takes one out again.
 * It also shows that an add post naming no rooms leaves the zone as it was.
 */
package educate.timetabling.module;

import static educate.timetabling.module.SetupRoomModuleTest.room;
import static org.junit.Assert.*;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Room;

public class SetupRoomZoneModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupRoomZoneModule";
	private static final String Q = M + "?command=";

	@Test
	public void putsRoomsInAZoneAndTakesThemOut() throws Exception {
		String a = room("rz1 a", 1).getId(), b = room("rz1 b", 1).getId();
		Portal p = new Portal("rz1", "admin");
		assertTrue(p.get(M).contains("rz1 a") && p.get(Q + "listRooms").contains("rz1 b"));
		String page = p.post(M, "command", "addRoomsToZone", "zoneNumber", "901", "roomIds", a, "roomIds", b);
		assertTrue(page.contains("Rooms in zone 901") && page.contains("rz1 a") && page.contains("rz1 b"));
		assertFalse(p.get(Q + "listRooms").contains("rz1 a"));
		page = p.post(M, "command", "removeRoomsFromZone", "zoneNumber", "901", "roomIds", a);
		// A room taken out of a zone gets zone number 0 and shows in listRooms again.
		assertTrue(page.contains("rz1 b") && !page.contains("rz1 a") && Portal.find(Room.class, a).getZoneNumber() == 0);
		// With no roomIds, the add command only shows the zone, which still holds rz1 b.
		assertTrue(p.post(M, "command", "addRoomsToZone", "zoneNumber", "901").contains("rz1 b"));
		assertTrue(p.get(Q + "listRooms").contains("rz1 a"));
	}
}
