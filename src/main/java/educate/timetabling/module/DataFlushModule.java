/*
 * Portal module with a start page and a flush command that calls reload on its own DbPersistence
 * before showing the flush page.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class DataFlushModule extends LebahModule{
    private String modulePath = "apps/flush";
    private DbPersistence persistence;
    
    public DataFlushModule(){
        persistence = new DbPersistence();
    }
    
    public String start(){
        return modulePath + "/start.vm";	    
    }
    
    @Command("flush")
    public String flush(){
        //reload persistence data
        persistence.reload();      
        return modulePath + "/flush.vm";
    }
    
}
