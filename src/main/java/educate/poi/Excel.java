/*
 * Declares spreadsheet access by row and column index: typed cell reads, row retrieval, a settable
 * row size, and createXLS variants writing rows with optional top lines, headers and column types
 * to a stream.
 */
package educate.poi;

import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;

public interface Excel {

	Cell getCell(int r, int c);
	
	double getDouble(int r, int c);
	
	String getString(int r, int c);		
	
	String getStringValue(int r, int c);
	
	String getPostcodeValue(int r, int c);		
	
	Object getValue(int r, int c);
	
	public void createXLS(OutputStream out, List rows);

	public void createXLS(OutputStream out, List top, List rows);

	public void createXLS(OutputStream out, List top, List headers, List rows);

	public void createXLS(OutputStream out, List top, List headers, List content, List types);

	public int getRowSize();

	public void setRowSize(int rowsize);

	/**
	 * Get the rows from xls
	 */
	public List getRows();
	
}
