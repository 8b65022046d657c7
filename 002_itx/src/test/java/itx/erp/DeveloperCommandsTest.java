/*
 * Runs two developer commands against the database of the shared test server. CreateCustomerTest
 * runs in this JVM, and TestApp runs in a child JVM that is given the same temporary user.home and
 * so opens the same data folder.
 */
package itx.erp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belnorix.db.common.SqlConnection;
import itx.erp.customer.test.CreateCustomerTest;

/** The developer commands, on the running ERP's data folder. */
class DeveloperCommandsTest {

	@BeforeAll
	static void start() throws Exception {
		ErpTestServer.start();
	}

	@Test
	void createCustomerTestFillsTheTableTo1001() throws Exception {
		new CreateCustomerTest().run();
		SqlConnection c = ErpObjectContainer.getInstance().getSqlConnection();
		// The total is exactly 1001 after the run, whatever customers the other test classes left
		// behind.
		assertEquals(1001, (int) c.queryInteger("select count(*) from customer__customer"));
		// There are as many 1234AA addresses as generated customers, the generated ones being
		// those whose names start with Customer #.
		assertEquals(c.queryInteger("select count(*) from customer__customer where customer_name like 'Customer #%'"),
				c.queryInteger("select count(*) from customer__address a join customer__customer c on a.customer_id = c.customer_id "
						+ "where c.customer_name like 'Customer #%' and a.zipcode = '1234AA'"));
	}

	@Test
	void testAppPrintsTheFieldMapAndLogsTheChange() throws Exception {
		SqlConnection c = ErpObjectContainer.getInstance().getSqlConnection();
		// TestApp changes customer 1, so the row is created when absent; its name is read first so
		// it can be matched against the logged old value.
		if (c.queryInteger("select count(*) from customer__customer where customer_id = 1") == 0) {
			c.query("insert into customer__customer (customer_id, customer_type, customer_name) values (1, 'business', 'Eerste')");
		}
		String name = c.queryValue("select customer_name from customer__customer where customer_id = 1", String.class);
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + ErpTestServer.home, "-cp", System.getProperty("java.class.path"), "itx.erp.TestApp")
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from stalling the child.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(out.contains("Test: customerName\tblabla"), out);
		assertTrue(out.contains("Test: emails.") && out.contains("tester@mail.example"), out);
		assertTrue(out.contains("Test: mymap.bla\thoho"), out);
		assertEquals(name, c.queryValue("select old_value from base__activity_value where activity_id = "
				+ "(select max(activity_id) from base__activity where short_description = 'Customer changed') and ref_field = 'customerName'", String.class));
	}
}
