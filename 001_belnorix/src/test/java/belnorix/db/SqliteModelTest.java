/*
 * Checks SQLite storage through DatabaseModel and SqlLiteConnection: the table is created from an
 * XML model, and records round-trip through save and queryBsm, including nulls, booleans and
 * datetimes. Saves both insert and update, and a later model adds a column without losing rows. A
 * thread test checks that DateUtil's formatting gives each thread its own date under concurrent
 * use.
 */
package belnorix.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belnorix.db.model.DatabaseModel;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.model.BaseStringMap;
import belnorix.util.DateUtil;

class SqliteModelTest {

	/**
	 * %s receives extra column XML so a later model can add a column to the same table.
	 */
	static final String TABLE = "<model><table name=\"item\">"
			+ "<column name=\"item_id\" type=\"int\" primary-key=\"true\" autoincrement=\"true\"/>"
			+ "<column name=\"name\" type=\"varchar(20)\"/>"
			+ "<column name=\"qty\" type=\"int\"/>"
			+ "<column name=\"price\" type=\"double\"/>"
			+ "<column name=\"active\" type=\"boolean\"/>"
			+ "<column name=\"due\" type=\"datetime\"/>"
			+ "<column name=\"edited\" type=\"datetime\"/>"
			+ "%s</table></model>";

	static DatabaseModel model(String extra) throws Exception {
		DatabaseModel m = new DatabaseModel();
		m.loadModel(new ByteArrayInputStream(String.format(TABLE, extra).getBytes(StandardCharsets.UTF_8)));
		return m;
	}

	static SqlLiteConnection connect(Path dir) throws Exception {
		SqlLiteConnection c = new SqlLiteConnection();
		c.setPath(dir.resolve("t.db").toString());
		c.connect();
		return c;
	}

	@Test
	void recordSurvivesSaveAndRead(@TempDir Path dir) throws Exception {
		SqlLiteConnection c = connect(dir);
		c.initModel(model(""));
		Date due = DateUtil.string2datetime("2026-03-01 14:30:00");
		// The parsed time must be a whole second, or the round-trip comparison of the formatted
		// datetime would depend on leftover milliseconds.
		assertEquals(0, due.getTime() % 1000, "no stray milliseconds");

		BaseStringMap m = new BaseStringMap();
		m.setProperty("name", "bolt");
		m.setProperty("qty", 12);
		m.setProperty("price", 2.5);
		m.setProperty("active", true);
		m.setProperty("due", due);
		Integer id = c.save("item", "item_id", m);
		BaseStringMap off = new BaseStringMap();
		off.setProperty("name", (String) null);
		off.setProperty("active", false);
		// This record has no item_id, so save inserts a second row. It also writes the new id into
		// off, which the query below reads back.
		c.save("item", "item_id", off);

		BaseStringMap r = c.queryBsm("select * from item where item_id = ?", id);
		assertEquals("bolt", r.getProperty("name"));
		assertEquals(12, r.getPropertyInt("qty"));
		assertEquals(2.5, r.getPropertyDouble("price"));
		assertTrue(r.getPropertyBool("active"));
		assertEquals("2026-03-01 14:30:00", DateUtil.datetime2string(r.getPropertyDateTime("due")));
		assertEquals(DateUtil.date2string(due), DateUtil.date2string(r.getPropertyDate("due")));
		// The map never set edited, so this value must come from save itself.
		assertNotNull(r.getPropertyDateTime("edited"), "save stamps edited");

		BaseStringMap r2 = c.queryBsm("select * from item where item_id = ?", off.getPropertyInt("item_id"));
		// A column stored as NULL must still appear as a key with a null value; qty, never set on
		// off, must read as null.
		assertTrue(r2.hasProperty("name"));
		assertNull(r2.getProperty("name"));
		assertFalse(r2.getPropertyBool("active"));
		assertNull(r2.getPropertyInt("qty"));

		r.setProperty("qty", 13);
		// r came from the database with its item_id, so this save updates row id in place; the
		// count check below reads qty 13.
		c.save("item", "item_id", r);
		assertEquals(13, c.queryInteger("select qty from item where item_id = ?", id));
		c.close();
	}

	@Test
	void datesFormatAlikeOnManyThreads() throws Exception {
		// Eight threads each format their own datetime 20000 times. Thread 0 uses 2026-01-10
		// 10:30:00 and thread 7 uses 2026-08-17 17:30:00. Any result other than the string
		// computed before the threads started makes that thread return false.
		java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(8);
		List<java.util.concurrent.Future<Boolean>> results = new java.util.ArrayList<>();
		for (int t = 0; t < 8; t++) {
			Date d = DateUtil.string2datetime("2026-0" + (t + 1) + "-1" + t + " 1" + t + ":30:00");
			String expected = DateUtil.datetime2string(d);
			results.add(pool.submit(() -> {
				for (int i = 0; i < 20000; i++) if (!expected.equals(DateUtil.datetime2string(d))) return false;
				return true;
			}));
		}
		for (java.util.concurrent.Future<Boolean> r : results) assertTrue(r.get(), "a shared format gave another thread's date");
		pool.shutdown();
	}

	@Test
	void generatorCreatesThenAddsColumn(@TempDir Path dir) throws Exception {
		SqlLiteConnection c = connect(dir);
		c.initModel(model(""));
		c.query("insert into item (name) values ('kept')");
		// The kept row survives the second model, so the generator alters the table rather than
		// recreating it. int and double columns read back as NUMERIC and REAL.
		c.initModel(model("<column name=\"note\" type=\"text\"/>"));

		assertNotNull(c.getSqlDatabase().getTable("item").getColumnByName("note"));
		assertEquals(belnorix.db.sql.SqlColumn.DataType.NUMERIC, c.getSqlDatabase().getTable("item").getColumnByName("qty").internalType);
		assertEquals(belnorix.db.sql.SqlColumn.DataType.REAL, c.getSqlDatabase().getTable("item").getColumnByName("price").internalType);
		assertEquals("kept", c.queryBsm("select name, note from item").getProperty("name"));
		c.close();
		// After close, the database file on disk must not be empty.
		assertTrue(Files.size(dir.resolve("t.db")) > 0);
	}
}
