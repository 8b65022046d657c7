/*
 * Runs a model-driven sequence against local PostgreSQL and MySQL-protocol servers, which must
 * have a database belnorix_test and the given users. The sequence is: create a table from a
 * DatabaseModel, save a record, add a column by loading a larger model, then update and read the
 * record. The PostgreSQL test also creates the table in a named schema and checks the column types
 * it maps to. Each connection is closed at the end of the shared sequence.
 */
package belnorix.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import belnorix.db.common.SqlConnection;
import belnorix.db.model.DatabaseModel;
import belnorix.db.mysql.MysqlConnection;
import belnorix.db.postgresql.PostgresqlConnection;
import belnorix.model.BaseStringMap;

/** The machine's PostgreSQL and MariaDB through their connections and generators (database belnorix_test). */
class ServerDatabasesTest {

	/**
	 * schema is raw attribute text placed inside the table tag (for example a schemaName
	 * attribute, or empty), and extra is column XML added after the five base columns.
	 */
	static DatabaseModel model(String schema, String extra) throws Exception {
		String xml = "<model><table name=\"gadget\"" + schema + "><column name=\"gadget_id\" type=\"int\" primary-key=\"true\" autoincrement=\"true\"/>"
				+ "<column name=\"name\" type=\"varchar(40)\"/><column name=\"qty\" type=\"int\"/><column name=\"price\" type=\"double\"/>"
				+ "<column name=\"active\" type=\"boolean\"/>" + extra + "</table></model>";
		DatabaseModel m = new DatabaseModel();
		m.loadModel(new ByteArrayInputStream(xml.getBytes()));
		return m;
	}

	static void createThenAddColumn(SqlConnection c, String schema) throws Exception {
		// Dropping first makes each run start from the five-column table, whatever an earlier run
		// left behind.
		c.query("drop table if exists gadget");
		c.initModel(model(schema, ""));
		BaseStringMap b = new BaseStringMap();
		b.setProperty("name", "bolt");
		b.setProperty("qty", 3);
		b.setProperty("price", 2.5);
		b.setProperty("active", true);
		Integer id = c.save("gadget", "gadget_id", b);
		assertNotNull(id);
		// The primary-key flag comes from what the connection reads back from the database, not
		// from the model.
		assertTrue(c.getSqlDatabase().getTable("gadget").getColumnByName("gadget_id").primaryKey, "the primary key is read back");

		// The same enlarged model is applied twice, so the second run must find note present and
		// not fail. resetSqlDatabase comes between this schema change and the save that first
		// writes note.
		c.initModel(model(schema, "<column name=\"note\" type=\"text\"/>"));
		c.initModel(model(schema, "<column name=\"note\" type=\"text\"/>"));
		c.resetSqlDatabase();
		b.setProperty("note", "later");
		b.setProperty("qty", 4);
		// The first save stored the new gadget_id in b, so this save updates the same row; a count
		// of 1 confirms that no second row was inserted.
		c.save("gadget", "gadget_id", b);
		BaseStringMap r = c.queryBsm("select * from gadget where gadget_id = ?", id);
		assertEquals("later", r.getProperty("note"));
		assertEquals(4, r.getPropertyInt("qty"));
		assertTrue(r.getPropertyBool("active"));
		assertEquals(2.5, r.getPropertyDouble("price"));
		assertEquals(1, (int) c.queryInteger("select count(*) from gadget"));
		c.close();
	}

	@Test
	void postgresqlCreatesAndUpdatesTheModel() throws Exception {
		PostgresqlConnection c = new PostgresqlConnection();
		c.setHost("127.0.0.1");
		c.setUsername("postgres");
		c.setPassword("");
		c.setDatabaseName("belnorix_test");
		c.connect();
		// The schema is dropped with cascade so the gadget table in it is rebuilt from scratch.
		c.query("drop schema if exists eodump cascade");
		String wide = "<column name=\"body\" type=\"longtext\"/><column name=\"photo\" type=\"blob\"/>";
		c.initModel(model(" schemaName=\"eodump\"", wide));
		c.initModel(model(" schemaName=\"eodump\"", wide + "<column name=\"note\" type=\"text\"/>"));
		// Expects longtext to map to text and blob to bytea, and the column added by the second
		// model to land in the model's schema after the others.
		assertEquals(List.of("body:text", "photo:bytea", "note:text"), c.queryBsmList("select column_name, data_type from information_schema.columns"
				+ " where table_schema = 'eodump' and table_name = 'gadget' and column_name in ('body', 'photo', 'note') order by ordinal_position")
				.stream().map(r -> r.getProperty("column_name") + ":" + r.getProperty("data_type")).toList(), "longtext, blob and a later column in the model's schema");
		createThenAddColumn(c, " schemaName=\"public\"");
	}

	@Test
	void mysqlCreatesAndUpdatesTheModel() throws Exception {
		MysqlConnection c = new MysqlConnection();
		c.setHost("127.0.0.1");
		c.setUsername("root");
		c.setPassword("");
		c.setDatabaseName("belnorix_test");
		// Automatic reconnection is turned off before connecting.
		c.setAutoReconnect(false);
		c.connect();
		createThenAddColumn(c, "");
	}
}
