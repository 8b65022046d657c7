/*
 * Drives the rental service end to end on the shared test server, through one admin browser
 * session that posts forms and reads JSON back. A one-time setup creates a 21% VAT rate, an hourly
 * hall, a weekly bike, a non-rentable fixed-price coffee and a business customer. The static
 * helpers then build contract lines and read occupation, and tests that need a contract create a
 * fresh one from them. All tests share the static session and ids. The renewal test restarts the
 * server and logs in again at its end so that the shared session keeps working for later tests.
 */
package itx.erp;

import static itx.erp.ErpTestServer.texts;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import belnorix.db.common.SqlConnection;
import belnorix.util.DateUtil;
import itx.erp.ErpTestServer.Browser;

/** Rental contracts, availability, day prices, renewal, the price calculator. */
class RentalJobsTest {

	/**
	 * Shared by every test and replaced only by the renewal test after its restart.
	 */
	static Browser admin;
	/**
	 * Ids of the VAT rate, articles and customer made once in start() and reused by the line and
	 * contract helpers.
	 */
	static int customerId, vatId, hall, bike, coffee;

	@BeforeAll
	static void start() throws Exception {
		ErpTestServer.start();
		admin = new Browser().loginAdmin();
		// Line prices are read as excluding VAT from here on, so a bike price of 70 is stored as
		// 84.7 including 21%.
		admin.inputPrice("excl_vat");
		vatId = admin.getJson("/service/vat?a=save&description=RentVat&percentage=21&visible=1&defaultSelected=0").get("vatId").asInt();
		// Rentable and priced per hour, so its contract line becomes a rental line with times on
		// one day.
		hall = article("RentZaal", 1, "hour", 25);
		bike = article("RentFiets", 1, "week", 70);
		// Not rentable: its contract line stays an ordinary article line, and the rental article
		// search must leave it out.
		coffee = article("RentKoffie", 0, "fixed", 2.5);
		customerId = admin.postJson("/service/customers", Map.of("a", "save", "customer", Map.of("customerType", "business",
				"customerName", "Huurder", "phones", List.of(), "emails", List.of(), "addresses", List.of())))
				.get("customer").get("customerId").asInt();
	}

	/**
	 * Saves an active article that can be booked once and cannot be overbooked, and returns the
	 * new articleId; the double price goes into the query as Java prints it, for example 2.5.
	 */
	static int article(String name, int rentable, String method, double price) throws Exception {
		return admin.getJson("/service/article?a=save&active=1&overbookable=0&maxBookable=1&vatId=" + vatId + "&shortDescription=" + name
				+ "&rentable=" + rentable + "&pricingMethod=" + method + "&price=" + price).get("articleId").asInt();
	}

	/**
	 * Builds one line in the shape createContract and createOffer accept: article data nested with
	 * its period and a one-unit notice and renewal period, then an amount of 2 and the price as a
	 * string, which may use a decimal comma such as "2,50".
	 */
	static Map<String, Object> line(int articleId, String start, String end, String price) {
		return Map.of("article", Map.of("articleId", articleId, "startDate", start, "endDate", end, "timeNotice", "1", "renewalPeriod", "1",
				"lineType", "article", "shortDescription", "Op maat"), "amount", "2", "price", price);
	}

	/**
	 * Creates a contract with three lines: the hall for one morning, the bike from 1 to 14
	 * December, and coffee with empty dates. On failure the assertion shows the raw response body.
	 */
	static int createContract() throws Exception {
		JsonNode r = admin.postJson("/service/rental", Map.of("a", "createContract", "customerId", customerId, "lines", List.of(
				line(hall, "2026-12-20 09:00", "2026-12-20 12:00", "25"), line(bike, "2026-12-01", "2026-12-14", "70"),
				line(coffee, "", "", "2,50"))));
		assertTrue(r.get("success").asBoolean(), admin.body);
		return r.get("rentalContractId").asInt();
	}

	/**
	 * Returns the contract ids of all lines that occupy the article within the given date range,
	 * as strings.
	 */
	static List<String> occupation(int articleId, String start, String end) throws Exception {
		return texts(admin.getJson("/service/rental?a=occupationByPeriod&articleId=" + articleId + "&startDate=" + start + "&endDate=" + end)
				.get("lines"), "rentalContractId");
	}

	@Test
	void contractIsCreatedReadChangedAndDeleted() throws Exception {
		int id = createContract();
		JsonNode rc = admin.getJson("/service/rental?a=readContract&rentalContractId=" + id);
		JsonNode lines = rc.get("contract").get("lines");
		// The two rentable articles become rental lines and the coffee stays an article line, in
		// the order they were sent.
		assertEquals(List.of("rental", "rental", "article"), texts(lines, "lineType"));
		assertEquals("week", lines.get(1).get("renewalType").asText());
		// 70 excluding VAT plus 21% gives 84.7.
		assertEquals(84.7, lines.get(1).get("priceInclVat").asDouble());
		assertEquals("Huurder", rc.get("customer").get("customerName").asText());
		assertTrue(texts(admin.getJson("/service/rental?a=searchContracts&q=Huurder").get("contracts"), "rentalContractId").contains(String.valueOf(id)));

		// The saved line list replaces the old one. The bike line is kept by its line id with a
		// new end and price of 60, a VAT-only price line is added, and the hall and coffee lines
		// are left out, so they are gone when the contract is read back.
		admin.postJson("/service/rental", Map.of("a", "saveContract", "contract", Map.of("rentalContractId", id, "description", "Huur dec",
				"active", "1", "lines", List.of(
						Map.of("rentalContractLineId", lines.get(1).get("rentalContractLineId").asInt(), "lineType", "rental", "articleId", bike,
								"amount", "1", "startTime", "2026-12-01 00:00", "endTime", "2026-12-28 00:00", "renewalPeriod", "1",
								"renewalType", "week", "vatId", vatId, "priceExclVat", "60"),
						Map.of("lineType", "price", "lineDescription", "Borg", "amount", "1", "vatId", vatId, "priceExclVat", "100")))));
		lines = admin.getJson("/service/rental?a=readContract&rentalContractId=" + id).get("contract").get("lines");
		assertEquals(List.of("RentFiets", "Borg"), texts(lines, "description"));
		// 60 excluding VAT plus 21% gives 72.6.
		assertEquals(72.6, lines.get(0).get("priceInclVat").asDouble());
		// endTime comes back as epoch milliseconds, so it is turned into a date before comparing.
		assertEquals("2026-12-28", DateUtil.date2string(new Date(lines.get(0).get("endTime").asLong())));

		JsonNode info = admin.getJson("/service/rental?a=articleInfo&articleId=" + bike);
		assertTrue(texts(info.get("rentalContractLines"), "customerName").contains("Huurder"));
		assertEquals("week", admin.getJson("/service/rental?a=articleRentalInfo&articleId=" + bike).get("article").get("pricingMethod").asText());

		admin.getJson("/service/rental?a=deleteContract&rentalContractId=" + id);
		// Once the contract is deleted, the bike is no longer held by it even inside its old
		// period.
		assertFalse(occupation(bike, "2026-12-10", "2026-12-11").contains(String.valueOf(id)));
	}

	@Test
	void occupationFollowsTheContractPeriods() throws Exception {
		int id = createContract();
		String sid = String.valueOf(id);
		assertTrue(occupation(bike, "2026-12-05", "2026-12-06").contains(sid));
		// A range that ends on the contract's first day still counts as overlapping.
		assertTrue(occupation(bike, "2026-11-20", "2026-12-01").contains(sid), "touching the first day");
		assertFalse(occupation(bike, "2026-12-15", "2026-12-16").contains(sid), "after the end");
		// A range with equal start and end dates covers the whole day, so it catches the 09:00 to
		// 12:00 hall booking.
		assertTrue(occupation(hall, "2026-12-20", "2026-12-20").contains(sid));

		JsonNode found = admin.getJson("/service/rentalArticleSearch?a=index&occupation=1&q=Rent&startOccupation=2026-12-10&endOccupation=2026-12-12");
		for (JsonNode a : found.get("articles")) {
			List<String> ids = texts(a.get("rentalContractLines"), "rentalContractId");
			// Of the articles found, only the bike carries this contract for 10 to 12 December;
			// the hall is booked on the 20th and falls outside the range.
			assertEquals(a.get("shortDescription").asText().equals("RentFiets"), ids.contains(sid), a.get("shortDescription").asText());
		}
		assertFalse(texts(found.get("articles"), "shortDescription").contains("RentKoffie"), "occupation lists rentable articles only");

		// A plan with hourly default slots and no hour slots is enough to check that the rental
		// article search can show a slot plan by id.
		int plan = admin.postJson("/service/slotConfig", Map.of("a", "saveSlotplan", "name", "RentPlan", "defaultSlotType", "hour",
				"startHour", "8", "endHour", "18", "hourSlots", List.of())).get("slotplanId").asInt();
		assertEquals("RentPlan", admin.getJson("/service/rentalArticleSearch?a=slotplanView&slotplanId=" + plan).get("slotplan").get("name").asText());
	}

	@Test
	void contractWithoutCustomerOrLinesIsRefusedAndAnOfferIsMade() throws Exception {
		JsonNode r = admin.postJson("/service/rental", Map.of("a", "createContract", "customerId", "", "lines", List.of()));
		assertFalse(r.get("success").asBoolean());
		// Both errors are reported together and compared as sets, so their order does not matter.
		assertEquals(java.util.Set.of("customerId not set", "No contract lines"), java.util.Set.copyOf(texts(r.get("errors"), "message")));

		// Turns the lines into an offer instead of a contract. Its subject comes from the
		// article's description, and the line text sent as shortDescription is kept on the offer
		// line.
		r = admin.postJson("/service/rental", Map.of("a", "createOffer", "customerId", customerId, "lines",
				List.of(line(bike, "2027-01-04", "2027-01-17", "70"))));
		JsonNode offer = admin.getJson("/service/offer?a=view&offerId=" + r.get("offerId").asInt()).get("offer");
		assertEquals("RentFiets", offer.get("subject").asText());
		assertTrue(texts(offer.get("lines"), "shortDescription").contains("Op maat"));

		// A price line without any article, dates or VAT id is still accepted as a contract line.
		r = admin.postJson("/service/rental", Map.of("a", "createContract", "customerId", customerId, "lines", List.of(
				Map.of("article", Map.of("lineType", "price"), "description", "Borg zonder btw", "amount", "1", "price", "100"))));
		assertTrue(r.get("success").asBoolean(), admin.body);
	}

	@Test
	void contractsAndArticlesArePaged() throws Exception {
		int pager = admin.postJson("/service/customers", Map.of("a", "save", "customer", Map.of("customerType", "business",
				"customerName", "Pager", "phones", List.of(), "emails", List.of(), "addresses", List.of()))).get("customer").get("customerId").asInt();
		// Sixteen contracts for a customer of their own, so that the search result is known
		// exactly. The start day i % 9 + 1 runs 1 to 9 and then 1 to 7, giving single-digit days
		// that fit the "2027-02-0" prefix.
		for (int i = 0; i < 16; i++) {
			admin.postJson("/service/rental", Map.of("a", "createContract", "customerId", pager, "lines", List.of(line(bike, "2027-02-0" + (i % 9 + 1), "2027-03-01", "70"))));
		}
		JsonNode first = admin.getJson("/service/rental?a=searchContracts&q=Pager");
		// The first page holds 15 contracts, so the 16th must land on the next page.
		assertEquals(15, first.get("contracts").size());
		assertEquals(16, first.get("rowCount").asInt(), "rowCount counts every row, not the page");
		// Page numbers start at 0, so pageNo=1 is the second page.
		JsonNode second = admin.getJson("/service/rental?a=searchContracts&q=Pager&pageNo=1");
		assertEquals(1, second.get("contracts").size());
		assertFalse(texts(first.get("contracts"), "rentalContractId").contains(second.get("contracts").get(0).get("rentalContractId").asText()));

		List<String> one = texts(admin.getJson("/service/rentalArticleSearch?a=index&q=Rent&pageSize=1&pageNo=0").get("articles"), "articleId");
		List<String> two = texts(admin.getJson("/service/rentalArticleSearch?a=index&q=Rent&pageSize=1&pageNo=1").get("articles"), "articleId");
		assertEquals(1, two.size(), "page 1 of size 1 is the second article");
		// With a page size of 1, pages 0 and 1 must return different articles.
		assertNotEquals(one, two);
	}

	@Test
	void dayPricesAreSavedReplacedAndDeleted() throws Exception {
		// Prices are sent as strings, and "45,00" with a decimal comma is read back as 45.0.
		Map<String, Object> e1 = Map.of("description", "Hoog", "priceMethod", "day", "startDate", "2026-07-01", "endDate", "2026-08-31",
				"minDuration", "2", "maxDuration", "14", "price", "45,00", "arrivalDays", "6", "departureDays", "6");
		// Empty arrival and departure days are accepted.
		Map<String, Object> e2 = Map.of("description", "Laag", "priceMethod", "day", "startDate", "2026-09-01", "endDate", "2026-10-31",
				"minDuration", "1", "maxDuration", "30", "price", "30", "arrivalDays", "", "departureDays", "");
		int id = admin.postJson("/service/rentalDayprice", Map.of("a", "save", "dayprice", Map.of("name", "DpZomer", "entries", List.of(e1, e2))))
				.get("daypriceId").asInt();
		JsonNode dp = admin.getJson("/service/rentalDayprice?a=view&daypriceId=" + id).get("dayprice");
		assertEquals(List.of("Hoog", "Laag"), texts(dp.get("entries"), "description"));
		assertEquals(45.0, dp.get("entries").get(0).get("price").asDouble());

		// Saving with the existing daypriceId renames the record and replaces its entries with the
		// list given, here only the second one.
		admin.postJson("/service/rentalDayprice", Map.of("a", "save", "dayprice", Map.of("daypriceId", id, "name", "DpZomer2", "entries", List.of(e2))));
		dp = admin.getJson("/service/rentalDayprice?a=view&daypriceId=" + id).get("dayprice");
		assertEquals(List.of("Laag"), texts(dp.get("entries"), "description"));
		assertEquals(1, admin.getJson("/service/rentalDayprice?a=search&q=DpZomer2").get("rowCount").asInt());
		admin.getJson("/service/rentalDayprice?a=delete&daypriceId=" + id);
		// The search is by the shared name prefix, so zero rows shows that the renamed record is
		// gone after the delete.
		assertEquals(0, admin.getJson("/service/rentalDayprice?a=search&q=DpZomer").get("rowCount").asInt());
	}

	@Test
	void renewalTaskRunsAtStartAndMovesDueEnds() throws Exception {
		// The rows are written straight to the table, so the renewal task meets lines whose end is
		// already past, with no contract behind them.
		SqlConnection c = ErpObjectContainer.getInstance().getSqlConnection();
		Date end = DateUtil.nextDay(new Date(), -10);
		// ended ten days ago with a one-week notice and a one-week period: two steps bring the end past today
		c.query("insert into rental__rental_contract_line (rental_contract_id, line_type, end_time, time_notice, time_notice_unit,"
				+ " renewal_period, renewal_type) values (0, 'rental', ?, 1, 'week', 1, 'week')", DateUtil.datetime2string(end));
		// The highest id is taken as the row just inserted.
		int due = c.queryInteger("select max(rental_contract_line_id) from rental__rental_contract_line");
		// This line ends 30 days from now, so it is not due and must come through the restart
		// unchanged.
		c.query("insert into rental__rental_contract_line (rental_contract_id, line_type, end_time, time_notice, time_notice_unit,"
				+ " renewal_period, renewal_type) values (0, 'rental', ?, 1, 'week', 1, 'week')", DateUtil.datetime2string(DateUtil.nextDay(new Date(), 30)));
		int later = c.queryInteger("select max(rental_contract_line_id) from rental__rental_contract_line");
		// The raw stored string is kept so that the unchanged row can be compared exactly.
		String laterEnd = c.queryValue("select end_time from rental__rental_contract_line where rental_contract_line_id = ?", String.class, later);

		// Renewal runs when the server starts, so a restart triggers it. The connection is fetched
		// again afterwards rather than reusing the one from before.
		ErpTestServer.restart();
		c = ErpObjectContainer.getInstance().getSqlConnection();
		// Ten days ago plus one week is still three days in the past, and a second week ends four
		// days ahead, so the end moves by 14 days. Only the date part is compared.
		assertEquals(DateUtil.date2string(DateUtil.nextDay(end, 14)), DateUtil.date2string(DateUtil.string2datetime(
				c.queryValue("select end_time from rental__rental_contract_line where rental_contract_line_id = ?", String.class, due))));
		assertEquals(laterEnd, c.queryValue("select end_time from rental__rental_contract_line where rental_contract_line_id = ?", String.class, later));
		// Logs in again against the restarted server so later tests keep a working shared session.
		admin = new Browser().loginAdmin();
	}

	@Test
	void priceCalculatorMainPrintsTwoWeeks() throws Exception {
		SqlConnection c = ErpObjectContainer.getInstance().getSqlConnection();
		// Adds filler articles until an article with id 6 exists, because the next step rewrites
		// that row directly.
		while (c.queryInteger("select count(*) from sales__article where article_id = 6") == 0) {
			article("CalcFiller", 0, "fixed", 1);
		}
		// Gives article 6 a weekly price of 70 excluding VAT, 84.7 including 21%; the expected
		// output line shows 140, two weeks at 70.
		c.query("update sales__article set pricing_method = 'week', price_excl_vat = 70, price_incl_vat = 84.7 where article_id = 6");
		// Runs the calculator's main method in a separate JVM with the same Java home and class
		// path, with user.home set to the test server's home directory, and merges stderr into
		// stdout so everything is captured in one stream.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + ErpTestServer.home,
				"-cp", System.getProperty("java.class.path"), "itx.erp.sales.rental.util.RentalPriceCalculator").redirectErrorStream(true).start();
		// All output is read before waiting, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		assertTrue(out.contains("calcweek: 140.0"), out);
	}
}
