/*
 * Writes a JDBC result set to a delimited text file using Commons CSV: a header record of column
 * names, then one record per row, with every value taken as a string. Set maxRows and maxColumns
 * before calling export; export then fills rowsExported and columnsExported. A limit of -1 means
 * no limit.
 */
package belnorix.db.export;

import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CsvExporter {
	
	public String path;
		
	//Results
	protected String message;
	
	protected Integer rowsExported = null;
	protected Integer columnsExported = null;
	
	protected Integer maxRows = -1;
	protected Integer maxColumns = -1;
	
	protected char delimiter = ',';

	public CsvExporter(String path) {
		setPath(path);
	}	
	
	public String getPath() {
		return path;
	}

	/**
	 * Appends .csv unless the path already ends with it in any case, so "out" becomes "out.csv"
	 * and "OUT.CSV" is kept.
	 */
	public void setPath(String path) {
		String lp = path.toLowerCase();
		
		if (!lp.endsWith(".csv"))
			path = path + ".csv";
		
		this.path = path;
	}	
	
	public char getDelimiter() {
		return delimiter;
	}


	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}
	
	/**
	 * Takes only the first character, and an empty string leaves the current delimiter unchanged.
	 */
	public void setDelimiter(String del) {
		if (del.length() > 0) {
			this.delimiter = del.charAt(0);
		}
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


	public void export(ResultSet rs) throws Exception {
		CSVFormat.Builder csvBuilder = CSVFormat.DEFAULT.builder();
		csvBuilder.setDelimiter(delimiter);
		CSVFormat f = csvBuilder.build();
		PrintWriter pw = new PrintWriter(new File(path));
		CSVPrinter printer = new CSVPrinter(pw, f);	
		
		//Headers
		List<Object> rec = new ArrayList<Object>();		
		
		int rowNo= 0;
		
		int colCount = rs.getMetaData().getColumnCount();
		if (maxColumns != -1) {
			if (colCount > maxColumns)
				colCount = maxColumns;
		}
		columnsExported = colCount;
		
		//Headers
		for (int x=1; x<=colCount; x++) {
			String colName = rs.getMetaData().getColumnName(x);
			rec.add(colName);
		}
		// rowNo counts the header too, which is why rowsExported later subtracts one.
		rowNo++;
		
		printer.printRecord(rec.toArray());
	
		//rows
		while (rs.next()) {		
			rec.clear();
			for (int x=1; x<=colCount; x++) {
				String colVal = rs.getString(x);
				// SQL NULL is written as the text "null", not as an empty field.
				if (colVal == null)
					colVal = "null";	
				rec.add(colVal);
			}
			rowNo++;
			printer.printRecord(rec.toArray());
			
			// The check runs after printing, so maxRows 2 stops once rowNo reaches 3, which is the
			// header plus two data rows.
			if (maxRows != -1 && rowNo > maxRows) {
				message = "Max rows reached";
				break;
			}
		}
		
		rowsExported = rowNo-1;
		printer.close();
		pw.close();	
	}
	
	public static void main(String[] args) {
		
	}
}
