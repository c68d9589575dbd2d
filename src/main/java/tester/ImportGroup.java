/*
 * Runnable program that looks up a Faculty by id, opens a spreadsheet through ExcelDocument, and
 * prints column 0 of every row.
 */
package tester;

import educate.db.DbPersistence;
import educate.sis.struct.entity.Faculty;

import fwd.poi.Excel;
import fwd.poi.ExcelDocument;

public class ImportGroup {
	public static void main(String[] args) {
		DbPersistence db = new DbPersistence();
		db.find(Faculty.class, "1470898707412");
		
		String location = "/Users/Admin/Desktop/cs243-example.xls";
		Excel xls = ExcelDocument.getDocument(location);
		
		for(int idx = 0; idx < xls.getRowSize(); idx++) {
			String group = xls.getStringValue(idx, 0);
			String s1 = xls.getStringValue(idx, 3);
			System.out.println(group);
		}
	}
}
