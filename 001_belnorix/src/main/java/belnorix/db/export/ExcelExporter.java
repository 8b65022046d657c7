/*
 * Builds .xlsx workbooks with Apache POI in two ways. Callers can push rows one by one through
 * writeHeader and writeRow, which lazily create a shared workbook and sheet, and then save with
 * closeFile. Or they can call export, which copies a whole JDBC result set into its own workbook
 * and writes it at once. maxColumns caps both paths and maxRows caps only export, and -1 disables
 * a cap.
 */
package belnorix.db.export;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelExporter {
	
	public String path;
		
	//Results
	protected String message;
	
	protected Integer rowsExported = null;
	protected Integer columnsExported = null;
	
	/**
	 * Defaults cap a result-set export at one million data rows and every write at 200 columns.
	 */
	protected Integer maxRows = 1000000;
	protected Integer maxColumns = 200;
	
	protected Workbook workbook = null;
	protected Sheet sheet = null;
	protected int rowNo = 0;
	
	protected CellStyle cellStyleYmd = null;

	public ExcelExporter(String path) {
		setPath(path);
	}	
	
	public String getPath() {
		return path;
	}

	/**
	 * Keeps an .xls or .xlsx ending in any case and otherwise appends .xlsx, so "report" becomes
	 * "report.xlsx".
	 */
	public void setPath(String path) {
		String lp = path.toLowerCase();
		
		if (!(lp.endsWith(".xls") || lp.endsWith(".xlsx")))
			path = path + ".xlsx";
		
		this.path = path;
	}
	
	public Integer getRowsExported() {
		return rowsExported;
	}

	public Integer getColumnsExported() {
		return columnsExported;
	}

	public Integer getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Integer maxRows) {
		this.maxRows = maxRows;
	}

	public Integer getMaxColumns() {
		return maxColumns;
	}

	public void setMaxColumns(Integer maxColumns) {
		this.maxColumns = maxColumns;
	}
	
	/**
	 * When exporting manually (writing rows)
	 */
	public void init() {
		if (workbook != null)
			return;
		workbook = new XSSFWorkbook();
		sheet = workbook.createSheet();		
	}
	
	public CellStyle getCellStyleYmd() {
		// Created once per exporter and reused, because each createCellStyle call adds a new style
		// to the workbook.
		if (cellStyleYmd == null) {
			short fi = workbook.getCreationHelper().createDataFormat().getFormat("dd-MM-yyyy");
			cellStyleYmd = workbook.createCellStyle();
			cellStyleYmd.setDataFormat(fi);
		}
		
		return cellStyleYmd;			
	}
	
	public void writeHeader(List<String> cols) {
		writeRow(cols.toArray());
	}
	
	public void writeHeader(String[] cols) {
		writeRow(cols);
	}
	
	public void writeRow(List<Object> cols) {
		writeRow(cols.toArray());
	}
	
	/**
	 * Each call writes the next row. Columns beyond maxColumns are dropped, and columnsExported
	 * reflects only the latest row.
	 */
	public void writeRow(Object[] cols) {
		if (workbook == null)
			init();
		Row row = sheet.createRow(rowNo++);
		
		int colCount = cols.length;
		if (maxColumns != -1) {
			if (colCount > maxColumns)
				colCount = maxColumns;
		}
		columnsExported = colCount;
		
		for (int x=0; x<colCount; x++) {
			Object col = cols[x];
			
			// A null value leaves the cell absent rather than writing blank text.
			if (col == null)
				continue;
			
			Cell cell = row.createCell(x);
			if (col instanceof Double) {
				cell.setCellValue((Double)col);
			} else if (col instanceof Boolean) {
				cell.setCellValue((Boolean)col);
			} else if (col instanceof Date) { 
				cell.setCellValue((Date)col);
				CellStyle s = getCellStyleYmd();
				cell.setCellStyle(s);
			} else if (col instanceof Calendar) {
				cell.setCellValue((Calendar)col);
			} else {
				// Other types, Integer included, are stored as toString text rather than as
				// numbers.
				cell.setCellValue(col.toString());
			}
		}
	}
	
	/**
	 * Close the exporter when manually writing rows.
	 * @throws IOException
	 */
	public void closeFile() throws IOException {		
		// Saves the manually built workbook to path and then closes it. It needs init or an
		// earlier write so that the workbook exists.
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(this.getPath()));
		workbook.write(fos);
		fos.close();
		workbook.close();
	}
	
	
	/**
	 * Export a resultset to xlsx
	 * @param rs
	 * @throws Exception
	 */
	public void export(ResultSet rs) throws Exception {
		// Uses a local workbook, sheet and rowNo that shadow the fields, so a manual write in
		// progress is unaffected.
		Workbook wb = new XSSFWorkbook();	
		Sheet sheet = wb.createSheet();
		int rowNo = 0;
		
		Row row = sheet.createRow(rowNo++);
		
		int colCount = rs.getMetaData().getColumnCount();
		if (maxColumns != -1) {
			if (colCount > maxColumns)
				colCount = maxColumns;
		}
		columnsExported = colCount;
		
		//Headers
		for (int x=1; x<=colCount; x++) {
			String colName = rs.getMetaData().getColumnName(x);
			Cell cell = row.createCell(x-1);
			cell.setCellValue(colName);
		}		
	
		//rows
		while (rs.next()) {
			row = sheet.createRow(rowNo++);
					
			for (int x=1; x<=colCount; x++) {
				String colVal = rs.getString(x);
				if (colVal == null)
					colVal = "null";	
				Cell cell = row.createCell(x-1);
				cell.setCellValue(colVal);
			}
			// rowNo already counts the header, so maxRows 3 stops after three data rows, when
			// rowNo is 4, and rowsExported then subtracts the header.
			if (maxRows != -1 && rowNo > maxRows) {
				message = "Max rows reached";
				break;
			}
		}
			
		rowsExported = rowNo-1;		
		
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(this.getPath()));
		wb.write(fos);
		fos.close();
		wb.close();
	}

	public static void main(String[] args) {
		
	}

}
