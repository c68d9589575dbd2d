/*
 * A command-line run of one query: the sections of student subjects whose status session spans the
 * current date, grouped by section code.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;

import java.util.Date;
import java.util.Hashtable;

public class TestSection {
	
	public TestSection() {
		
	}
	
	public static void main(String[] args) {
		
		DbPersistence db = new DbPersistence();
		
		Hashtable params = new Hashtable();
		
		Date currentDate = new Date();
		// The one :date value fills both bounds, start on or before it and end on or after it.
		params.put("date", currentDate);
		
		
		String query = "select s from StudentSubject ss Join ss.section s Join ss.studentStatus st where st.session.startDate <= :date and st.session.endDate >= :date"
									+ " group by s.code";
		db.list(query,params);
		
	}

}
