/*
 * Lets users gather classroom templates into numbered clusters and take them out again. start
 * lists one template per subject and section pair, along with all clusters ordered by sequence.
 * addToCluster puts the checked templates into an existing or a newly created cluster, and
 * updateToCluster adds them to a given cluster. removeClassroom takes templates out by id.
 * preProcess puts the view path into the context on every request.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.ClassroomCluster;
import educate.timetabling.entity.ClassroomTemplate;

import java.util.ArrayList;
import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupClassroomClusterModule extends LebahModule {

	private String path = "apps/timetabling/classroomCluster";
	private DbPersistence db = new DbPersistence();

	@Override
	public void preProcess() {
		context.put("path", path);
	}

	@Override
	public String start() {
		// Sorting by subject code then section code puts templates with the same pair next to each
		// other, which the loop below depends on.
		String h = "select ct from ClassroomTemplate ct order by ct.subject.code, ct.section.code";
		List<ClassroomTemplate> ls = db.list(h);
		List<ClassroomTemplate> results = new ArrayList<ClassroomTemplate>();
		if (ls.size() > 0) {
			String subjectCode = "";
			String sectionCode = "";
			for (ClassroomTemplate ct : ls) {
				// A template is kept only when its pair differs from the one just seen, so each
				// run keeps its first entry: (MATH, A), (MATH, A), (MATH, B) keeps the first and
				// third.
				if (!ct.getSubject().getCode().equals(subjectCode) || !ct.getSection().getCode().equals(sectionCode)) {
					results.add(ct);
				}
				subjectCode = ct.getSubject().getCode();
				sectionCode = ct.getSection().getCode();
			}
		}
		context.put("classrooms", results);

		h = "select c from ClassroomCluster c order by c.sequence";
		List<ClassroomCluster> clusters = db.list(h);
		context.put("clusters", clusters);

		return path + "/start.vm";
	}

	@Command("listSelectCluster")
	public String listSelectCluster() {
		String h = "select c from ClassroomCluster c order by c.sequence";
		List<ClassroomCluster> clusters = db.list(h);
		context.put("clusters", clusters);

		return path + "/select_cluster.vm";
	}

	@Command("addToCluster")
	public String addToCluster() {
		String id = getParam("clusterId");
		ClassroomCluster cluster = null;
		// The value addNew creates a cluster numbered one past the highest sequence, or 1 when
		// none exist: with a maximum of 3 it gets code C4, name Cluster 4 and sequence 4.
		if ("addNew".equals(id)) {
			Integer max = (Integer) db.get("select MAX(c.sequence) from ClassroomCluster c");
			int next = (max != null) ? (max.intValue() + 1) : 1;
			cluster = new ClassroomCluster();
			cluster.setCode("C" + next);
			cluster.setName("Cluster " + next);
			cluster.setSequence(next);
			db.begin();
			db.persist(cluster);
			db.commit();
		} else {
			cluster = db.find(ClassroomCluster.class, id);
		}

		String[] classroomIds = request.getParameterValues("classroomIds");
		if (classroomIds != null) {
			db.begin();
			for (String classroomTemplateId : classroomIds) {
				ClassroomTemplate classroom = db.find(ClassroomTemplate.class, classroomTemplateId);
				// Templates for which isExists returns true are skipped; the rest are appended in
				// request order within one transaction.
				if (!cluster.isExists(classroom)) {
					cluster.getClassrooms().add(classroom);
				}
			}
			db.commit();
		}
		context.put("cluster", cluster);

		String h = "select c from ClassroomCluster c order by c.sequence";
		List<ClassroomCluster> clusters = db.list(h);
		context.put("clusters", clusters);

		return path + "/list_cluster.vm";
	}

	@Command("updateToCluster")
	public String updateToCluster() {
		String id = getParam("clusterId");
		ClassroomCluster cluster = db.find(ClassroomCluster.class, id);
		context.put("cluster", cluster);

		String[] classroomIds = request.getParameterValues("classroomIds");
		if (classroomIds != null) {
			db.begin();
			for (String classroomTemplateId : classroomIds) {
				ClassroomTemplate classroom = db.find(ClassroomTemplate.class, classroomTemplateId);
				if (!cluster.isExists(classroom)) {
					cluster.getClassrooms().add(classroom);
				}
			}
			db.commit();
		}

		return path + "/list_classrooms_cluster.vm";
	}

	@Command("removeClassroom")
	public String removeClassroom() {
		String clusterId = getParam("clusterRemoveId");
		ClassroomCluster cluster = db.find(ClassroomCluster.class, clusterId);

		// Checkbox names carry the cluster id, e.g. classroomIds_5 for cluster 5, so each cluster
		// on the page submits its own selection.
		String[] classroomIds = request.getParameterValues("classroomIds_" + clusterId);
		if (classroomIds != null) {
			for (String classroomId : classroomIds) {
				boolean found = false;
				int i = 0;
				// The index is searched afresh for each id because every removal shifts later
				// entries down: with [x, y, z], removing y finds index 1 and leaves [x, z].
				for (ClassroomTemplate classroom : cluster.getClassrooms()) {
					if (classroomId.equals(classroom.getId())) {
						found = true;
						break;
					}
					++i;
				}
				// Ids not in the cluster are skipped; each one found is removed in its own
				// transaction.
				if (found) {
					db.begin();
					cluster.getClassrooms().remove(i);
					db.commit();
				}
			}
		}
		context.put("cluster", cluster);

		return path + "/list_classrooms_cluster.vm";
	}

	/**
	 * Standalone check: loads one template by id, prints its subject code, then prints subject and
	 * section of every other template that shares a cluster with it.
	 */
	public static void main(String[] args) {
		DbPersistence db = new DbPersistence();

		String classroomTemplateId = "1350761673730";
		ClassroomTemplate classroom = db.find(ClassroomTemplate.class, classroomTemplateId);
		System.out.println(classroom.getSubject().getCode());

		String h = "select cc from ClassroomCluster cc Join cc.classrooms ct Where ct.id = '" + classroomTemplateId + "'";
		List<ClassroomCluster> ccs = db.list(h);
		List<ClassroomTemplate> classes = new ArrayList<ClassroomTemplate>();
		for (ClassroomCluster cc : ccs) {
			System.out.println(cc.getName());
			for (ClassroomTemplate ct : cc.getClassrooms()) {
				if (!ct.getId().equals(classroom.getId())) {
					classes.add(ct);
				}
			}
		}

		for (ClassroomTemplate c : classes) {
			System.out.println(c.getSubject().getCode() + ", " + c.getSection().getCode());
		}
	}

}
