/*
 * Exercises catalogue configuration through an admin session on the shared test server: sales
 * settings, VAT rates, article groups, slot-plan price types and slot plans, articles with prices
 * per price type, and the sales plan's search and price calculation. Small static helpers save a
 * VAT rate, price type or article and return its new id, so each test builds its own uniquely
 * named data. start() also serves as a reset. It logs in again and puts the input price back to
 * excluding VAT, which the settings test depends on after switching it.
 */
package itx.erp;

import static itx.erp.ErpTestServer.texts;
import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpTestServer.Browser;

/** Articles, article groups, VAT, sales settings, slot plans, sales plan. */
class SalesCatalogueTest {

	static Browser admin;

	@BeforeAll
	static void start() throws Exception {
		ErpTestServer.start();
		admin = new Browser().loginAdmin();
		// Prices sent by the tests are taken as excluding VAT, so 25 becomes 30.25 including 21%.
		admin.inputPrice("excl_vat");
	}

	/**
	 * Saves a visible, non-default VAT rate and returns its vatId.
	 */
	static int vat(String description, int percentage) throws Exception {
		return admin.getJson("/service/vat?a=save&visible=1&defaultSelected=0&description=" + description + "&percentage=" + percentage).get("vatId").asInt();
	}

	/**
	 * Saves an active slot-plan price type and returns its id.
	 */
	static int pricetype(String name) throws Exception {
		return admin.getJson("/service/slotplanPricetype?a=save&active=1&name=" + name).get("slotplanPricetypeId").asInt();
	}

	/**
	 * Saves an active article that can be booked once and cannot be overbooked; the caller's query
	 * supplies every other field.
	 */
	static int article(String query) throws Exception {
		return admin.getJson("/service/article?a=save&active=1&overbookable=0&maxBookable=1&" + query).get("articleId").asInt();
	}

	@Test
	void salesSettingsAreSavedAndRead() throws Exception {
		// Switches the input price to including VAT and enables month prices, so the read-back
		// below can show the change.
		admin.getJson("/service/salesSettings?a=save&inputPrice=incl_vat&weekPrices=0&monthPrices=1&startMonthInvoice=3"
				+ "&slotplanPrices=0&rentalDailyStartTime=09:00&rentalDailyEndTime=17:00");
		JsonNode s = admin.getJson("/service/salesSettings?a=index").get("settings");
		assertEquals("incl_vat", s.get("inputPrice").asText());
		assertTrue(s.get("monthPrices").asBoolean());
		assertEquals("17:00", s.get("rentalDailyEndTime").asText());
		// Calling start() again restores excluding-VAT input for the other tests, and the sales
		// plan config confirms the restored value.
		start();
		assertEquals("excl_vat", admin.getJson("/service/salesPlan?a=config").get("salesSettings").get("inputPrice").asText());
	}

	@Test
	void vatRatesAreSortedAndInUseRatesStay() throws Exception {
		int high = vat("VatHoog", 21);
		int low = vat("VatLaag", 9);
		// Empty description and percentage are rejected, with "verplicht" as the first error
		// message.
		assertEquals("verplicht", admin.getJson("/service/vat?a=save&description=&percentage=").get("errors").get(0).get("message").asText());
		// Sends the ids in the new order, low first, and the index then lists the rates in that
		// order.
		admin.getJson("/service/vat?a=updateSort&ids=" + low + "," + high);
		List<String> names = texts(admin.getJson("/service/vat?a=index").get("vats"), "description");
		assertTrue(names.indexOf("VatLaag") < names.indexOf("VatHoog"), names.toString());
		assertEquals(21.0, admin.getJson("/service/vat?a=view&vatId=" + high).get("vat").get("percentage").asDouble());

		article("shortDescription=VatUser&rentable=0&pricingMethod=fixed&price=10&vatId=" + high);
		JsonNode r = admin.getJson("/service/vat?a=delete&vatId=" + high);
		// A rate still used by the article made above is kept, and the reply counts the articles
		// that use it.
		assertEquals("Btw tarief nog in gebruik door 1 artikel(en)", r.get("message").asText());
		admin.getJson("/service/vat?a=delete&vatId=" + low);
		names = texts(admin.getJson("/service/vat?a=index").get("vats"), "description");
		// The unused rate is deleted while the rate in use stays.
		assertTrue(names.contains("VatHoog") && !names.contains("VatLaag"), names.toString());
	}

	@Test
	void articleGroupsAreSortedAndDeleted() throws Exception {
		int a = admin.getJson("/service/articleGroup?a=save&active=1&groupName=AgZalen").get("articleGroupId").asInt();
		int b = admin.getJson("/service/articleGroup?a=save&active=1&groupName=AgFietsen").get("articleGroupId").asInt();
		// An empty group name is rejected.
		assertEquals("verplicht", admin.getJson("/service/articleGroup?a=save&groupName=").get("errors").get(0).get("message").asText());
		// b before a, so the second group created is listed first.
		admin.getJson("/service/articleGroup?a=updateSort&ids=" + b + "," + a);
		List<String> names = texts(admin.getJson("/service/articleGroup?a=search").get("groups"), "groupName");
		assertTrue(names.indexOf("AgFietsen") < names.indexOf("AgZalen"), names.toString());
		assertEquals("AgZalen", admin.getJson("/service/articleGroup?a=view&articleGroupId=" + a).get("articleGroup").get("groupName").asText());
		admin.getJson("/service/articleGroup?a=delete&articleGroupId=" + b);
		assertFalse(texts(admin.getJson("/service/articleGroup?a=index").get("groups"), "groupName").contains("AgFietsen"));
	}

	@Test
	void slotPlansByHourDayWeekAndMonth() throws Exception {
		int dal = pricetype("SpDal");
		int piek = pricetype("SpPiek");
		assertEquals("verplicht", admin.getJson("/service/slotplanPricetype?a=save&name=").get("errors").get(0).get("message").asText());
		// Puts SpPiek ahead of SpDal in the index order.
		admin.getJson("/service/slotplanPricetype?a=updateSort&ids=" + piek + "," + dal);
		List<String> types = texts(admin.getJson("/service/slotplanPricetype?a=index").get("pricetypes"), "name");
		assertTrue(types.indexOf("SpPiek") < types.indexOf("SpDal"));

		// Four hour slots, two of them invalid: "9am" is not in HH:mm form and -5 is a negative
		// duration. Both are dropped, leaving the 09:00 slot for days 1 and 2 and the 13:00 slot
		// for days 4 and 5.
		JsonNode r = admin.postJson("/service/slotConfig", Map.of("a", "saveSlotplan", "name", "SpUren", "defaultSlotType", "hour",
				"startHour", "8", "endHour", "18", "hourSlots", List.of(
						Map.of("startTime", "09:00", "duration", "3600", "pricetypeId", dal, "days", List.of("1", "2")),
						Map.of("startTime", "9am", "duration", "3600", "pricetypeId", piek, "days", List.of("3")),
						Map.of("startTime", "13:00", "duration", "-5", "pricetypeId", piek, "days", List.of("3")),
						Map.of("startTime", "13:00", "duration", "7200", "pricetypeId", piek, "days", List.of("4", "5")))));
		JsonNode plan = admin.getJson("/service/slotConfig?a=view&slotplanId=" + r.get("slotplanId").asInt()).get("slotplan");
		assertEquals(List.of("09:00", "13:00"), texts(plan.get("slotitemHours"), "startTime"), "invalid slots are dropped");
		assertEquals("[4,5]", plan.get("slotitemHours").get(1).get("days").toString());

		Map<String, Integer> plans = new LinkedHashMap<>();
		// Each row holds the slot type, the request key for its items, the item count (7 days, 53
		// weeks, 12 months), the response key for the saved items, and the key for the plan's own
		// price type. The day row has no such key and sends "-" instead.
		for (String[] kind : new String[][] { { "day", "days", "7", "slotitemDays", "-" }, { "week", "weeks", "53", "slotitemWeeks", "pricetypeIdWeek" },
				{ "month", "months", "12", "slotitemMonths", "pricetypeIdMonth" } }) {
			Map<String, Object> items = new LinkedHashMap<>();
			for (int i = 1; i <= Integer.parseInt(kind[2]); i++) {
				// Odd-numbered items are active and items 1 and 2 use the off-peak type, so saved
				// index 1 (item 2) is inactive and index 2 (item 3) uses the peak type.
				items.put(String.valueOf(i), Map.of("active", i % 2 == 1 ? "1" : "0", "slotplanPricetypeId", i < 3 ? dal : piek));
			}
			int id = admin.postJson("/service/slotConfig", Map.of("a", "saveSlotplan", "name", "Sp-" + kind[0], "defaultSlotType", kind[0], kind[1], items, kind[4], piek))
					.get("slotplanId").asInt();
			plans.put(kind[0], id);
			JsonNode view = admin.getJson("/service/slotConfig?a=view&slotplanId=" + id).get("slotplan");
			JsonNode saved = view.get(kind[3]);
			// One saved item for every item sent.
			assertEquals(Integer.parseInt(kind[2]), saved.size(), kind[0]);
			assertFalse(saved.get(1).get("active").asBoolean());
			assertEquals(piek, saved.get(2).get("slotplanPricetypeId").asInt());
			if (!kind[0].equals("day")) {
				// Week and month plans list only their plan-level price type, and an article can
				// be priced against it.
				assertEquals(List.of("SpPiek"), texts(view.get("pricetypes"), "name"), kind[0]);
				assertTrue(article("shortDescription=SpArt&rentable=1&pricingMethod=" + kind[0] + "&price=70&slotplanId=" + id + "&pricetype-" + piek + "=60") > 0);
			}
		}
		assertTrue(texts(admin.getJson("/service/slotConfig?a=list").get("slotplans"), "name").containsAll(List.of("SpUren", "Sp-week")));
		assertTrue(admin.getJson("/service/slotConfig?a=baseData").get("pricetypes").size() >= 2);
		admin.getJson("/service/slotConfig?a=deleteSlotplan&slotplanId=" + r.get("slotplanId").asInt());
		assertFalse(texts(admin.getJson("/service/slotConfig?a=list").get("slotplans"), "name").contains("SpUren"));
		for (Map.Entry<String, Integer> byKind : plans.entrySet()) {
			admin.getJson("/service/slotConfig?a=deleteSlotplan&slotplanId=" + byKind.getValue());
			// Deleting a plan also removes its rows from sales__slotitem_<type>; the map keys
			// "day", "week" and "month" match those table suffixes.
			assertEquals(0, ErpObjectContainer.getInstance().getSqlConnection().queryInteger(
					"select count(*) from sales__slotitem_" + byKind.getKey() + " where slotplan_id = ?", byKind.getValue()), "the plan's items go with it");
		}
	}

	@Test
	void articlesWithPricesPerPricetypeAndGroups() throws Exception {
		int vat = vat("ArtVat", 21);
		int dal = pricetype("ArtDal");
		int piek = pricetype("ArtPiek");
		int other = pricetype("ArtOther");
		int plan = admin.postJson("/service/slotConfig", Map.of("a", "saveSlotplan", "name", "ArtPlan", "defaultSlotType", "hour",
				"startHour", "8", "endHour", "18", "hourSlots", List.of(
						Map.of("startTime", "09:00", "duration", "3600", "pricetypeId", dal, "days", List.of("1")),
						Map.of("startTime", "13:00", "duration", "3600", "pricetypeId", piek, "days", List.of("1")))))
				.get("slotplanId").asInt();
		int g1 = admin.getJson("/service/articleGroup?a=save&active=1&groupName=ArtG1").get("articleGroupId").asInt();
		int g2 = admin.getJson("/service/articleGroup?a=save&active=1&groupName=ArtG2").get("articleGroupId").asInt();

		// A price with a decimal comma, prices for three price types of which only two belong to
		// the plan, links to two groups, and g2 as the main group.
		String q = "shortDescription=ArtZaal&rentable=1&pricingMethod=hour&price=25,00&vatId=" + vat + "&slotplanId=" + plan
				+ "&pricetype-" + dal + "=20&pricetype-" + piek + "=30&pricetype-" + other + "=5&linked_ag_1=" + g1 + "&linked_ag_2=" + g2
				+ "&main_article_group_id=" + g2;
		int id = article(q);
		// Saves the same article again with the same groups, to check that links are not
		// duplicated.
		article(q.replace("shortDescription=ArtZaal", "articleId=" + id + "&shortDescription=ArtZaal"));
		JsonNode a = admin.getJson("/service/article?a=view&articleId=" + id).get("article");
		assertEquals(25.0, a.get("priceExclVat").asDouble());
		// 25 excluding VAT plus 21% gives 30.25.
		assertEquals(30.25, a.get("priceInclVat").asDouble());
		assertEquals("[" + g1 + "," + g2 + "]", a.get("articleGroupIds").toString(), "a second save keeps one link per group");
		assertEquals(g2, a.get("mainArticleGroupId").asInt());
		Map<Integer, Double> prices = new LinkedHashMap<>();
		a.get("slotplanPrices").forEach(p -> prices.put(p.get("slotplanPricetypeId").asInt(), p.get("priceExclVat").asDouble()));
		// The price for ArtOther is dropped because that type has no slot in the plan.
		assertEquals(Map.of(dal, 20.0, piek, 30.0), prices, "a price type outside the plan is not stored");

		// An article marked overbookable with a maximum of 0 bookings gets "ongeldige waarde" as
		// its first error.
		assertEquals("ongeldige waarde", admin.getJson("/service/article?a=save&shortDescription=X&overbookable=1&maxBookable=0&price=&vatId=" + vat)
				.get("errors").get(0).get("message").asText());
		assertEquals("verplicht", admin.getJson("/service/article?a=save&shortDescription=&price=&vatId=" + vat).get("errors").get(0).get("message").asText());
		JsonNode cfg = admin.getJson("/service/article?a=config");
		assertTrue(texts(cfg.get("slotplans"), "name").contains("ArtPlan"));

		int coffee = article("shortDescription=ArtKoffie&rentable=0&pricingMethod=fixed&price=2.5&vatId=" + vat);
		// The search counts matching rows; the count drops to 0 once the article is deleted.
		assertEquals(1, admin.getJson("/service/article?a=search&q=ArtKoffie").get("rowCount").asInt());
		admin.getJson("/service/article?a=delete&articleId=" + coffee);
		assertEquals(0, admin.getJson("/service/article?a=search&q=ArtKoffie").get("rowCount").asInt());
	}

	@Test
	void salesPlanSearchesRentablesAndComputesPrices() throws Exception {
		int vat = vat("PlanVat", 21);
		int hour = article("shortDescription=PlanZaal&rentable=1&pricingMethod=hour&price=25&vatId=" + vat);
		int week = article("shortDescription=PlanFiets&rentable=1&pricingMethod=week&price=70&vatId=" + vat);
		int fixed = article("shortDescription=PlanKoffie&rentable=0&pricingMethod=fixed&price=2.5&vatId=" + vat);

		List<String> found = texts(admin.getJson("/service/salesPlan?a=search&q=Plan").get("articles"), "shortDescription");
		// The non-rentable coffee is left out, and the two rentable names are compared in this
		// order.
		assertEquals(List.of("PlanFiets", "PlanZaal"), found, "only rentable articles");

		// One and a half hours at 25 per hour gives 37.5.
		assertEquals(37.5, price(hour, "2025-06-30 09:00", "2025-06-30 10:30"));
		// Nine days: a full week at 70 plus three days at 70 / 7 = 10 each gives 100.
		assertEquals(100.0, price(week, "2025-06-30 00:00", "2025-07-09 00:00"), "one week and three days of the next");
		// Six days cost the full week price of 70.
		assertEquals(70.0, price(week, "2025-06-30 00:00", "2025-07-06 00:00"));
		// A fixed price ignores the period.
		assertEquals(2.5, price(fixed, "2025-06-30 00:00", "2025-07-09 00:00"));
	}

	/**
	 * Spaces in the date-times are sent as %20; the "price" field of the reply is returned as a
	 * double.
	 */
	static double price(int articleId, String start, String end) throws Exception {
		return admin.getJson("/service/salesPlan?a=prices&articleId=" + articleId + "&startDate=" + start.replace(" ", "%20")
				+ "&endDate=" + end.replace(" ", "%20")).get("price").asDouble();
	}
}
