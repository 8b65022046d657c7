/*
 * Drives the ERP web shell through the shared test server, started once for the class, using
 * Browser objects that each keep their own session across calls and expose the last response's
 * status and body. The tests check the index page before and after an admin login, the 401 answer
 * a service gives until the session logs in, the error answers for unknown paths and actions, and
 * a restart that keeps saved settings.
 */
package itx.erp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpTestServer.Browser;

class WebShellTest {

	@BeforeAll
	static void start() throws Exception {
		ErpTestServer.start();
	}

	@Test
	void indexPageIsRenderedWithItsVariables() throws Exception {
		Browser b = new Browser();
		String page = b.get("/");
		assertEquals(200, b.status);
		assertTrue(page.contains("Contractbeheer</title>"), page);
		assertTrue(page.contains("src=\"/service/lang\"") && page.contains("src=\"/service/license\""), page);
		// Before any login the page is rendered with a user id of zero.
		assertTrue(page.contains("userId: 0,"), page);

		b.loginAdmin();
		page = b.get("/");
		assertTrue(page.contains("data-username=\"admin\""), page);
		assertTrue(page.contains("\"isAdmin\":true"), page);
		assertTrue(b.get("/service/lang").contains("function _(t)"));
	}

	@Test
	void serviceNeedsASessionThenAnswers() throws Exception {
		Browser b = new Browser();
		JsonNode r = b.getJson("/service/users?a=index");
		assertEquals(401, b.status);
		assertTrue(r.get("authenticationError").asBoolean());

		JsonNode auth = b.getJson("/service/auth?a=auth&username=admin&password=anything");
		assertTrue(auth.get("success").asBoolean(), b.body);
		r = b.getJson("/service/users?a=index");
		assertEquals(200, b.status);
		assertEquals("admin", r.get("objects").get(0).get("username").asText());

		// A fresh Browser keeps this failed login apart from b's logged-in session.
		JsonNode wrong = new Browser().getJson("/service/auth?a=auth&username=nobody&password=x");
		assertFalse(wrong.get("success").asBoolean());
	}

	@Test
	void unknownUrlAndUnknownActionAnswerAnError() throws Exception {
		Browser b = new Browser().loginAdmin();
		JsonNode r = b.getJson("/nothing/here");
		assertEquals(404, b.status);
		assertTrue(r.get("error").asBoolean());
		r = b.getJson("/service/users?a=nothing");
		assertEquals("Action not found", r.get("message").asText());
	}

	@Test
	void restartKeepsDataAndSeedsNoSecondAdmin() throws Exception {
		Browser b = new Browser().loginAdmin();
		b.getJson("/service/appSettings?a=save&companyName=Acme");
		ErpTestServer.restart();
		// A count of exactly one shows the restart's seeding added no second admin row.
		assertEquals(1, (int) ErpObjectContainer.getInstance().getSqlConnection().queryInteger("select count(*) from base__user"));
		assertEquals("Acme", ErpObjectContainer.getInstance().getAppConfig().getSetting("companyName"));
		assertTrue(new Browser().get("/").contains("<title>Acme - Contractbeheer"));
	}
}
