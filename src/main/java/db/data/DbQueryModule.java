/*
 * Runs the SQL text from the request parameter "sql" against a database whose driver, URL, user
 * and password come from the "dbmetadata" resource bundle, and puts the outcome into the template
 * context for run.vm. Text starting with "select " or "SELECT " runs as a query: its column names
 * and every row, as strings, are published. Any other text runs as an update, and its affected-row
 * count is published. Connection settings are reread from the bundle on each command call.
 */
package db.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lebah.portal.action.Command;
import lebah.portal.action.LebahModule;

public class  DbQueryModule extends LebahModule
{ 
	private String path = "apps/dbQuery";
	private String driver = "";
	private String connUrl = "";
	private String user = "";
	private String pwd = "";
	static ResourceBundle rb;

	/**
	 * Copies the four settings into the fields in order. If a key is missing, the exception is
	 * only printed: fields read before that key are updated and the rest keep their earlier
	 * values, which start empty. The failure then shows up later, when the driver is loaded or the
	 * connection is opened.
	 */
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

	public String start(){
		return path + "/start.vm";
  }

  @Command("runSQLStatement")
  public String runSQLStatement() throws Exception {
	  // Cleared first so the view shows no stale message when this statement succeeds.
	  context.put("sqlError", "");
      getDbProperties();
      String sql = getParam("sql");
      context.put("sql", sql);
      Connection con = null;
      Statement stmt = null;
      ResultSet rs = null;
      List<String> columnNames = new ArrayList<String>();
      // The lists go into the context before they are filled, so the view sees every column and
      // row added before any exception stops the loop.
      context.put("columnNames", columnNames);
      List<List<String>> results = new ArrayList<List<String>>();
      context.put("results", results);
      try {
        Class.forName(this.driver);
        con = DriverManager.getConnection(this.connUrl, this.user, this.pwd);
        stmt = con.createStatement();

        // The match is on exact case and needs a trailing space. "Select ..." or text with leading
        // whitespace takes the update path below.
        if (sql.startsWith("select ") || sql.startsWith("SELECT ")) {
            rs = stmt.executeQuery(sql);
            if (rs != null) {
              ResultSetMetaData columns = rs.getMetaData();
              // column indexes are 1-based
              for (int i = 0; i < columns.getColumnCount(); ) {
                  // The pre-increment maps the 0-based loop count onto JDBC's 1-based indexes:
                  // with 3 columns, columns 1, 2 and 3 are read.
                  columnNames.add(columns.getColumnName(++i));
              }
               
              while (rs.next()) {
            	  List<String> data = new ArrayList<String>();
            	  for (int i = 0; i < columnNames.size(); i++) {
            		  // Every value is read as a string, and SQL NULL becomes a null element.
            		  data.add(rs.getString(i + 1));
            	  }
            	  results.add(data);
              }

            }
        }
        else {
              int rowCount = stmt.executeUpdate(sql);
              // Only this path sets rowCount; a query sets no rowCount.
              context.put("rowCount", rowCount);
        }
      }
      catch (Exception e) {
    	  e.printStackTrace();
    	  // Any failure, including a missing driver class, reaches the view as its message text,
    	  // which may be null.
    	  context.put("sqlError", e.getMessage());
      }
      finally {
		    // Resources close in the reverse order of opening.
		    if (rs != null)   rs.close();
		    if (stmt != null) stmt.close();
		    if (con != null)  con.close();
      }

      return path + "/run.vm";  	
  }
}
