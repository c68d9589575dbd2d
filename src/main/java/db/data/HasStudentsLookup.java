/*
 * Answers whether a campus, subject, group, department and delivery period combination has a row
 * in has_students with has_students = 1. One shared instance loads every flagged row when it is
 * built into an in-memory list of dash-joined keys. The get methods only test membership in that
 * list, while getQuery runs a parameterised query per group on each call. init loads the rows
 * again into the same list. Connection settings are reread from the "dbmetadata" bundle before
 * each database access.
 */
package db.data;

import educate.timetabling.entity.Campus;
import educate.timetabling.entity.Classroom;
import educate.timetabling.entity.DeliveryPeriod;
import educate.timetabling.entity.StudentSubjectGroup;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class HasStudentsLookup {
	private String driver = "";
	private String connUrl = "";
	private String user = "";
	private String pwd = "";
	/**
	 * Each key is campus-subject-group-department-deliveryperiod. For example, "B", "X1", "G1",
	 * "D" and "P" give "B-X1-G1-D-P", and a null column becomes the text "null". contains scans
	 * the list from the start.
	 */
	private List<String> lookupKeys = new ArrayList<String>();
	static HasStudentsLookup instance;
	static ResourceBundle rb;

	private void getDbProperties() {
   		try
   		{
       		rb = ResourceBundle.getBundle("dbmetadata");
       		this.driver = rb.getString("driver");
       		this.connUrl = rb.getString("connUrl");
       		this.user = rb.getString("user");
       		this.pwd = rb.getString("password");
       	  
   		}
   		catch (MissingResourceException e)
   		{
   			System.out.println("MissingResourceException: " + e.getMessage());
   		}
	}
	
	/**
	 * Loading in the constructor means the first getInstance caller already gets a populated list.
	 */
	private HasStudentsLookup() {
		prepareLookupKeys();
	}
	
	public static HasStudentsLookup getInstance() {
		if (instance == null) {
			instance = new HasStudentsLookup();
		}
		return instance;
	}
	
	/**
	 * Appends rows without clearing the list, so keys from earlier loads remain and rows present
	 * in both loads appear twice. Matching with contains still gives the same answer.
	 */
	public HasStudentsLookup init() {
		prepareLookupKeys();
		return this;
	}
	
	public void prepareLookupKeys() {
		getDbProperties();
	    String sql = "select campus_id, subject_code, group_code, department_id, deliveryperiod_code from has_students where has_students = 1";
	    // The ordering does not affect the answers, since lookups test the whole list.
	    sql = sql + " order by subject_code, group_code, department_id, deliveryperiod_code";
	    Connection con = null;
	    Statement stmt = null;
	    ResultSet rs = null;
	    try {
			Class.forName(this.driver);
			con = DriverManager.getConnection(this.connUrl, this.user, this.pwd);
			stmt = con.createStatement();
	
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String campusId = rs.getString("campus_id");
				String subjectCode = rs.getString("subject_code");
				String groupCode = rs.getString("group_code");
				String departmentId = rs.getString("department_id");
				String deliveryPeriodId = rs.getString("deliveryperiod_code");
				String lookupKey = campusId + "-" + subjectCode + "-" + groupCode + "-" + departmentId + "-" + deliveryPeriodId;
				lookupKeys.add(lookupKey);
			}
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
			 try {
				if (con != null)  con.close();	    
			 } catch (SQLException e) { e.printStackTrace(); }
	    }

	}
	
	/**
	 * Gives the answer from the live table rather than the cached keys. It returns true at the
	 * first of the classroom's groups that has a flagged row, and false when none does, when the
	 * classroom has no groups, or when a database error is caught. The campus, subject, department
	 * and period are read before the try block, so failures there reach the caller.
	 */
	public boolean getQuery(Campus campus, DeliveryPeriod dp, Classroom cs) {
		getDbProperties();
		
	    String sql = "";
	    Connection con = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    
		String campusId = campus.getAimCampus().getId();
		String subjectCode = cs.getSubject().getCode();
		String departmentId = cs.getSubject().getDepartment().getId();
		String deliveryPeriodId = dp.getDELIVERYPERIODCODE();
		boolean hasStudents = false;
	    try {
			Class.forName(this.driver);
			con = DriverManager.getConnection(this.connUrl, this.user, this.pwd);
			for (StudentSubjectGroup g : cs.getStudentSubjectGroups()) {
				String groupCode = g.getFacultyGroup().getCode();
			    sql = "select campus_id, subject_code, group_code, department_id, deliveryperiod_code from has_students where has_students = 1";
			    sql = sql + " and campus_id = ? ";
			    sql = sql + " and subject_code = ? ";
			    sql = sql + " and department_id = ? ";
			    sql = sql + " and deliveryperiod_code = ? ";
			    sql = sql + " and group_code = ? ";
				// Placeholders are bound in the order the conditions appear: campus, subject,
				// department, period, then group.
				stmt = con.prepareStatement(sql);
				stmt.setString(1, campusId);
				stmt.setString(2, subjectCode);
				stmt.setString(3, departmentId);
				stmt.setString(4, deliveryPeriodId);
				stmt.setString(5, groupCode);
				rs = stmt.executeQuery();
				// One matching row is enough.
				hasStudents = rs.next();
				if (hasStudents) {
					break;
				}
			}
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
			 try {
				if (con != null)  con.close();
			 } catch (SQLException e) { e.printStackTrace(); }
	    }
		return hasStudents;
	}
	
	/**
	 * Builds the key exactly as prepareLookupKeys does, so all five parts must match. An empty
	 * delivery period gives a key ending in "-".
	 */
	public boolean get(String campusId, String subjectCode, String groupCode, String departmentId, String deliveryPeriodId) {
		String lookupKey = campusId + "-" + subjectCode + "-" + groupCode + "-" + departmentId + "-" + deliveryPeriodId;
		return lookupKeys.contains(lookupKey);
	}

	public boolean get(Campus campus, DeliveryPeriod dp, Classroom cs) {
		String campusId = campus.getAimCampus().getId();
		String subjectCode = cs.getSubject().getCode();
		String departmentId = cs.getSubject().getDepartment().getId();
		String deliveryPeriodId = dp.getDELIVERYPERIODCODE();
		boolean hasStudents = false;
		try {
			for (StudentSubjectGroup g : cs.getStudentSubjectGroups()) {
				String groupCode = g.getFacultyGroup().getCode();
				// Consults the shared instance rather than this object, so answers come from
				// whichever list getInstance holds.
				hasStudents = HasStudentsLookup.getInstance().get(campusId, subjectCode, groupCode, departmentId, deliveryPeriodId);
				if (hasStudents) {
					break;
				}
			}
		}
		catch (Exception e) {
	    	e.printStackTrace();
	    }
		return hasStudents;
	}

	/**
	 * Demonstrates both paths. The second lookup calls init first, which reloads the keys before
	 * checking.
	 */
	public static void main(String[] args) throws Exception {
		String campusId = "B";
		String subjectCode = "ITS664";
		String groupCode = "AS201A";
		String departmentId = "FSC";
		String deliveryPeriodId = "";
		
		String key = campusId + "-" + subjectCode + "-" + groupCode + "-" + departmentId + "-" + deliveryPeriodId;
		System.out.println("Lookup Class for: " + key);
		
		boolean hasStudents = HasStudentsLookup.getInstance().get(campusId, subjectCode, groupCode, departmentId, deliveryPeriodId);
		System.out.println(hasStudents);
		
		key = campusId + "-" + "ABC1234" + "-" + groupCode + "-" + departmentId + "-" + deliveryPeriodId;
		System.out.println("Lookup Class for: " + key);
		hasStudents = HasStudentsLookup.getInstance().init().get(campusId, "ABC1234", groupCode, departmentId, deliveryPeriodId);
		System.out.println(hasStudents);
	}
}
