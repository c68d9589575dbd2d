/*
 * Looks up the campus of the logged-in user when the module starts, and answers two commands that
 * put all states or all campuses, ordered by name, into the context for their templates.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Campus;

import java.util.List;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class SetupRoomModule2 extends LebahModule {
    private DbPersistence db = new DbPersistence();
    /**
     * No trailing slash here, so each returned path adds its own "/".
     */
    private String setupRoomViewPath = "apps/timetabling2/setupRoom";

    private Campus campus;
    public SetupRoomModule2() {
        super();
    }

    public String start() {
        request.getSession().getAttribute("_portal_login");
        // Kept in a field for the life of this module instance.
        this.campus = UserUtil.getCampus(request, this.db);
        this.campus.getState();
        return this.setupRoomViewPath + "/start.vm";
    }

    @Command("getStates")
    public String getStates() {
        String strQuery = "select s from educate.timetabling.entity.State s order by s.name";
        List states = this.db.list(strQuery);
        this.context.put("states", states);
        return this.setupRoomViewPath + "/getStates.vm";
    }

    @Command("getCampuses")
    public String getCampuses() {
        String strQuery = "select c from Campus c order by c.name";
        List<Campus> campuses = this.db.list(strQuery);
        this.context.put("campuses", campuses);
        return this.setupRoomViewPath + "/getCampuses.vm";
    }

}
