/*
 * Builds the data for a printable room list and returns its template. The rooms come from either
 * one campus or one building. The URL and formatter setup matches the other print modules, but two
 * date formats are published here. A non-empty campusId parameter selects every room whose
 * building belongs to that campus. Otherwise the buildingId parameter selects the rooms of that
 * building. Both queries sort by block code and then floor code.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lebah.portal.velocity.VTemplate;
import lebah.util.Util;

import org.apache.velocity.Template;

public class ListRoomsPDFModule extends VTemplate {

    private String templatePath = "apps/timetabling2/setupTimetableParams2/pdf";
    private DbPersistence persistence = new DbPersistence();

    public ListRoomsPDFModule() {
    }

    public Template doTemplate() {
        setShowVM(false);

        String serverName = request.getServerName(); // hostname.com
        int port = request.getServerPort(); // 80
        if (port != 80) // No port number for default port 80
        {
            serverName += ":" + port; // hostname.com:8080
        }
        // The scheme is taken from the full request URL up to "://", and the host, with a port
        // other than 80, is appended.
        String serverUrl = request.getRequestURL().toString().substring(0, request.getRequestURL().toString().indexOf("://") + 3) + serverName;

        context.put("serverUrl", serverUrl);

        System.out.println("Server URL = " + serverUrl);
        String requestUrl = request.getRequestURI();
        String appName = requestUrl.substring(1);
        // The first URI segment names the application, so "/app/pdf" gives "app" and "appUrl" ends
        // in "/app".
        appName = appName.substring(0, appName.indexOf("/"));
        serverUrl += "/" + appName;
        context.put("appUrl", serverUrl);
        context.put("today", new Date());
        // dateFormat is ISO style; the day-month-year form is published separately as "df".
        context.put("dateFormat", new SimpleDateFormat("yyyy-MM-dd"));
        // The "dd MMM, yyyy" pattern prints a two-digit day, the short month name, a comma and a
        // four-digit year.
        context.put("df", new SimpleDateFormat("dd MMM, yyyy"));
        context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
        context.put("numFormat", new DecimalFormat("#,###,###.00"));
        context.put("util", new Util());

        // Both branches below assign the query, so it is never null when the list call runs.
        String query = null;
        String campusId = getParam("campusId");
        // quotes are doubled so the values stay inside the query literals
        if (!"".equals(campusId)) {
            persistence.find(Campus.class, campusId);
            // A room is reached through floor, block and building to the campus, so it matches
            // whenever its building sits on the given campus.
            query = "select r from educate.timetabling.entity.Room r where r.floor.block.building.campus.id = '" + campusId.replace("'", "''") + "' order by r.floor.block.code, r.floor.code";
        } else {
            // buildingId is read only when campusId is empty.
            String buildingId = getParam("buildingId");
            persistence.find(Building.class, buildingId);
            // A missing buildingId is empty, so the query returns no rooms.
            query = "select r from educate.timetabling.entity.Room r where r.floor.block.building.id = '" + buildingId.replace("'", "''") + "' order by r.floor.block.code, r.floor.code";
        }

        List rooms = persistence.list(query);

        context.put("rooms", rooms);
        return engine.getTemplate(templatePath + "/samplePrint.vm");
    }
}
