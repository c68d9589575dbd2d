/*
 * A command-line check that loads one student by a fixed matric number and fetches that student's
 * examination docket items through ExaminationDocketUtil. It then prints each item's subject code
 * with its start time.
 */
package educate.timetabling.module;

import educate.db.DbPersistence;
import educate.enrollment.entity.Student;

import java.util.Iterator;
import java.util.List;

public class Test {
	public Test() {
		
	}
	
	public static void main(String[] args) {
		DbPersistence db = new DbPersistence();
		String studentMatrixNo = "0001DAC0010113FT";
		Student student = (Student)db.get( "select s from Student s where s.matricNo = '" + studentMatrixNo + "'" );
		
		List examinationDocketItems = ExaminationDocketUtil.getExaminationDocketItems(db, student);
		
		for ( Iterator iter = examinationDocketItems.iterator(); iter.hasNext(); ) {
			ExaminationDocketItem edi = (ExaminationDocketItem)iter.next();
			System.out.println( edi.getSubject().getCode()+" - "+edi.getStartTime() );
		}
	}
}
