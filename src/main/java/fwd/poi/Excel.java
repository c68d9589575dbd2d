/*
 * Declares the shared contract for reading tabular data by row and column index and for writing
 * spreadsheets to a stream from value lists, optionally with formats, headers and column widths.
 */
package fwd.poi;

import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;

public interface Excel {

	public Cell getCell(int row, int col) ;

	public double getDouble(int row, int col);
		
	public String getString(int row, int col);
	
	public String getStringValue(int row, int col);
	
	public String getPostcodeValue(int row, int col);
	
	public Object getValue(int row, int col);
	
	public void createXLS(OutputStream out, List values);
	
	public void createXLS(OutputStream out, List values, List formats);
	
	public void createXLS(OutputStream out, List values, List formats, List headers);
	
	public void createXLS(OutputStream out, List values, List formats, List headers, List colWidth);
	
	/**
	 * Callers such as ImportGroup loop rows from zero up to this bound.
	 */
	public int getRowSize();
	
	public void setRowSize(int number);
	
	public List getRows() ;
}
