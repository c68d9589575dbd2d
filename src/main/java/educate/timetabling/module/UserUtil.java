/*
 * Resolves the logged-in portal user's state and campus, and the slot times for that state.
 * getState and getCampus read the user id from the "_portal_login" session attribute, look up
 * UserCampus rows for it and use the first, returning null when there is none. The two slot-time
 * methods call getState and fall back to slot times with no state when it returns null.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;
import educate.timetabling.entity.UserCampus;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class UserUtil {

    public static State getState(HttpServletRequest request, DbPersistence db){

        State state = null;

        String userId = (String) request.getSession().getAttribute("_portal_login");

        Hashtable params = new Hashtable();
        // A missing login becomes an empty id rather than a null parameter, so only a UserCampus
        // with an empty userId could match.
        params.put("userId", userId != null ? userId : "");
        List found = db.list("select uc from UserCampus uc where uc.userId = :userId", params);
        // When one user has several rows, the first one returned is used; the query sets no order.
        UserCampus uc = found.size() > 0 ? (UserCampus) found.get(0) : null;

        if(uc != null){
            state = uc.getCampus().getState();
        }    

        return state;

    }
    
    public static Campus getCampus(HttpServletRequest request, DbPersistence db){

        Campus campus = null;

        String userId = (String) request.getSession().getAttribute("_portal_login");

        Hashtable params = new Hashtable();
        params.put("userId", userId != null ? userId : "");
        List found = db.list("select uc from UserCampus uc where uc.userId = :userId", params);
        UserCampus uc = found.size() > 0 ? (UserCampus) found.get(0) : null;

        if(uc != null){
            campus = uc.getCampus();
        }    

        return campus;

    }
    
    public static List getSlotTimes(HttpServletRequest request, DbPersistence db){

        List slotTimes;
        
        State state = getState(request, db);
        
        if(state != null){
            slotTimes = db.list("select t from SlotTime t where t.state.id = '" + state.getId() + "' order by t.posX");
        
        }else{
        
            // A null state selects the slot times not tied to any state.
            slotTimes = db.list("select t from SlotTime t where t.state is null order by t.posX");
        
        }
         
        return slotTimes;

    }
    
    public static List getSlotTimesDesc(HttpServletRequest request, DbPersistence db){

        List slotTimes;
        
        State state = getState(request, db);
        
        if(state != null){
            // Same selection as getSlotTimes, but highest posX first.
            slotTimes = db.list("select t from SlotTime t where t.state.id = '" + state.getId() + "' order by t.posX DESC");
        
        }else{
        
            slotTimes = db.list("select t from SlotTime t where t.state is null order by t.posX DESC");
        
        }
         
        return slotTimes;

    }
}
