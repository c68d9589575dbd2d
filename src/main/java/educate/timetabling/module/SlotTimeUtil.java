package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;
import educate.timetabling.entity.UserCampus;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SlotTimeUtil {
	public static State getState(HttpServletRequest request, DbPersistence persistence) {
		State state = null;
		
		HttpSession session = request.getSession();
		String currentUserId = (String) session.getAttribute("_portal_login");
		UserCampus uc = (UserCampus) persistence.get("select uc from UserCampus uc where uc.userId = '" + currentUserId + "'");
		if (uc != null) {
			state = uc.getCampus().getState();
		}
		
		return state;
	}
	
	public static Campus getCampus(HttpServletRequest request, DbPersistence persistence) {
		Campus campus = null;
		
		HttpSession session = request.getSession();
		String currentUserId = (String) session.getAttribute("_portal_login");
		UserCampus uc = (UserCampus) persistence.get("select uc from UserCampus uc where uc.userId = '" + currentUserId + "'");
		if (uc != null) {
			campus = uc.getCampus();
		}
		
		return campus;
	}
	
	public static List getSlotTimes(HttpServletRequest request, DbPersistence persistence) {
		State state = getState(request, persistence);
		List slotTimes = null;
		if (state != null) {
			slotTimes = persistence.list("select t from SlotTime t where t.state.id = '" + state.getId() + "' order by t.posX");
		} else {
			slotTimes = persistence.list("select t from SlotTime t where t.state is null order by t.posX");
		}
		return slotTimes;
	}
	
	public static List getSlotTimesDesc(HttpServletRequest request, DbPersistence persistence) {
		State state = getState(request, persistence);
		List slotTimes = null;
		if (state != null) {
			slotTimes = persistence.list("select t from SlotTime t where t.state.id = '" + state.getId() + "' order by t.posX DESC");
		} else {
			slotTimes = persistence.list("select t from SlotTime t where t.state is null order by t.posX DESC");
		}
		return slotTimes;
	}
}
