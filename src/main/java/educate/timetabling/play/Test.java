/*
 * Fetches the timetable user whose userId is "none" and prints each linked AIM department as "id,
 * name", one per line; when no user matches, the program ends with no output.
 */
package educate.timetabling.play;

import educate.db.DbPersistence;
import educate.timetabling.entity.AIMDepartment;
import educate.timetabling.entity.TimetableUser;

import java.util.List;

public class Test{
	public static void main(String[] args){
		DbPersistence db = new DbPersistence();
		
		String userId = "none";
		
		TimetableUser ttUser = (TimetableUser)db.get("select u from TimetableUser u where u.userId = '"+userId+"'");
		if (ttUser!=null){
			List<AIMDepartment> departments = ttUser.getAimDepartments();
			for (AIMDepartment d:departments)
				System.out.println(d.getId() + ", " + d.getName());
		}else
			return;
	}
}
