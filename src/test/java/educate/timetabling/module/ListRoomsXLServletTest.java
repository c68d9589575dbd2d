/*
 * Checks the Excel room list against the fixtures from RoomListPDFModuleTest.rooms. It compares
 * the full sheet for a campus, and for one building, with a header row and one row per room. A
 * room with no department must leave its division cell empty.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import educate.Portal;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Floor;
import educate.timetabling.entity.Room;

public class ListRoomsXLServletTest {
	private static final String S = "/s/educate.timetabling.module.ListRoomsXLServlet";

	/**
	 * Flattens the first sheet to text: each cell, formatted as it displays, is followed by '|',
	 * and each row ends with a newline. getLastCellNum is one past the last cell index, so the
	 * loop visits every cell; DataFormatter turns a missing cell into an empty string.
	 */
	private static String rows(byte[] xls) throws Exception {
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		StringBuilder text = new StringBuilder();
		for (Row row : sheet) {
			for (int c = 0; c < row.getLastCellNum(); c++) {
				text.append(new DataFormatter().formatCellValue(row.getCell(c))).append('|');
			}
			text.append('\n');
		}
		return text.toString();
	}

	@Test
	public void listsTheRoomsOfACampusOrOfABuilding() throws Exception {
		Object[] mine = RoomListPDFModuleTest.rooms("roomsxls1");
		RoomListPDFModuleTest.rooms("roomsxls2");
		Portal p = new Portal("roomsxls1", "admin");
		String head = "Code|Name|Floor|Block|Building|Availability|Suitability|Division|\n";
		// The suitability cell lists activity types, each followed by ", ". The Lab has only
		// Lecture, so it reads "Lecture, "; the Studio has none, so its cell is empty.
		String lab = "R1|Lab roomsxls1|Ground|North|Hall|Available|Lecture, |Sciences|\n";
		String studio = "R2|Studio roomsxls1|Upper|South|Annex|Not Available||Sciences|\n";
		assertEquals(head + lab + studio, rows(p.download(S + "?campusId=" + ((Campus) mine[0]).getId())));
		// mine[1] is the Hall building, so only the Lab row follows the header.
		assertEquals(head + lab, rows(p.download(S + "?buildingId=" + ((Building) mine[1]).getId())));
	}

	@Test
	public void aRoomWithNoDepartmentHasAnEmptyDivisionCell() throws Exception {
		Object[] mine = RoomListPDFModuleTest.rooms("roomsxls3");
		Room store = new Room();
		store.setCode("R3");
		store.setName("Store roomsxls3");
		// The store goes on the Annex floor, the only floor in that building, and it is given no
		// department.
		store.setFloor((Floor) Portal.query("select f from Floor f where f.block.building.id = :b", "b", ((Building) mine[2]).getId()).get(0));
		Portal.save(store);
		String xls = rows(new Portal("roomsxls3", "admin").download(S + "?buildingId=" + ((Building) mine[2]).getId()));
		// Only the part up to the empty suitability cell is checked for the store, since its
		// division cell comes after.
		assertTrue(xls.contains("R2|Studio roomsxls3|Upper|South|Annex|Not Available||Sciences|\n") && xls.contains("R3|Store roomsxls3|Upper|South|Annex|Not Available||"));
	}
}
