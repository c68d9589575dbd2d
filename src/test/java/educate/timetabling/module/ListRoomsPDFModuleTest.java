/*
 * Checks that the room list PDF prints all rooms of the admin's campus, or only those of one
 * building, and never another campus's rooms; the fixtures come from RoomListPDFModuleTest.rooms.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;

public class ListRoomsPDFModuleTest {
	private static final String M = "/c/educate.timetabling.module.ListRoomsPDFModule";

	@Test
	public void printsTheRoomsOfACampusOrOfABuilding() throws Exception {
		Object[] mine = RoomListPDFModuleTest.rooms("listrooms1");
		RoomListPDFModuleTest.rooms("listrooms2");
		Portal p = new Portal("listrooms1", "admin");
		String pdf = RoomListPDFModuleTest.text(p.download(M + "?campusId=" + ((Campus) mine[0]).getId()));
		assertTrue(pdf, pdf.contains("Lab listrooms1") && pdf.contains("Studio listrooms1") && !pdf.contains("listrooms2"));
		// mine[2] is the Annex building, which holds only the Studio.
		pdf = RoomListPDFModuleTest.text(p.download(M + "?buildingId=" + ((Building) mine[2]).getId()));
		assertTrue(pdf, pdf.contains("Studio listrooms1") && !pdf.contains("Lab listrooms1"));
	}
}
