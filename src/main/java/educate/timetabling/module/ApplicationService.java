/*
 * Process-wide singleton that owns a fixed pool of ten threads. start clears the stopped flag,
 * creates the pool and submits this object's run method. stop sets the flag and interrupts the
 * pool, and destroy drops the singleton. run has an empty body, so the submitted task ends at
 * once.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplicationService implements Runnable {
    
	private static ApplicationService instance;
	private DbPersistence db = new DbPersistence();
    private Map<String, AutoGenerateTimeTable> timetables = new HashMap<String, AutoGenerateTimeTable>();
    ExecutorService executorService;
    private boolean stopped = false;

    private ApplicationService() {
    }
	 
	 
    public static ApplicationService getInstance() {
    	if (instance == null) {
    		instance = new ApplicationService();
    	}
    	return instance;
    }
    
    public boolean isStopped() {
		return stopped;
	}
    
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

    
    public void start() {
    	stopped = false;
        // Each start creates a new pool. stop needs a prior start; otherwise executorService is
        // null and the shutdownNow call throws NullPointerException.
        executorService = Executors.newFixedThreadPool(10);
    	executorService.execute(this);
    }
    
    
    public void stop() {
    	stopped = true;
        executorService.shutdownNow();
    }
	 
	 
    public void destroy() {
   		instance = null;
	}
   
	
	@Override
	public void run() {
			
	}
}
