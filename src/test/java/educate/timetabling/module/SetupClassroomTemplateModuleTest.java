/*
 * Tests the class template module, which builds ClassroomTemplate rows for a subject in numbered
 * groups and edits them one command at a time. Each test calls user once with its own login, which
 * saves a campus with an AIM campus, a department, a subject, a lecture section, two teachers of
 * that subject and one faculty group of size 30. It then posts module commands and reads the
 * templates back in group and sequence order. Other tests cover tagging, equivalent subjects,
 * student subject groups, making templates from enrolments and predefined activities, and deleting
 * templates that placed classes, failed placements, equivalents or clusters still point at.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import educate.Portal;
import educate.db.DbPersistence;
import educate.sis.struct.entity.Course;
import educate.sis.struct.entity.Faculty;
import educate.sis.struct.entity.Level;
import educate.sis.struct.entity.Program;
import educate.sis.struct.entity.Session;
import educate.sis.struct.entity.StudyMode;
import educate.sis.struct.entity.Subject;
import educate.sis.struct.entity.Teacher;
import educate.sis.struct.entity.TeacherSubject;
import educate.timetabling.entity.AIMCampus;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.Block;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.ClassTeacher;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.ClassroomCluster;
import educate.timetabling.entity.ClassroomGroupFaculty;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomTemplate;
import educate.timetabling.entity.ClassroomTemplateGroup;
import educate.timetabling.entity.ClassroomType;
import educate.timetabling.entity.EquivalentSubjectGroup;
import educate.timetabling.entity.FailedClassroomTemplate;
import educate.timetabling.entity.Floor;
import educate.timetabling.entity.PreDefineActivity;
import educate.timetabling.entity.Room;
import educate.timetabling.entity.State;
import educate.timetabling.entity.StudentSubjectGroup;
import educate.timetabling.entity.TagDescription;
import educate.timetabling.entity.UserCampus;
import lebah.db.UniqueID;

public class SetupClassroomTemplateModuleTest {
	/**
	 * Module path shared by the tests; it has package access, unlike the other test classes.
	 */
	static final String M = "/c/educate.timetabling.module.SetupClassroomTemplateModule";
	/**
	 * The fixture fields are set up by user; JUnit makes a new test instance per method, so each
	 * test starts from new objects.
	 */
	private AIMCampus aim = new AIMCampus();
	private Campus campus = new Campus();
	private AIMDepartment dept = new AIMDepartment();
	private Faculty faculty = new Faculty();
	private Subject subject;
	private ClassroomSection section;
	private StudyMode mode = new StudyMode();
	private Teacher t1, t2;
	private ClassroomGroupFaculty cohort = new ClassroomGroupFaculty();

	/** A user whose campus has an AIM campus, and a subject of a department with two teachers and a faculty group. */
	private Portal user(String login) throws Exception {
		// Fresh ids on each call keep the AIM campus and department of one test apart from those
		// of another.
		aim.setId(UniqueID.getUID());
		State state = new State();
		campus.setName("Campus " + login);
		campus.setState(state);
		campus.setAimCampus(aim);
		UserCampus uc = new UserCampus();
		uc.setUserId(login);
		uc.setCampus(campus);
		dept.setId(UniqueID.getUID());
		dept.setName("Dept " + login);
		// subject, section and the teachers are built unsaved and then saved together at the end
		// of this method.
		subject = subject("S-" + login);
		section = section("Lecture " + login);
		t1 = teacher("Aminah " + login);
		t2 = teacher("Badrul " + login);
		cohort.setName("Cohort " + login);
		cohort.setSize(30);
		cohort.setCampus(campus);
		cohort.setDepartment(dept);
		cohort.setFaculty(faculty);
		// Each entity comes after the ones it refers to, and the section's type is saved before
		// the section.
		Portal.save(aim, state, campus, uc, dept, faculty, subject, section.getClassroomType(), section, mode, t1, t2,
				teaches(t1), teaches(t2), cohort);
		return new Portal(login, "admin");
	}

	/**
	 * Builds an unsaved subject in the fixture's department and faculty; callers must save it.
	 */
	private Subject subject(String code) {
		Subject s = new Subject();
		s.setId(UniqueID.getUID());
		s.setCode(code);
		s.setName("Name of " + code);
		s.setDepartment(dept);
		s.setFaculty(faculty);
		return s;
	}

	private ClassroomSection section(String name) {
		ClassroomSection s = new ClassroomSection();
		s.setName(name);
		s.setCode(name);
		// The section gets a new, unsaved type, which user saves through
		// section.getClassroomType() ahead of the section.
		s.setClassroomType(new ClassroomType());
		return s;
	}

	private Teacher teacher(String name) {
		Teacher t = new Teacher();
		t.setName(name);
		t.setCampus(aim);
		return t;
	}

	/**
	 * Links a teacher to the fixture subject; the teacher lists in these tests draw on these
	 * links.
	 */
	private TeacherSubject teaches(Teacher t) {
		TeacherSubject ts = new TeacherSubject();
		ts.setTeacher(t);
		ts.setSubject(subject);
		return ts;
	}

	/**
	 * Posts addClassroom for the fixture subject with tag 3; by is the createClassBy mode (manual,
	 * allGroups or individualGroup), groups is the group count and frequency is the number of
	 * templates per group each week.
	 */
	private String add(Portal p, String by, String groups, String frequency) throws Exception {
		return p.post(M, "command", "addClassroom", "subjectId", subject.getId(), "classroomSectionId", section.getId(),
				"studyModeId", mode.getId(), "tagNumber", "3", "createClassBy", by, "groupCount", groups, "weekFrequency", frequency);
	}

	/**
	 * Ordering by group number and then sequence makes list positions stable; two groups with two
	 * templates each give positions 0 and 1 for group 1 and 2 and 3 for group 2.
	 */
	private List<ClassroomTemplate> templates(Subject s) {
		return Portal.query("select c from ClassroomTemplate c where c.subject.id = :s order by c.groupNumber, c.sequence", "s", s.getId());
	}

	@Test
	public void browsesFacultiesSubjectsAndTheTemplatesOfASubject() throws Exception {
		Portal p = user("ct1");
		assertTrue(p.get(M).contains("?command=selectSubjects&facultyId=" + dept.getId() + "\">Dept ct1"));
		assertTrue(p.get(M + "?command=selectSubjects&facultyId=" + dept.getId()).contains("subjectId=" + subject.getId() + "\">S-ct1"));
		String page = p.get(M + "?command=listClassrooms&subjectId=" + subject.getId());
		// Listing a subject's templates also shows its student groups, and the query below expects
		// a StudentSubjectGroup built from the faculty group.
		assertTrue(page.contains("Class templates of S-ct1") && page.contains("Student groups: Cohort ct1"));
		List<StudentSubjectGroup> groups = Portal.query("select g from StudentSubjectGroup g where g.subject.id = :s", "s", subject.getId());
		assertEquals(cohort.getId(), groups.get(0).getFacultyGroup().getId());
		// Removing the subject from the history drops it from the returned page.
		assertFalse(p.get(M + "?command=removeHistory&historyId=" + subject.getId()).contains("S-ct1"));
		assertTrue(p.get(M + "?command=back").contains("Dept ct1"));
		assertTrue(p.get("/c/educate.timetabling.module.SetupClassroomTemplateBySubjectModule?subjectId=" + subject.getId())
				.contains("Class templates of S-ct1"));
		assertTrue(p.get("/c/educate.timetabling.module.SetupClassroomTemplateModule2").contains("Class templates of Campus ct1"));
	}

	@Test
	public void addsTemplateGroupsByHandForStudentGroupsAndLikeAnother() throws Exception {
		Portal p = user("ct2");
		p.get(M + "?command=listClassrooms&subjectId=" + subject.getId());
		// Two groups at two a week give four templates; the row shows the subject, the section,
		// the frequency 2 and the group number 1.
		assertTrue(add(p, "manual", "2", "2").contains("<td>S-ct2</td><td>Lecture ct2</td><td>2</td><td>1</td>"));
		List<ClassroomTemplate> t = templates(subject);
		assertEquals(4, t.size());
		assertEquals(3, t.get(3).getTagNumber());
		// allGroups adds one group, number 3, at position 4; individualGroup adds group 4 at
		// position 5, one per student group, and the fixture has only the one cohort.
		add(p, "allGroups", "", "1");
		add(p, "individualGroup", "", "1");
		t = templates(subject);
		assertEquals(3, t.get(4).getGroupNumber());
		assertEquals(3, t.get(4).getGroup().getGroupNumber());
		assertEquals(4, t.get(5).getGroupNumber());
		assertEquals(4, t.get(5).getGroup().getGroupNumber());
		assertEquals("Cohort ct2", t.get(5).getGroup().getStudentSubjectGroups().get(0).getName());
		// Copying group 1 adds group 5 with two templates, so the count goes from 6 to 8 and
		// position 7 holds group 5.
		p.get(M + "?command=addClassActivity&subjectId=" + subject.getId() + "&classroomTemplateId=" + t.get(0).getId());
		t = templates(subject);
		assertEquals(8, t.size());
		assertEquals(5, t.get(7).getGroupNumber());
		// Deleting one template of group 5 brings the count back to 6, so both templates of that
		// group go.
		p.get(M + "?command=deleteClassroom&subjectId=" + subject.getId() + "&classroomTemplateId=" + t.get(7).getId());
		assertEquals(6, templates(subject).size());
	}

	@Test
	public void setsTagSizeTeachersSlotsDaysAndColourOfATemplate() throws Exception {
		Portal p = user("ct3");
		// One group at two a week gives two templates; edits are sent for the first, and some
		// checks read the second.
		add(p, "manual", "1", "2");
		String id = templates(subject).get(0).getId();
		String[][] edits = { { "updateTagNumber", "tagNumber_" + id, "7" }, { "setClassroomSize", "size_" + id, "25" },
				{ "saveTeacher", "teacherId_" + id, t1.getId() }, { "setFirstSlot", "firstSlot_" + id, "2" },
				{ "setLastSlot", "lastSlot_" + id, "4" }, { "setDayConstraint", "day", "3" } };
		for (String[] e : edits) {
			// Each command reads only the fields it needs, so one post carries them all;
			// setDayConstraint uses day and constraintValue rather than a field keyed by the
			// template id.
			assertTrue(p.post(M, "command", e[0], e[1], e[2], "classroomTemplateId", id, "classroomId", id, "subjectId", subject.getId(),
					"sectionId", section.getId(), "groupNumber", "1", "constraintValue", "yes").contains("Saved."));
		}
		// The two teacher ids travel in the query string as repeated teacherIds_<id> values,
		// making two co-teachers.
		p.post(M + "?teacherIds_" + id + "=" + t1.getId() + "&teacherIds_" + id + "=" + t2.getId(), "command", "updateTeachers", "classroomTemplateId", id);
		p.post(M, "command", "saveColor", "classroomTemplateId", id, "subjectId", subject.getId(), "bgcolor", "#FF9999");
		List<ClassroomTemplate> t = templates(subject);
		ClassroomTemplate c = t.get(0);
		assertEquals(7, c.getTagNumber());
		// The size and colour were set through the first template but are read from the second, so
		// the test expects these edits to reach the other template of the same group.
		assertEquals(25, t.get(1).getSize());
		assertEquals(t1.getId(), c.getTeacher().getId());
		assertEquals(2, c.getCoTeachers().size());
		// Day 3 with constraintValue yes turns on Wednesday only, and slots 2 to 4 become the
		// first and last positions.
		assertTrue(c.getFirstPosX() == 2 && c.getLastPosX() == 4 && c.getWednesday() && !c.getMonday());
		assertEquals("#FF9999", t.get(1).getBgcolor());
	}

	@Test
	public void givesAGroupItsSizeFacultyAndStudentGroupsProgrammesTeachersAndRooms() throws Exception {
		Portal p = user("ct4");
		p.get(M + "?command=listClassrooms&subjectId=" + subject.getId());
		add(p, "manual", "1", "2");
		String id = templates(subject).get(0).getId();
		String q = M + "?classroomTemplateId=" + id;
		assertTrue(p.get(q + "&command=classroomProperties").contains("Faculty groups</a>: </p>"));
		p.post(M, "command", "saveClassroomProperties", "classroomTemplateId", id, "subjectId", subject.getId(), "classroomSize", "40");
		// classroomSize sets the size of the group, read here through the second template.
		assertEquals(40, templates(subject).get(1).getGroup().getSize());
		assertTrue(p.get(q + "&command=selectGroups").contains("Cohort ct4"));
		assertTrue(p.post(M, "command", "saveGroups", "classroomTemplateId", id, "groupIds", cohort.getId()).contains("Faculty groups</a>: Cohort ct4"));
		StudentSubjectGroup ssg = (StudentSubjectGroup) Portal.query("select g from StudentSubjectGroup g where g.subject.id = :s", "s", subject.getId()).get(0);
		assertTrue(p.get(q + "&command=selectSubjectGroups").contains(ssg.getId()));
		p.post(M, "command", "saveSubjectGroups", "classroomTemplateId", id, "groupIds", ssg.getId());
		// After the student group made from the size-30 cohort is chosen, the template size
		// becomes 30, replacing the 40 set above.
		assertEquals(30, templates(subject).get(1).getSize());
		Program program = new Program();
		program.setId(UniqueID.getUID());
		program.setName("Programme ct4");
		program.setCourse(new Course());
		program.setLevel(new Level());
		program.getCourse().setFaculty(faculty);
		// The room reaches the user's campus through floor, block and building, which is the chain
		// the room list follows.
		Building building = new Building();
		building.setCampus(campus);
		Block block = new Block();
		block.setBuilding(building);
		Floor floor = new Floor();
		floor.setBlock(block);
		Room room = new Room();
		room.setName("Room ct4");
		room.setFloor(floor);
		Portal.save(program, building, block, floor, room);
		assertTrue(p.get(q + "&command=selectPrograms").contains("Programme ct4"));
		assertTrue(p.post(M, "command", "savePrograms", "classroomTemplateId", id, "programIds", program.getId()).contains("Programmes</a>: Programme ct4"));
		assertTrue(p.get(q + "&command=selectTeachers").contains("Badrul ct4"));
		assertTrue(p.get(q + "&command=listOtherTeachers&searchTeacher=badrul").contains(t2.getId()));
		// Only t1 gets a weightage field; the loop below expects 0.5 for t1 and 1 for t2, which
		// got none.
		p.post(M + "?teacherIds=" + t1.getId() + "&teacherIds=" + t2.getId(), "command", "saveTeachers", "classroomTemplateId", id, "weightage_" + t1.getId(), "0.5");
		assertTrue(p.get(q + "&command=selectTeachers_").contains("Chosen: Aminah ct4 Badrul ct4"));
		assertTrue(p.get(q + "&command=selectRooms").contains("Room ct4"));
		assertTrue(p.post(M, "command", "saveRooms", "classroomTemplateId", id, "roomIds", room.getId()).contains("Rooms</a>: Room ct4"));
		ClassroomTemplate second = templates(subject).get(1);
		ClassroomTemplateGroup g = second.getGroup();
		assertEquals(2, second.getCoTeachers().size());
		for (ClassTeacher ct : g.getClassTeachers()) {
			assertEquals(ct.getTeacher().getId().equals(t1.getId()) ? 0.5 : 1, ct.getWeightage(), 0);
		}
		assertTrue(g.getFacultyGroups().size() == 1 && g.getPrograms().size() == 1 && g.getRooms().size() == 1);
	}

	@Test
	public void addsTemplatesWithNoTagAndListsTeachersOnACampusWithNoAimCampus() throws Exception {
		Portal p = user("ct8");
		DbPersistence db = new DbPersistence();
		// The AIM campus is cleared straight in the database, so the later steps run for a campus
		// without one.
		db.begin(); db.find(Campus.class, campus.getId()).setAimCampus(null); db.commit();
		p.post(M, "command", "addClassroom", "subjectId", subject.getId(), "classroomSectionId", section.getId(),
				"studyModeId", mode.getId(), "tagNumber", "", "createClassBy", "manual", "groupCount", "1", "weekFrequency", "2");
		List<ClassroomTemplate> t = templates(subject);
		assertEquals(2, t.size());
		assertEquals(0, t.get(1).getTagNumber());
		String q = M + "?classroomTemplateId=" + t.get(0).getId();
		p.get(q + "&command=classroomProperties");
		assertTrue(p.get(q + "&command=selectTeachers").contains("Teachers of S-ct8 Lecture ct8 group 1"));
	}

	@Test
	public void tagsASubjectAndKeepsItsEquivalentSubjectsAndStudentGroups() throws Exception {
		Portal p = user("ct5");
		Subject other = subject("O-ct5");
		Portal.save(other);
		add(p, "manual", "1", "1");
		// The tag description is stored under the tag number, so it is found by the key "55".
		p.post(M, "command", "saveTagNumber", "subjectId", subject.getId(), "tagNumber", "55", "tagDescription", "Mornings");
		assertEquals(55, templates(subject).get(0).getTagNumber());
		assertEquals("Mornings", Portal.find(TagDescription.class, "55").getDescription());
		assertTrue(p.get(M + "?command=getTagDescription&tagNumber=55&subjectId=" + subject.getId()).contains("value=\"Mornings\""));
		assertTrue(p.get(M + "?command=listFaculties&subjectId=" + subject.getId()).contains("value=\"" + other.getId() + "\" >O-ct5"));
		// Adding an equivalent subject builds a group holding both subjects, hence the count of 2.
		p.post(M, "command", "addEquivalentSubject", "subjectId", subject.getId(), "facultySubjects", other.getId());
		String eq = "select e from EquivalentSubjectGroup e join e.subjects s where s.id = :s";
		assertEquals(2, ((EquivalentSubjectGroup) Portal.query(eq, "s", subject.getId()).get(0)).getSubjects().size());
		assertFalse(p.post(M, "command", "deleteSubjects", "subjectId", subject.getId(), "deleteSubjectIds", other.getId()).contains("value=\"" + other.getId() + "\">O-ct5"));
		// The search text is lower case and holds part of the name, and it still finds the other
		// subject.
		assertTrue(p.get(M + "?command=listOtherSubjects&searchSubject=of+o-ct5").contains(other.getId()));
		assertTrue(p.post(M, "command", "addSubjects", "subjectId", subject.getId(), "addSubjectIds", other.getId()).contains("value=\"" + other.getId() + "\">O-ct5"));
		EquivalentSubjectGroup group = (EquivalentSubjectGroup) Portal.query(eq, "s", subject.getId()).get(0);
		Subject member = subject("G-ct5");
		member.setSubjectGroup(group);
		Portal.save(member);
		assertTrue(p.get(M + "?command=listSubjects&subjectGroupId=" + group.getId()).contains("G-ct5"));
		// With no facultySubjects sent, the group is kept but left with no subjects.
		p.post(M, "command", "addEquivalentSubject", "subjectId", subject.getId());
		assertEquals(0, Portal.find(EquivalentSubjectGroup.class, group.getId()).getSubjects().size());

		String s = "&subjectId=" + subject.getId();
		assertTrue(p.get(M + "?command=addNewStudentSubjectGroup" + s).contains("<td>1</td><td>Group 1</td>"));
		// The group added by hand is the one with no faculty group, which sets it apart from the
		// one made from the cohort.
		String gid = ((StudentSubjectGroup) Portal.query("select g from StudentSubjectGroup g where g.subject.id = :s and g.facultyGroup is null", "s", subject.getId()).get(0)).getId();
		assertTrue(p.get(M + "?command=editStudentSubjectGroup&groupId=" + gid + s).contains("value=\"Group 1\""));
		assertTrue(p.post(M, "command", "saveStudentSubjectGroup", "subjectId", subject.getId(), "groupId", gid, "groupName", "Evening").contains("<td>Evening</td>"));
		assertFalse(p.get(M + "?command=deleteStudentSubjectGroup&groupId=" + gid + s).contains("Evening"));
	}

	@Test
	public void makesTemplatesFromEnrolmentsAndPredefinedActivitiesAndListsAndDeletesThem() throws Exception {
		Portal p = user("ct6");
		add(p, "manual", "1", "1");
		ClassroomSection tutorial = section("Tutorial ct6");
		Session session = new Session();
		// The session runs from a day before now to a day after (86400000 ms is one day), so today
		// falls inside it.
		session.setStartDate(new Date(System.currentTimeMillis() - 86400000L));
		session.setEndDate(new Date(System.currentTimeMillis() + 86400000L));
		Portal.save(tutorial.getClassroomType(), tutorial, session);
		// StudentRows.enrol is given the session, the login, the tutorial section and the subject.
		StudentRows.enrol(session, "ct6", tutorial, subject);
		p.get(M + "?command=initialize");
		// initialize is requested twice, and the page of the second call is the one checked for
		// the tutorial row.
		assertTrue(p.get(M + "?command=initialize").contains("<td>S-ct6</td><td>Tutorial ct6</td>"));
		assertTrue(new Portal("ct6", "admin").get(M + "?command=initialize").contains(">Aminah ct6</option>"));
		List<ClassroomTemplate> t = templates(subject);
		assertEquals(2, t.size());
		assertEquals("Lecture ct6", t.get(1).getSection().getName());
		assertTrue(p.get(M + "?command=showAllClassrooms").contains("<td>S-ct6</td><td>Tutorial ct6</td>"));
		// Only the lecture template was added with tag 3, so listing by tag 3 leaves the tutorial
		// out.
		String listed = p.get(M + "?command=listClassroomsByTag&listTagNumber=3");
		assertTrue(listed.contains("Lecture ct6") && !listed.contains("Tutorial ct6"));
		assertFalse(p.post(M, "command", "deleteClassrooms", "classroomTemplateIds", t.get(0).getId()).contains("Tutorial ct6"));
		PreDefineActivity activity = new PreDefineActivity();
		activity.setCampus(campus);
		activity.setSubject(subject);
		activity.setSection(tutorial);
		activity.setStudyMode(mode);
		// The predefined activity asks for the tutorial at two a week; after the run the subject
		// has two templates, the second in group order being a tutorial.
		activity.setFrequency(2);
		Portal.save(activity);
		p.get(M + "?command=createPredefinedClassrooms&subjectId=" + subject.getId());
		t = templates(subject);
		assertEquals(2, t.size());
		assertEquals("Tutorial ct6", t.get(1).getSection().getName());
		p.get(M + "?command=deleteAll&subjectId=" + subject.getId());
		assertEquals(0, templates(subject).size());
	}

	@Test
	public void deletesTemplatesThatTheTimetablePlacedAndKeepsTheirClasses() throws Exception {
		Portal p = user("ct7");
		// The template id is always appended, but for the last three commands it goes in a placed
		// parameter, so for them the deletion follows from subjectId.
		for (String delete : new String[] { "deleteClassroom&classroomTemplateId=", "deleteClassrooms&classroomTemplateIds=",
				"createPredefinedClassrooms&placed=", "initialize&placed=", "deleteAll&placed=" }) {
			// Each round builds a template that a placed Classroom, a failed placement and another
			// template's equivalent list all point at.
			ClassroomTemplate t = new ClassroomTemplate();
			t.setCampus(campus); t.setSubject(subject); t.setSection(section);
			Classroom placed = new Classroom();
			placed.setSubject(subject); placed.setClassroomTemplate(t);
			FailedClassroomTemplate failed = new FailedClassroomTemplate();
			failed.setClassroomTemplate(t);
			ClassroomTemplate equivalent = new ClassroomTemplate();
			equivalent.getEquivalentClassrooms().add(t);
			Portal.save(t, placed, failed, equivalent);
			p.get(M + "?command=" + delete + t.getId() + "&subjectId=" + subject.getId());
			// The command string is the failure message, so a failing round names its command.
			assertNull(delete, Portal.find(ClassroomTemplate.class, t.getId()));
			assertNull(Portal.find(FailedClassroomTemplate.class, failed.getId()));
			// The placed class survives with its template link set to null.
			assertNull(Portal.find(Classroom.class, placed.getId()).getClassroomTemplate());
		}
	}

	@Test
	public void deletesATemplateOfAClusterAndTheClusterKeepsTheOther() throws Exception {
		Portal p = user("ct9");
		add(p, "manual", "1", "2");
		List<ClassroomTemplate> t = templates(subject);
		ClassroomCluster cluster = new ClassroomCluster();
		// The cluster holds both templates of the one group, and after one is deleted it must hold
		// exactly the other.
		cluster.getClassrooms().addAll(t);
		Portal.save(cluster);
		p.post(M, "command", "deleteClassrooms", "classroomTemplateIds", t.get(1).getId());
		assertNull(Portal.find(ClassroomTemplate.class, t.get(1).getId()));
		List<ClassroomTemplate> kept = Portal.find(ClassroomCluster.class, cluster.getId()).getClassrooms();
		assertTrue(kept.size() == 1 && kept.get(0).getId().equals(t.get(0).getId()));
	}
}
