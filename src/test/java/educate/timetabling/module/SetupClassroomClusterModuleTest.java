/*
 * Tests the classroom cluster screen. The templates helper saves a subject and its class
 * templates, giving the first section twice. The tests then check that the list has no duplicates
 * and that classes can be put in new or existing clusters and removed from them.
 */
package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.*;

public class SetupClassroomClusterModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomClusterModule";

	/** A class of the subject in each section, the first section twice. */
	static ClassroomTemplate[] templates(String code, String... sections) {
		Subject subject = new Subject();
		subject.setId(code);
		subject.setCode(code);
		Portal.save(subject);
		// One template more than sections. E.g. ("CL1", "L1", "L2") gives t[0] in L1, t[1] in L2
		// and t[2] again in L1.
		ClassroomTemplate[] t = new ClassroomTemplate[sections.length + 1];
		for (int i = 0; i <= sections.length; i++) {
			t[i] = new ClassroomTemplate();
			t[i].setSubject(subject);
			// The last template shares the first one's section object rather than getting a new
			// one.
			t[i].setSection(i == sections.length ? t[0].getSection() : new ClassroomSection());
			// Only new sections get a code and are saved; the shared one is already stored.
			if (i < sections.length) {
				t[i].getSection().setCode(sections[i]);
				Portal.save(t[i].getSection());
			}
			Portal.save(t[i]);
		}
		return t;
	}

	@Test
	public void listsEachSubjectAndSectionOnce() throws Exception {
		templates("CL1", "L1", "L2");
		String page = new Portal("cluster1", "admin").get(M);
		// Splitting on "CL1 L" yields one piece more than its occurrences, so a count of two shows
		// the repeated L1 listed once.
		assertEquals(2, page.split("CL1 L").length - 1);
		assertTrue(page.contains("CL1 L2"));
	}

	@Test
	public void putsClassesInANewClusterThenInAnExistingOneOnce() throws Exception {
		ClassroomTemplate[] t = templates("CL2", "A", "B");
		Portal p = new Portal("cluster2", "admin");
		p.get(M);
		// "addNew" as cluster id makes a new cluster, whose code is "C" plus its sequence.
		String page = p.post(M, "command", "addToCluster", "clusterId", "addNew", "classroomIds", t[0].getId());
		ClassroomCluster c = (ClassroomCluster) Portal.query("select c from ClassroomCluster c join c.classrooms ct where ct.id = :t", "t", t[0].getId()).get(0);
		assertEquals("C" + c.getSequence(), c.getCode());
		assertTrue(page.contains("Cluster " + c.getSequence()) && page.contains("value=\"" + t[1].getId() + "\"> CL2 B"));
		// t[0] is sent again with t[1], and the cluster still ends with two, so a class already in
		// it is not added twice.
		p.post(M, "command", "addToCluster", "clusterId", c.getId(), "classroomIds", t[0].getId(), "classroomIds", t[1].getId());
		assertEquals(2, Portal.find(ClassroomCluster.class, c.getId()).getClassrooms().size());
		assertTrue(p.get(M + "?command=listSelectCluster").contains(c.getCode()));
	}

	@Test
	public void addsToAndRemovesFromACluster() throws Exception {
		ClassroomTemplate[] t = templates("CL3", "A", "B");
		ClassroomCluster c = new ClassroomCluster();
		c.getClassrooms().add(t[0]);
		Portal.save(c);
		Portal p = new Portal("cluster3", "admin");
		p.get(M);
		String page = p.post(M, "command", "updateToCluster", "clusterId", c.getId(), "classroomIds", t[1].getId());
		assertTrue(page.contains("CL3 A") && page.contains("CL3 B"));
		// The remove form names its field after the cluster id, so each cluster's boxes are read
		// separately.
		page = p.post(M, "command", "removeClassroom", "clusterRemoveId", c.getId(), "classroomIds_" + c.getId(), t[0].getId());
		assertTrue(!page.contains("name=\"classroomIds_" + c.getId() + "\" value=\"" + t[0].getId()));
		assertEquals(t[1].getId(), Portal.find(ClassroomCluster.class, c.getId()).getClassrooms().get(0).getId());
		assertEquals(1, Portal.find(ClassroomCluster.class, c.getId()).getClassrooms().size());
	}
}
