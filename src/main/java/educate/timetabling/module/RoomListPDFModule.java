/*
 * Builds a printable room list for a campus as a Velocity template. doTemplate puts server and
 * application URLs and formatters into the context, then getPDFTemplate filters rooms from the
 * request parameters and returns the template path to load. The room query starts with the campus
 * filter. It then appends building, department, name/code search and a multi-department clause,
 * each only when its parameter is set, and binds every value by name. Rooms are ordered by block
 * code, floor code and room name.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.timetabling.entity.Building;
import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Room;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import lebah.portal.velocity.VTemplate;
import lebah.util.Util;

import org.apache.velocity.Template;

public class RoomListPDFModule extends VTemplate {
	 
    String vm = "";
    protected String path = "apps/timetabling2/setupTimetableParams2/pdf2"; 
    
    DbPersistence db = new DbPersistence();
    Campus campus;

    public RoomListPDFModule() {
         
    }

    public Template doTemplate() throws Exception {
        setShowVM(false);
         
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        // Port 80 is left out, e.g. host h with port 8080 gives h:8080, while port 80 gives just
        // h.
        String server = serverPort != 80 ? (serverName + ":" + serverPort) : serverName;
        String http = request.getRequestURL().toString().substring(0, (request.getRequestURL().toString().indexOf("://") + 3));
        String serverUrl = http + server;

        context.put("serverUrl", serverUrl);
        System.out.println("Server URL = " + serverUrl);

        String uri = request.getRequestURI();
        // The first path segment after the leading slash is taken as the application name, e.g.
        // /app/x gives app; the URI needs a second slash for substring to succeed.
        String appname = uri.substring(1);
        appname = appname.substring(0, appname.indexOf("/"));
        context.put("appUrl", serverUrl.concat("/").concat(appname));
           
        context.put("dateFormat3", new SimpleDateFormat("E, dd/MM/yyyy"));
        context.put("today", new Date() );
        context.put("dateFormat", new SimpleDateFormat("yyyy-MM-dd") );
        context.put("df", new SimpleDateFormat("dd MMM, yyyy") );
        context.put("timeFormat", new SimpleDateFormat("hh:mm a"));
        context.put("numFormat", new DecimalFormat("#,###,###.00"));
        context.put("util", new Util());
         
        
        // getPDFTemplate runs here, after the formatters are in the context, and adds campus,
        // building, searchRoom and rooms.
        return engine.getTemplate(getPDFTemplate());
    }
    
    private String getPDFTemplate() throws Exception{
    	String campusId = getParam("campusId");
        Campus campus = db.find(Campus.class, campusId);
        context.put("campus", campus);
        
        String buildingId = getParam("buildingId");
        Building building = db.find(Building.class, buildingId);
        context.put("building", building);
        
        String departmentId = getParam("departmentId");
        String checkMyRooms = getParam("checkMyRooms");
        String[] deptIds = request.getParameterValues("deptIds");
        
        String searchRoom = getParam("searchRoom");
        context.put("searchRoom", searchRoom);
        
        Hashtable h = new Hashtable();
        String sql = "select r from educate.timetabling.entity.Room r where r.floor.block.building.campus.id = :campusId ";
        h.put("campusId", campusId);
        
        // An empty buildingId keeps rooms of every building in the campus.
        if (!"".equals(buildingId)) {
        	sql += " and r.floor.block.building.id = :buildingId ";
        	h.put("buildingId", buildingId);
        }
        
        if (!"".equals(departmentId)){
        	sql += " and r.department.aimDepartment.id = :departmentId ";
        	h.put("departmentId", departmentId);
        }
        
        if (!"".equals(searchRoom)){
        	sql += " and (LOWER(r.name) LIKE :searchRoom or LOWER(r.code) LIKE :searchRoom)";
        	// Case-insensitive substring match on name or code, e.g. Lab becomes %lab%; the one
        	// bound value serves both LIKE terms.
        	h.put("searchRoom", "%" + searchRoom.toLowerCase() + "%");
        }
        
        //handling multiple aim department
        if ("yes".equals(checkMyRooms)){
            if (deptIds != null && deptIds.length > 0){
                if (deptIds.length > 0){
                	int count = 0;
                    for (String deptId : deptIds) {
						count ++;
						if (count == 1)
							sql += " and (";
						else
							sql += " or ";
						
						sql += " r.department.aimDepartment.id = :deptId" + count + " ";
						h.put("deptId" + count, deptId);
						
						// The bracket closes on the last id, so a single id gives and ( ... =
						// :deptId1 ).
						if (count == deptIds.length)
							sql += ") ";
					}
                }
            }
        }
        
       
        sql += " order by r.floor.block.code, r.floor.code, r.name";
        System.out.println(sql);
        List<Room> rooms = db.list(sql, h);
        context.put("rooms", rooms);
    	
        return path + "/samplePrint.vm";
    }
	
}
