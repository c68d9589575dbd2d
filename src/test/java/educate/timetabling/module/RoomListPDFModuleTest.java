/*
 * Builds a two-building campus of rooms, shared with the list tests. It checks that the room list
 * PDF prints the rooms of the chosen campus, with their department, and nothing from another
 * campus. One download per filter checks that a filter by building, department, search text or the
 * user's own departments prints only the matching rooms.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import educate.Portal;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Block;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Department;
import educate.timetabling.entity.Division;
import educate.timetabling.entity.Floor;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.Room;

public class RoomListPDFModuleTest {
	private static final String M = "/c/educate.timetabling.module.RoomListPDFModule";

	/** The login's campus with room "Lab <login>" (Hall, department dept1-<login>, a lecture room)
	 *  and room "Studio <login>" (Annex, department dept2-<login>): campus, hall, annex. */
	static Object[] rooms(String login) {
		Campus campus = Portal.campusFor(login);
		Division division = new Division();
		division.setId("div-" + login);
		division.setName("Sciences");
		division.setCampus(campus);
		LearningActivityType lecture = new LearningActivityType();
		lecture.setName("Lecture");
		Portal.save(division, lecture);
		Building[] buildings = new Building[2];
		// Pass 0 makes Hall/North/Ground with room R1 "Lab", department Maths, available and
		// suited to Lecture; pass 1 makes Annex/South/Upper with room R2 "Studio", department
		// Physics, not available and suited to nothing.
		for (int i = 0; i < 2; i++) {
			AIMDepartment aim = new AIMDepartment();
			// The department takes the same id as its AIMDepartment, so tests can filter on
			// "dept1-<login>" or "dept2-<login>".
			aim.setId("dept" + (i + 1) + "-" + login);
			Department department = new Department();
			department.setId(aim.getId());
			department.setName(i == 0 ? "Maths" : "Physics");
			department.setDivision(division);
			department.setAimDepartment(aim);
			Building building = buildings[i] = new Building();
			building.setCampus(campus);
			building.setName(i == 0 ? "Hall" : "Annex");
			Block block = new Block();
			block.setBuilding(building);
			block.setName(i == 0 ? "North" : "South");
			block.setCode("K" + i);
			Floor floor = new Floor();
			floor.setBlock(block);
			floor.setName(i == 0 ? "Ground" : "Upper");
			Room room = new Room();
			room.setFloor(floor);
			room.setCode("R" + (i + 1));
			room.setName((i == 0 ? "Lab " : "Studio ") + login);
			room.setDepartment(department);
			room.setAvailability(i == 0);
			if (i == 0) {
				room.getActivityTypes().add(lecture);
			}
			Portal.save(aim, department, building, block, floor, room);
		}
		return new Object[] { campus, buildings[0], buildings[1] };
	}

	static String text(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		// Only runs of spaces are folded; line breaks in the extracted text are kept.
		return new PdfTextExtractor(reader).getTextFromPage(1).replaceAll(" +", " ");
	}

	@Test
	public void printsTheRoomsOfACampus() throws Exception {
		Object[] mine = rooms("roomlist1");
		rooms("roomlist2");
		Portal p = new Portal("roomlist1", "admin");
		String pdf = text(p.download(M + "?campusId=" + ((Campus) mine[0]).getId()));
		assertTrue(pdf, pdf.contains("Lab roomlist1") && pdf.contains("Studio roomlist1") && pdf.contains("Maths"));
		assertTrue(!pdf.contains("roomlist2"));
	}

	@Test
	public void printsOnlyTheRoomsChosen() throws Exception {
		Object[] mine = rooms("roomlist3");
		Portal p = new Portal("roomlist3", "admin");
		String all = M + "?campusId=" + ((Campus) mine[0]).getId();
		// Each case pairs an extra filter with the rooms it should print. The upper-case search
		// "STUD" is expected to find only the Studio, and checkMyRooms with both department ids
		// should print both rooms.
		String[][] cases = { { "&buildingId=" + ((Building) mine[2]).getId(), "Studio" }, { "&departmentId=dept1-roomlist3", "Lab" },
				{ "&searchRoom=STUD", "Studio" }, { "&checkMyRooms=yes&deptIds=dept1-roomlist3", "Lab" },
				{ "&checkMyRooms=yes&deptIds=dept1-roomlist3&deptIds=dept2-roomlist3", "Lab Studio" } };
		for (String[] c : cases) {
			String pdf = text(p.download(all + c[0]));
			// The filter string is the failure message, so a failing case names itself.
			assertEquals(c[0], c[1].contains("Lab"), pdf.contains("Lab roomlist3"));
			assertEquals(c[0], c[1].contains("Studio"), pdf.contains("Studio roomlist3"));
		}
	}
}
