/*
 * Drives the customer service over HTTP on the shared test server: it creates a customer with
 * phone, e-mail and address lists, reads it back, re-saves it with shorter lists, searches,
 * deletes, checks that a blank name is refused and checks the activity log of a change. Every
 * request goes through one admin Browser that signs in once before the tests. The request bodies
 * are maps from the small builders below, which Jackson turns into JSON. Each test makes its own
 * customer and takes its id from the save response.
 */
package itx.erp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpTestServer.Browser;

/** Customers with phones, addresses and e-mail addresses. */
class CustomerJobsTest {

	/**
	 * One cookie-holding session signed in as admin, shared by every test of the class.
	 */
	static Browser admin;

	@BeforeAll
	static void start() throws Exception {
		ErpTestServer.start();
		admin = new Browser().loginAdmin();
	}

	/**
	 * A HashMap rather than Map.of, because a new customer is sent with a null id and Map.of would
	 * reject it; an update passes the id as a string.
	 */
	static Map<String, Object> customer(Object id, String name, List<?> phones, List<?> emails, List<?> addresses) {
		Map<String, Object> c = new HashMap<>();
		c.put("customerId", id);
		c.put("customerType", "business");
		c.put("customerName", name);
		c.put("contactPerson", "Piet");
		c.put("birthDate", "1970-05-04");
		c.put("phones", phones);
		c.put("emails", emails);
		c.put("addresses", addresses);
		return c;
	}

	static Map<String, String> phone(String nr, String d) {
		return Map.of("phonenr", nr, "description", d);
	}

	static Map<String, String> email(String a, String d) {
		return Map.of("emailAddress", a, "description", d);
	}

	static Map<String, String> address(String street, String city) {
		return Map.of("street", street, "streetNo", "1", "zipcode", "1234AB", "city", city, "country", "NL", "note", "");
	}

	@Test
	void customerIsSavedChangedFoundAndDeleted() throws Exception {
		// Saving with a null id creates the customer, and the response echoes it with its new
		// customerId.
		JsonNode r = admin.postJson("/service/customers", Map.of("a", "save", "customer", customer(null, "Bakkerij Jansen",
				List.of(phone("0101", "kantoor"), phone("0612", "mobiel")),
				List.of(email("info@jansen.example", "algemeen"), email("piet@jansen.example", "piet")),
				List.of(address("Dorpsstraat", "Ergens"), address("Havenweg", "Elders")))));
		int id = r.get("customer").get("customerId").asInt();

		JsonNode c = admin.getJson("/service/customers?a=view&customerId=" + id).get("customer");
		// The lists come back in the order they were sent, so index 1 is the second entry.
		assertEquals(2, c.get("phones").size());
		assertEquals("piet@jansen.example", c.get("emails").get(1).get("emailAddress").asText());
		assertEquals("Elders", c.get("addresses").get(1).get("city").asText());

		// Re-saving with the id and one entry per list replaces the lists rather than merging
		// them, which the sizes checked after it show.
		admin.postJson("/service/customers", Map.of("a", "save", "customer", customer(String.valueOf(id), "Bakkerij Jansen BV",
				List.of(phone("0102", "kantoor")), List.of(email("info@jansen.example", "algemeen")), List.of(address("Havenweg", "Elders")))));
		c = admin.getJson("/service/customers?a=view&customerId=" + id).get("customer");
		assertEquals("0102", c.get("phones").get(0).get("phonenr").asText());
		assertEquals(1, c.get("phones").size());
		assertEquals(1, c.get("emails").size());
		assertEquals("Havenweg", c.get("addresses").get(0).get("street").asText());
		// Counts rows in the database itself, so a dropped address must be gone from the table and
		// not just from the view.
		assertEquals(1, (int) ErpObjectContainer.getInstance().getSqlConnection()
				.queryInteger("select count(*) from customer__address where customer_id = ?", id));

		JsonNode found = admin.getJson("/service/customers?a=search&q=Jansen%20BV");
		assertEquals(1, found.get("rowCount").asInt());
		// tableSearch also returns display labels keyed by field name.
		JsonNode table = admin.getJson("/service/customers?a=tableSearch&q=Bakkerij%20Jansen");
		assertEquals("Klantnaam", table.get("headers").get("customerName").asText());
		assertEquals("Bakkerij Jansen BV", table.get("records").get(0).get("customerName").asText());

		admin.getJson("/service/customers?a=delete&customerId=" + id);
		// Once the customer is deleted, view answers with a message in place of a customer.
		assertEquals("Customer not found", admin.getJson("/service/customers?a=view&customerId=" + id).get("message").asText());
	}

	@Test
	void aCustomerWithoutNameIsRefused() throws Exception {
		// A name of spaces only counts as missing, and the error names the customerName field.
		JsonNode r = admin.postJson("/service/customers", Map.of("a", "validateCustomer", "customer", customer(null, "  ", List.of(), List.of(), List.of())));
		assertFalse(r.get("success").asBoolean());
		assertEquals("customerName", r.get("errors").get(0).get("fieldName").asText());
		r = admin.postJson("/service/customers", Map.of("a", "save", "customer", customer(null, "", List.of(), List.of(), List.of())));
		assertEquals("verplicht", r.get("errors").get(0).get("message").asText());
		// Empty phone, e-mail and address lists are accepted when the name is set.
		assertTrue(admin.postJson("/service/customers", Map.of("a", "validateCustomer",
				"customer", customer(null, "Ok", List.of(), List.of(), List.of()))).get("success").asBoolean());
	}

	@Test
	void saveLogsEachChangedFieldOfTheListsToo() throws Exception {
		int id = admin.postJson("/service/customers", Map.of("a", "save", "customer", customer(null, "Logklant",
				List.of(phone("1", "a"), phone("2", "b")), List.of(), List.of()))).get("customer").get("customerId").asInt();
		// The test takes the first act as the newest one for this customer.
		JsonNode act = admin.getJson("/service/activity?a=index&refId=" + id).get("acts").get(0);
		assertEquals("customer-created", act.get("code").asText());

		admin.postJson("/service/customers", Map.of("a", "save", "customer", customer(String.valueOf(id), "Logklant 2",
				List.of(phone("1", "a")), List.of(), List.of())));
		act = admin.getJson("/service/activity?a=index&refId=" + id).get("acts").get(0);
		assertEquals("customer-updated", act.get("code").asText());
		// Maps each logged refField to its old and new value.
		Map<String, String[]> changes = new HashMap<>();
		admin.getJson("/service/activity?a=view&activityId=" + act.get("activityId").asInt()).get("activity").get("values")
				.forEach(v -> changes.put(v.get("refField").asText(), new String[] { v.get("oldValue").asText(), v.get("newValue").asText() }));
		assertArrayEquals(new String[] { "Logklant", "Logklant 2" }, changes.get("customerName"));
		// Dropping the second phone logs the list path with its index, with the value going from 2
		// to empty.
		assertArrayEquals(new String[] { "2", "" }, changes.get("phones.1.phonenr"));
		assertFalse(changes.containsKey("phones.0.phonenr"), "an unchanged phone is not logged");
	}
}
