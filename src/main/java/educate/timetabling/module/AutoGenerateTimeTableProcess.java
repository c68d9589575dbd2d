/*
 * Registry of timetable-generation jobs keyed by user process id, run on a shared pool of ten
 * threads. run submits a job and then records it, and each recorded job is handed a reference back
 * to this registry. removeProcess drops a job only once it reports stopped. shutDown interrupts
 * running jobs, and the next run creates a new pool.
 */
package educate.timetabling.module;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoGenerateTimeTableProcess  {
    private ExecutorService executorService;
	private static AutoGenerateTimeTableProcess instance;
    private Map<String, AutoGenerateTimeTable> timetables = new HashMap<String, AutoGenerateTimeTable>();

    private AutoGenerateTimeTableProcess() {
    }
	 
	 
    public static AutoGenerateTimeTableProcess getInstance() {
    	if (instance == null) {
    		instance = new AutoGenerateTimeTableProcess();
    	}
    	return instance;
    }
    
    public void addProcess(String key, AutoGenerateTimeTable tt) {
    	tt.registerProcess(this);
    	// A job added under an existing key replaces the earlier one.
    	timetables.put(key, tt);
    }

	public Map<String, AutoGenerateTimeTable> getRunningProcesses() {
    	// Returns the live map, so changes a caller makes through it change the registry.
    	return timetables;
    }
    
	public Set<String> getRunningProcessIds() {
    	return timetables.keySet();
    }
    
    public int getRunningProcessSize() {
    	return timetables.size();
    }
    
    public AutoGenerateTimeTable getProcess(String key) {
    	return timetables.get(key);
    }
    
    public void removeProcess(String key) {
    	AutoGenerateTimeTable tt = getProcess(key);
    	if (tt != null) {
    		// A job that is still running stays registered, and an unknown key changes nothing.
    		if (tt.stopped()) {
    			timetables.remove(key);
    		}
    	}
    }
    
    public void run(AutoGenerateTimeTable tt) {
	        // The pool is created lazily, and again after shutDown.
	        if (executorService == null || executorService.isShutdown()) executorService = Executors.newFixedThreadPool(10);
	    	executorService.execute(tt);
	    	// The job is submitted before it is recorded, so it may start running before it
	    	// appears in the map.
	    	addProcess(tt.getUserProcessId(), tt);
    }
    
    public void shutDown() {
    	if (executorService != null) executorService.shutdownNow();
    }
}
