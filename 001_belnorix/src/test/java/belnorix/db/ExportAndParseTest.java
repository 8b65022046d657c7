/*
 * Fills a temporary SQLite table, then exports query results to CSV and to Excel with row and
 * column limits and reads the files back. It also checks that SelectSqlParser can add WHERE
 * conditions, with their parameters in the right order, and that the resulting SQL runs. Finally,
 * it checks that CreateSqlParser reads both SQLite's stored CREATE statement and a
 * MySQL-dump-style statement. Each test gets a fresh database from the @BeforeEach method.
 */
package belnorix.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belnorix.db.export.CsvExporter;
import belnorix.db.export.ExcelExporter;
import belnorix.db.parser.CreateSqlParser;
import belnorix.db.parser.SelectSqlParser;
import belnorix.db.sql.SqlColumn;
import belnorix.db.sqlite.SqlLiteConnection;

/** Exports of a ResultSet and the SQL parsers. */
class ExportAndParseTest {

	@TempDir
	Path dir;
	SqlLiteConnection c;

	@BeforeEach
	void data() throws Exception {
		c = new SqlLiteConnection();
		c.setPath(dir.resolve("e.db").toString());
		c.connect();
		c.query("create table item (id integer primary key, name text, qty integer, price real, due text)");
		// Row i gets name "n"+i, qty i, price 1.5*i and due 2026-01-0i 10:00:00, so row 3 is n3,
		// 3, 4.5. Row 8 has only a null name, and all its other columns except id are null.
		for (int i = 1; i <= 7; i++) {
			c.query("insert into item (name, qty, price, due) values (?, ?, ?, ?)", "n" + i, i, i * 1.5, "2026-01-0" + i + " 10:00:00");
		}
		c.query("insert into item (name) values (null)");
	}

	@Test
	void csvExportReadsBackWithItsLimits() throws Exception {
		CsvExporter e = new CsvExporter(dir.resolve("out.csv").toString());
		e.setDelimiter(';');
		// With five rows and four columns allowed, the file holds a header plus five rows, giving
		// six records. The columns are the first four of select *: id, name, qty and price. Record
		// 3 is therefore the third data row.
		e.setMaxRows(5);
		e.setMaxColumns(4);
		e.export(c.queryResultSet("select * from item"));
		assertEquals(5, e.getRowsExported());
		assertEquals(4, e.getColumnsExported());
		List<CSVRecord> recs = CSVFormat.DEFAULT.builder().setDelimiter(';').build().parse(new FileReader(dir.resolve("out.csv").toFile())).getRecords();
		assertEquals(List.of("id", "name", "qty", "price"), recs.get(0).toList());
		assertEquals(List.of("3", "n3", "3", "4.5"), recs.get(3).toList());
		assertEquals(6, recs.size());

		CsvExporter all = new CsvExporter(dir.resolve("all.csv").toString());
		// This export has no limits and uses the default comma delimiter. Record 8 is the all-null
		// row, written as the text null, and record 7 is row 7 with its due time.
		all.export(c.queryResultSet("select name, due from item"));
		recs = CSVFormat.DEFAULT.parse(new FileReader(dir.resolve("all.csv").toFile())).getRecords();
		assertEquals(List.of("null", "null"), recs.get(8).toList(), "SQL NULL is written as null");
		assertEquals("2026-01-07 10:00:00", recs.get(7).get(1));
	}

	@Test
	void excelExportReadsBackWithTypedCells() throws Exception {
		ExcelExporter e = new ExcelExporter(dir.resolve("out.xlsx").toString());
		// No row limit, so the sheet has a header plus eight rows, nine in all. Cell 4 (due) is
		// absent because only four columns are written.
		e.setMaxColumns(4);
		e.export(c.queryResultSet("select * from item"));
		assertEquals(4, e.getColumnsExported());
		try (Workbook wb = new XSSFWorkbook(new FileInputStream(dir.resolve("out.xlsx").toFile()))) {
			Sheet s = wb.getSheetAt(0);
			assertEquals("price", s.getRow(0).getCell(3).getStringCellValue());
			assertEquals("n2", s.getRow(2).getCell(1).getStringCellValue());
			assertEquals(9, s.getPhysicalNumberOfRows());
			assertNull(s.getRow(0).getCell(4));
		}

		ExcelExporter rows = new ExcelExporter(dir.resolve("rows.xlsx").toString());
		java.util.Date d = belnorix.util.DateUtil.string2date("2026-03-04");
		// writeHeader, writeRow and closeFile are used directly without a ResultSet. The read-back
		// expects the Date, the number and the boolean as typed cells, not as text.
		rows.writeHeader(new String[] { "when", "amount", "ok" });
		rows.writeRow(new Object[] { d, 2.5, true });
		rows.closeFile();
		try (Workbook wb = new XSSFWorkbook(new FileInputStream(dir.resolve("rows.xlsx").toFile()))) {
			assertEquals(d, wb.getSheetAt(0).getRow(1).getCell(0).getDateCellValue());
			assertEquals(2.5, wb.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue());
			assertTrue(wb.getSheetAt(0).getRow(1).getCell(2).getBooleanCellValue());
		}
	}

	@Test
	void selectParserAddsConditionsThatRun() throws Exception {
		SelectSqlParser p = new SelectSqlParser();
		// The parsed parameter 2 stays first and the added 9.0 follows. qty > 2 and price < 9
		// (1.5*i < 9, so i < 6) keep rows 3 to 5, and name desc orders them n5 n4 n3. The null row
		// fails qty > 2.
		p.parseSql("select a.id, a.name from item a where a.qty > ? order by a.name desc", 2);
		p.addWhere("a.price < ?", 9.0);
		assertArrayEquals(new Object[] { 2, 9.0 }, p.getParams());
		ResultSet rs = c.queryResultSet(p.toSql(), p.getParams());
		StringBuilder names = new StringBuilder();
		while (rs.next()) names.append(rs.getString("name")).append(' ');
		assertEquals("n5 n4 n3 ", names.toString());

		SelectSqlParser j = new SelectSqlParser();
		// The JOIN condition's ? (1) comes before the WHERE's ? (6), and the added condition's 4.0
		// goes last. The expected SQL shows the original condition rebuilt from tokens ("a . qty")
		// and each condition in parentheses joined by and. The filter b.qty > 1, a.qty < 6 and
		// 1.5*i > 4 keeps rows 3, 4 and 5.
		j.parseSql("select a.name from item a join item b on b.id = a.id and b.qty > ? where a.qty < ?", 1, 6);
		j.addWhere("a.price > ?", 4.0);
		assertTrue(j.toSql().toLowerCase().endsWith("\nwhere (a . qty < ?) and (a.price > ?)\n"), j.toSql());
		assertArrayEquals(new Object[] { 1, 6, 4.0 }, j.getParams());
		rs = c.queryResultSet(j.toSql(), j.getParams());
		names.setLength(0);
		while (rs.next()) names.append(rs.getString("name")).append(' ');
		assertEquals("n3 n4 n5 ", names.toString(), "a JOIN parameter keeps its place");

		SelectSqlParser q = new SelectSqlParser();
		// A query without WHERE gets one from addWhere. name like 'n%' matches the seven named
		// rows but not the null-name row.
		q.parseSql("select count(*) from item");
		q.addWhere("name like ?", "n%");
		assertEquals(7, (int) c.queryInteger(q.toSql(), q.getParams()), "a WHERE is added where there was none");
	}

	@Test
	void createParserReadsTheGeneratedTable() throws Exception {
		CreateSqlParser p = new CreateSqlParser();
		// Parses the CREATE statement SQLite stored for the table, so the five columns are in
		// declaration order and price has type real.
		p.parseSql(c.queryValue("select sql from sqlite_master where name = 'item'", String.class));
		assertEquals("item", p.getTableName());
		List<SqlColumn> cols = p.getColumns();
		assertEquals(5, cols.size());
		assertTrue(cols.get(0).primaryKey);
		assertEquals("price", cols.get(3).name);
		assertEquals("real", cols.get(3).sqlDatatype.toLowerCase());

		StringBuilder kinds = new StringBuilder();
		// Builds 20 quoted enum values, 'k0' to 'k19', to make a long enum list.
		for (int i = 0; i < 20; i++) kinds.append(i == 0 ? "" : ",").append("'k").append(i).append("'");
		CreateSqlParser dump = new CreateSqlParser();
		// A dump-style statement with backtick names, AUTO_INCREMENT, a doubled quote inside a
		// default, and PRIMARY KEY, KEY and UNIQUE KEY lines. The parser must return only the four
		// real columns. booking_id must be marked primary from the separate PRIMARY KEY line, and
		// qty's type must be int without its DEFAULT.
		dump.parseSql("CREATE TABLE `booking` (\n  `booking_id` int NOT NULL AUTO_INCREMENT,\n  `kind` enum(" + kinds + ") DEFAULT '',\n"
				+ "  `note` varchar(40) DEFAULT 'it''s',\n  `qty` int DEFAULT NULL,\n  PRIMARY KEY (`booking_id`),\n  KEY `kind_idx` (`kind`),\n"
				+ "  UNIQUE KEY `note_u` (`note`)\n) ENGINE=InnoDB");
		assertEquals(List.of("booking_id", "kind", "note", "qty"), dump.getColumns().stream().map(col -> col.name).toList(),
				"a long enum, quotes in strings and index lines are read as in a dump");
		assertTrue(dump.getColumns().get(0).primaryKey);
		assertEquals("int", dump.getColumns().get(3).sqlDatatype);
	}
}
