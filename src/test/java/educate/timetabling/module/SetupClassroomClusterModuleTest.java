package educate.timetabling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import educate.Portal;
import educate.sis.struct.entity.Subject;
import educate.timetabling.entity.ClassroomCluster;
import educate.timetabling.entity.ClassroomSection;
import educate.timetabling.entity.ClassroomTemplate;

public class SetupClassroomClusterModuleTest {
	private static final String M = "/c/educate.timetabling.module.SetupClassroomClusterModule";

	static ClassroomTemplate[] templates(String code, String... sectionCodes) {
		Subject subject = new Subject();
		subject.setId(code);
		subject.setCode(code);
		Portal.save(subject);
		ClassroomTemplate[] templates = new ClassroomTemplate[sectionCodes.length];
		for (int i = 0; i < sectionCodes.length; i++) {
			ClassroomSection section = new ClassroomSection();
			section.setCode(sectionCodes[i]);
			templates[i] = new ClassroomTemplate();
			templates[i].setSubject(subject);
			templates[i].setSection(section);
			Portal.save(section, templates[i]);
		}
		return templates;
	}

	@Test
	public void listsEachSubjectAndSectionOnce() throws Exception {
		ClassroomTemplate[] t = templates("CL1", "L1", "L2");
		ClassroomTemplate twin = new ClassroomTemplate();
		twin.setSubject(t[0].getSubject());
		twin.setSection(t[0].getSection());
		Portal.save(twin);
		String page = new Portal("cluster1", "admin").get(M);
		assertEquals(2, page.split("CL1 L").length - 1);
		assertTrue(page.contains("CL1 L2"));
	}

	@Test
	public void putsClassesInANewClusterThenInAnExistingOneOnce() throws Exception {
		ClassroomTemplate[] t = templates("CL2", "A", "B");
		Portal p = new Portal("cluster2", "admin");
		p.get(M);
		String page = p.post(M, "command", "addToCluster", "clusterId", "addNew", "classroomIds", t[0].getId());
		ClassroomCluster cluster = (ClassroomCluster) Portal.query("select c from ClassroomCluster c join c.classrooms ct where ct.id = :t", "t", t[0].getId()).get(0);
		assertEquals("C" + cluster.getSequence(), cluster.getCode());
		assertTrue(page.contains("Cluster " + cluster.getSequence()) && page.contains("value=\"" + t[1].getId() + "\"> CL2 B"));
		p.post(M, "command", "addToCluster", "clusterId", cluster.getId(), "classroomIds", t[0].getId(), "classroomIds", t[1].getId());
		assertEquals(2, Portal.find(ClassroomCluster.class, cluster.getId()).getClassrooms().size());
		assertTrue(p.get(M + "?command=listSelectCluster").contains(cluster.getCode()));
	}

	@Test
	public void addsToAndRemovesFromACluster() throws Exception {
		ClassroomTemplate[] t = templates("CL3", "A", "B");
		ClassroomCluster cluster = new ClassroomCluster();
		cluster.setName("Cluster three");
		cluster.getClassrooms().add(t[0]);
		Portal.save(cluster);
		Portal p = new Portal("cluster3", "admin");
		p.get(M);
		String page = p.post(M, "command", "updateToCluster", "clusterId", cluster.getId(), "classroomIds", t[1].getId());
		assertTrue(page.contains("CL3 A") && page.contains("CL3 B"));
		page = p.post(M, "command", "removeClassroom", "clusterRemoveId", cluster.getId(), "classroomIds_" + cluster.getId(), t[0].getId());
		assertTrue(!page.contains("name=\"classroomIds_" + cluster.getId() + "\" value=\"" + t[0].getId()));
		assertEquals(t[1].getId(), Portal.find(ClassroomCluster.class, cluster.getId()).getClassrooms().iterator().next().getId());
		assertEquals(1, Portal.find(ClassroomCluster.class, cluster.getId()).getClassrooms().size());
	}
}
