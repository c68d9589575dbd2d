/*
 * Loads a comma-separated text file into memory when constructed, keeping one String array per
 * line, and answers cell lookups by row and column through the Excel contract. The four string
 * getters share one lookup: they index the row list and give an empty string when the column lies
 * past that line's values.
 */
package fwd.poi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.velocity.util.StringUtils;

import lombok.SneakyThrows;

public class CSVFile implements Excel {
	/**
	 * Each element is the String[] split from one input line, so getters cast back to String[].
	 */
	private List rows = null;
		
	@SneakyThrows
	public CSVFile(String location) {
		rows = new ArrayList();
		BufferedReader reader = new BufferedReader(new FileReader(location));
	    String line = null;
	    while((line = reader.readLine()) != null) {
	    	String[] values = StringUtils.split(line, ",");
	    	rows.add(values);
	    }
	}
	
	@Override
	public Cell getCell(int row, int col) { return null; }
	
	@Override
	public double getDouble(int row, int col) {	return 0; }
		
	@Override
	public String getString(int row, int col) {
		// An out-of-range row makes the list lookup throw; a short line is padded instead, e.g.
		// for the line "A,B", column 2 yields "".
		String[] items = (String[])rows.get(row);
		String s = "";
		if ( items.length > col) s = items[col];
		return s;
	}
	
	@Override
	public String getStringValue(int row, int col) {
		String[] items = (String[])rows.get(row);
		String s = "";
		if ( items.length > col) s = items[col];
		return s;				
	}
	
	@Override
	public String getPostcodeValue(int row, int col) {
		String[] items = (String[])rows.get(row);
		String s = "";
		if ( items.length > col) s = items[col];
		return s;			
	}
	
	@Override
	public Object getValue(int row, int col) {
		String[] items = (String[])rows.get(row);
		String s = "";
		if ( items.length > col) s = items[col];
		return s;		
	}
		
	@Override
	public void createXLS(OutputStream out, List values) { }
	
	@Override
	public void createXLS(OutputStream out, List values, List formats) { }
	
	@Override
	public void createXLS(OutputStream out, List values, List formats, List headers) { }
	
	@Override
	public void createXLS(OutputStream out, List values, List formats, List headers, List colWidth) { }
	
	/**
	 * Counts the lines read, so valid row indexes run from 0 to getRowSize() - 1.
	 */
	@Override
	public int getRowSize() { return rows.size(); }
	
	@Override
	public void setRowSize(int number) {}
	
	@Override
	public List getRows() { return null; }
}
