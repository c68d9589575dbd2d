/*
 * Holds one shared map from a user id to that user's list of TeacherWorkloadSummary, created on
 * the first getInstance call. add replaces any earlier list for the id, and getWorkloadSummary
 * returns null for an unknown id.
 */
package educate.timetabling.module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherWorkloadObject {
	
	static TeacherWorkloadObject instance;
	
	//userId, workload
	Map<String, List<TeacherWorkloadSummary>> workloadStore = new HashMap<String, List<TeacherWorkloadSummary>>();

	private TeacherWorkloadObject(){
		
	}
	
	public static TeacherWorkloadObject getInstance(){
		if (instance == null)
			instance = new TeacherWorkloadObject();
		
		return instance;
	}
	
	public void add(String uid, List<TeacherWorkloadSummary> workloadList){
		workloadStore.put(uid, workloadList);
	}
	
	public List<TeacherWorkloadSummary> getWorkloadSummary(String uid){
		return workloadStore.get(uid);
	}
}
