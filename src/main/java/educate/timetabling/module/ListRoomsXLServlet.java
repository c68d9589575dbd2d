/*
 * Servlet that streams an Excel sheet of rooms as a download named rooms.xls. Rooms are picked by
 * campusId when that request parameter is present, otherwise by buildingId, and ordered by block
 * code, then floor code. Each room becomes a row with code, name, floor, block, building,
 * availability, its activity type names and its department's division. Excel1.createXLS writes the
 * headers and rows to the response stream, which is then flushed and closed.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.LearningActivityType;
import educate.timetabling.entity.Room;

import educate.poi.Excel1;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lebah.servlets.IServlet;

public class ListRoomsXLServlet implements IServlet {
    private DbPersistence persistence;
    
    public ListRoomsXLServlet() {
        persistence = new DbPersistence();
    }
    
    public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The headers are set before the output stream is taken, so they go out with the response.
        response.setContentType("application/x-msdownload");
        response.setHeader("Content-Disposition","attachment; filename=\"rooms.xls\"");
        HttpSession session = request.getSession();
        String userDepartmentId = (String)session.getAttribute("_portal_role");
        
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        
        String query = "select r from educate.timetabling.entity.Room r ";
        Hashtable params = new Hashtable();
        
        // campusId takes precedence, and buildingId is read only when campusId is absent.
        String campusId = request.getParameter("campusId"), buildingId;
        
        if (campusId != null) {
            Campus campus = persistence.find(Campus.class, campusId);
            query += "where r.floor.block.building.campus.id = :campusId order by r.floor.block.code, r.floor.code";
            params.put("campusId", campusId);
        } else {
            buildingId = request.getParameter("buildingId");
            Building building = persistence.find(Building.class, buildingId);
            query += "where r.floor.block.building.id = :buildingId order by r.floor.block.code, r.floor.code";
            params.put("buildingId", String.valueOf(buildingId));
        }
        
        List rooms = persistence.list(query, params);
        
        // The header order must match the order in which cells are added to each row below.
        List headers = new ArrayList();
        headers.add("Code");
        headers.add("Name");
        headers.add("Floor");
        headers.add("Block");
        headers.add("Building");
        headers.add("Availability");
        headers.add("Suitability");
        headers.add("Division");
        
        
        List data = new ArrayList();
        
        Iterator iterator = rooms.iterator();
        while (iterator.hasNext()) {
            List rw = new ArrayList();
            Room room = (Room)iterator.next();
            rw.add(room.getCode());
            rw.add(room.getName());
            rw.add(room.getFloor().getName());
            rw.add(room.getFloor().getBlock().getName());
            rw.add(room.getFloor().getBlock().getBuilding().getName());
            rw.add(((room.getAvailability())?"Available":"Not Available"));
            //put activity types for each room
            String availableForTeaching = "";
            Iterator it = room.getActivityTypes().iterator();
            while (it.hasNext()) {
                LearningActivityType activityType = (LearningActivityType)it.next();
                availableForTeaching += activityType.getName() + ", " ;
            }
            rw.add(availableForTeaching);
            // A room with no department, as every room starts, gets an empty division cell.
            rw.add(room.getDepartment() != null ? room.getDepartment().getDivision().getName() : "");
        
            data.add(rw);
        }
        
        ServletOutputStream out = response.getOutputStream();
     
        Excel1 excel = new Excel1();
        // Exceptions from createXLS are printed and swallowed, so the stream is still flushed and
        // closed with whatever had been written.
        try {
            excel.createXLS(out, headers, data);            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        out.flush();
        out.close();
    }

}
