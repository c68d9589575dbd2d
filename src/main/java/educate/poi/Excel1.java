/*
 * Builds one-sheet .xls workbooks and reads their cells back. addRow writes each list at row index
 * rowSize and then raises it, so the createXLS overloads lay rows out in call order. getRows and
 * the cell getters read that same sheet.
 */
package educate.poi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * An .xls workbook of one sheet. Each row given to createXLS is a List of cell values; a value that
 * is a Number becomes a numeric cell, any other its text. The lines are written in the order top,
 * headers, then the rows; types is not used.
 */
public class Excel1 implements Excel {
	/**
	 * Each instance owns one workbook and its single sheet, and every createXLS call adds to them.
	 */
	private HSSFWorkbook workbook = new HSSFWorkbook();
	private Sheet sheet = workbook.createSheet();
	/**
	 * Index of the next row addRow writes, and the number of rows getRows reads.
	 */
	private int rowSize;

	/**
	 * Null when the row or the cell was never created.
	 */
	public Cell getCell(int r, int c) {
		Row row = sheet.getRow(r);
		return row == null ? null : row.getCell(c);
	}

	/**
	 * Gives 0 for a missing cell; POI throws on a text cell.
	 */
	public double getDouble(int r, int c) {
		Cell cell = getCell(r, c);
		return cell == null ? 0 : cell.getNumericCellValue();
	}

	/**
	 * Empty string for a missing cell; otherwise the value as POI formats it, so numeric 3.0 reads
	 * back as "3".
	 */
	public String getString(int r, int c) {
		Cell cell = getCell(r, c);
		return cell == null ? "" : new DataFormatter().formatCellValue(cell);
	}

	/**
	 * Same text as getString, as are getPostcodeValue and getValue.
	 */
	public String getStringValue(int r, int c) {
		return getString(r, c);
	}

	public String getPostcodeValue(int r, int c) {
		return getString(r, c);
	}

	public Object getValue(int r, int c) {
		return getString(r, c);
	}

	public void createXLS(OutputStream out, List rows) {
		createXLS(out, null, null, rows, null);
	}

	public void createXLS(OutputStream out, List top, List rows) {
		createXLS(out, top, null, rows, null);
	}

	public void createXLS(OutputStream out, List top, List headers, List rows) {
		createXLS(out, top, headers, rows, null);
	}

	/**
	 * content must not be null. A second call appends after the earlier rows and writes the whole
	 * workbook again.
	 */
	public void createXLS(OutputStream out, List top, List headers, List content, List types) {
		if (top != null) {
			addRow(top);
		}
		if (headers != null) {
			addRow(headers);
		}
		for (Object row : content) {
			addRow((List) row);
		}
		// An IOException from the stream is rethrown unchecked.
		try {
			workbook.write(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void addRow(List values) {
		Row row = sheet.createRow(rowSize++);
		for (int c = 0; c < values.size(); c++) {
			Object value = values.get(c);
			// Any Number is stored as a double, so Integer 7 becomes 7.0; null becomes an empty
			// text cell.
			if (value instanceof Number) {
				row.createCell(c).setCellValue(((Number) value).doubleValue());
			} else {
				row.createCell(c).setCellValue(value == null ? "" : value.toString());
			}
		}
	}

	public int getRowSize() {
		return rowSize;
	}

	/**
	 * Moves where the next row goes and how far getRows reads; rows past it stay in the sheet.
	 */
	public void setRowSize(int rowsize) {
		this.rowSize = rowsize;
	}

	/**
	 * Cells are read through getString, so a gap gives "": cells a and c in columns 0 and 2 give
	 * [a, "", c], and a missing row gives an empty list.
	 */
	public List getRows() {
		List rows = new ArrayList();
		for (int r = 0; r < rowSize; r++) {
			List cells = new ArrayList();
			Row row = sheet.getRow(r);
			for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
				cells.add(getString(r, c));
			}
			rows.add(cells);
		}
		return rows;
	}
}
