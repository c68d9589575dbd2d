/*
 * Finds the logged-in user's campus and state through the UserCampus record matching the HTTP
 * session's "_portal_login" user id. getSlotTimes and getSlotTimesDesc use that state to choose
 * SlotTime rows ordered by column posX. They fall back to rows with no state when the user has no
 * campus. The remaining methods query by an explicit campus or session.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Session;
import educate.timetabling.entity.ActivitySession;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.State;
import educate.timetabling.entity.UserCampus;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SlotTimeUtil {
	public static State getState(HttpServletRequest request, DbPersistence persistence) {
		State state = null;
		
		HttpSession session = request.getSession();
		// A missing login becomes an empty string, so the named parameter is always bound.
		String currentUserId = (String) session.getAttribute("_portal_login");
		Hashtable params = new Hashtable();
		params.put("userId", currentUserId != null ? currentUserId : "");
		List found = persistence.list("select uc from UserCampus uc where uc.userId = :userId", params);
		// With several records for one user, only the first returned is used. With none, the
		// result stays null.
		UserCampus uc = found.size() > 0 ? (UserCampus) found.get(0) : null;
		if (uc != null) {
			state = uc.getCampus().getState();
		}
		
		return state;
	}
	
	/**
	 * Same lookup as getState, but returns the campus itself instead of its state.
	 */
	public static Campus getCampus(HttpServletRequest request, DbPersistence persistence) {
		Campus campus = null;
		
		HttpSession session = request.getSession();
		String currentUserId = (String) session.getAttribute("_portal_login");
		Hashtable params = new Hashtable();
		params.put("userId", currentUserId != null ? currentUserId : "");
		List found = persistence.list("select uc from UserCampus uc where uc.userId = :userId", params);
		UserCampus uc = found.size() > 0 ? (UserCampus) found.get(0) : null;
		if (uc != null) {
			campus = uc.getCampus();
		}
		
		return campus;
	}
	
	public static List getSlotTimes(HttpServletRequest request, DbPersistence persistence) {
		State state = getState(request, persistence);
		List slotTimes = null;
		// Users without a campus record get the slot times whose state is unset.
		if (state != null) {
			slotTimes = persistence.list("select t from SlotTime t where t.state.id = '" + state.getId() + "' order by t.posX");
		} else {
			slotTimes = persistence.list("select t from SlotTime t where t.state is null order by t.posX");
		}
		return slotTimes;
	}
	
	/** The slot times of the campus's state. */
	public static List getSlotTimes(HttpServletRequest request, DbPersistence persistence, Campus campus) {
		Hashtable params = new Hashtable();
		// Unlike the overload above, there is no fallback here: campus and its state must be
		// non-null.
		params.put("stateId", campus.getState().getId());
		return persistence.list("select t from SlotTime t where t.state.id = :stateId order by t.posX", params);
	}

	/** The activity sessions of a timetable session at a campus. */
	public static List<ActivitySession> listActivitySessions(DbPersistence persistence, Session session, Campus campus) {
		Hashtable params = new Hashtable();
		params.put("sessionId", session.getId());
		params.put("campusId", campus.getId());
		return persistence.list("select a from ActivitySession a where a.session.id = :sessionId and a.campus.id = :campusId order by a.code", params);
	}

	/** As listActivitySessions, leaving out those without dates. */
	public static List<ActivitySession> listActivitySessionsFiltered(DbPersistence persistence, Session session, Campus campus) {
		Hashtable params = new Hashtable();
		params.put("sessionId", session.getId());
		params.put("campusId", campus.getId());
		// "is not empty" keeps only activity sessions whose dates collection has at least one
		// element.
		return persistence.list("select a from ActivitySession a where a.session.id = :sessionId and a.campus.id = :campusId"
				+ " and a.dates is not empty order by a.code", params);
	}

	public static List getSlotTimesDesc(HttpServletRequest request, DbPersistence persistence) {
		State state = getState(request, persistence);
		List slotTimes = null;
		if (state != null) {
			// Same choice of rows as getSlotTimes, but with columns in reverse order, e.g. 5, 4,
			// 3, 2, 1.
			slotTimes = persistence.list("select t from SlotTime t where t.state.id = '" + state.getId() + "' order by t.posX DESC");
		} else {
			slotTimes = persistence.list("select t from SlotTime t where t.state is null order by t.posX DESC");
		}
		return slotTimes;
	}
}
