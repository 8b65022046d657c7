/*
 * Tests offers, orders and invoices on the shared test server: saving, converting offers and
 * orders into other documents, numbering, validation, and the text of the printed PDFs as read
 * back with PDFBox. save() posts a document of one kind, and that kind string names both the
 * service path and the field names. pdfText() prints a document and extracts its text, and
 * assertTotals() checks the totals that the shared LINES produce.
 */
package itx.erp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import itx.erp.ErpTestServer.Browser;

/** Offers, orders and invoices, their conversions and their PDFs. */
class SalesDocumentsTest {

	static Browser admin;
	static int customerId;

	/**
	 * A text line with no price, a price line of 2 × 50 at 21% and an article line of 3 × 25 at
	 * 9%. That is 175 excluding VAT plus 21 + 6.75 VAT, 202.75 in total.
	 */
	static final List<Map<String, String>> LINES = List.of(
			Map.of("lineType", "text", "shortDescription", "Zaalhuur", "shortDescription2", "december"),
			Map.of("lineType", "price", "shortDescription", "Schoonmaak", "amount", "2", "vatPercentage", "21", "price", "50"),
			Map.of("lineType", "article", "articleId", "1", "shortDescription", "Zaal", "amount", "3", "vatPercentage", "9", "price", "25"));

	@BeforeAll
	static void start() throws Exception {
		ErpTestServer.start();
		admin = new Browser().loginAdmin();
		admin.inputPrice("excl_vat");
		customerId = admin.postJson("/service/customers", Map.of("a", "save", "customer", Map.of("customerType", "business",
				"customerName", "Docklant", "phones", List.of(), "emails", List.of(), "addresses",
				List.of(Map.of("street", "Dorpsstraat", "streetNo", "1", "zipcode", "1234AB", "city", "Ergens", "country", "NL", "note", "")))))
				.get("customer").get("customerId").asInt();
	}

	/**
	 * Field names are built from the kind, for example offerDate and offerStatus. The comment
	 * "Graag akkoord" is the text the page-break test looks for.
	 */
	static int save(String kind, String subject, List<?> lines) throws Exception {
		JsonNode r = admin.postJson("/service/" + kind, Map.of("a", "save", kind + "Date", "2026-12-01", "customerId", customerId,
				kind + "Status", "open", "subject", subject, "comment", "Graag akkoord", "internalNote", "", "lines", lines));
		assertTrue(r.get("success").asBoolean(), admin.body);
		return r.get(kind + "Id").asInt();
	}

	static String pdfText(String kind, int id) throws Exception {
		byte[] pdf = admin.getBytes("/service/" + kind + "?a=print&id=" + id);
		// The status is checked before the bytes are parsed as a PDF.
		assertEquals(200, admin.status);
		try (PDDocument d = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(d);
		}
	}

	static void assertTotals(JsonNode doc) {
		assertEquals(175.0, doc.get("totalCalculatedPrice").asDouble());
		assertEquals(202.75, doc.get("totalCalculatedPriceInclVat").asDouble());
	}

	@Test
	void offerIsSavedPrintedAndTurnedIntoOrderAndInvoice() throws Exception {
		int offerId = save("offer", "Offerte zaal", LINES);
		JsonNode offer = admin.getJson("/service/offer?a=view&offerId=" + offerId).get("offer");
		assertTotals(offer);
		assertEquals("Docklant", offer.get("customerName").asText());
		assertTrue(admin.getJson("/service/offer?a=search&q=Offerte%20zaal").get("rowCount").asInt() >= 1);
		assertEquals("excl_vat", admin.getJson("/service/offer?a=config").get("salesSettings").get("inputPrice").asText());

		String text = pdfText("offer", offerId);
		assertTrue(text.contains("Offertenummer: " + offer.get("offerNumber").asInt()), text);
		// Per line including VAT: 100 × 1.21 = 121,00 and 75 × 1.09 = 81,75, printed with decimal
		// commas.
		assertTrue(text.contains("Schoonmaak") && text.contains("€ 121,00") && text.contains("€ 81,75"), text);
		assertTrue(text.contains("Totaal excl. btw € 175,00") && text.contains("Totaal € 202,75"), text);
		assertTrue(text.contains("Btw 21% € 21,00") && text.contains("Btw 9% € 6,75"), text);

		// The order and the invoice are both made from the same offer, and each keeps its totals.
		int orderId = admin.getJson("/service/offer?a=createOrder&offerId=" + offerId).get("orderId").asInt();
		JsonNode order = admin.getJson("/service/order?a=view&orderId=" + orderId).get("order");
		assertTotals(order);
		assertTrue(pdfText("order", orderId).contains("december"));

		int invoiceId = admin.getJson("/service/offer?a=createInvoice&offerId=" + offerId).get("invoiceId").asInt();
		assertTotals(admin.getJson("/service/invoice?a=view&invoiceId=" + invoiceId).get("invoice"));
		assertTrue(pdfText("invoice", invoiceId).contains("Totaal € 202,75"));
	}

	@Test
	void invoiceFromAnOrderKeepsTheVatAndPrints() throws Exception {
		int orderId = save("order", "Order zaal", LINES);
		int invoiceId = admin.getJson("/service/order?a=createInvoice&orderId=" + orderId).get("invoiceId").asInt();
		JsonNode invoice = admin.getJson("/service/invoice?a=view&invoiceId=" + invoiceId).get("invoice");
		assertTotals(invoice);
		// Index 1 is the price line, which keeps its 21% on the invoice.
		assertEquals(21.0, invoice.get("lines").get(1).get("vatPercentage").asDouble());
		String text = pdfText("invoice", invoiceId);
		assertTrue(text.contains("21%") && text.contains("9%") && text.contains("Zaalhuur"), text);
		assertTrue(text.contains("Factuur nummer: " + invoice.get("invoiceNumber").asInt()), text);
	}

	@Test
	void numbersRiseByOneAndDeletedDocumentsAreGone() throws Exception {
		for (String kind : List.of("offer", "order", "invoice")) {
			// Only the 21% price line, so each document is small.
			int a = save(kind, "Nummer " + kind, LINES.subList(1, 2));
			int b = save(kind, "Nummer " + kind, LINES.subList(1, 2));
			String number = kind + "Number";
			int na = admin.getJson("/service/" + kind + "?a=view&" + kind + "Id=" + a).get(kind).get(number).asInt();
			int nb = admin.getJson("/service/" + kind + "?a=view&" + kind + "Id=" + b).get(kind).get(number).asInt();
			// The second document of each kind gets the next number.
			assertEquals(na + 1, nb, kind);
			assertTrue(na >= 1000, kind);
			admin.getJson("/service/" + kind + "?a=delete&" + kind + "Id=" + b);
			// After b is deleted, a search for the shared subject finds only a.
			assertEquals(1, admin.getJson("/service/" + kind + "?a=search&q=Nummer%20" + kind).get("rowCount").asInt(), kind);
			// The action name is "open" plus the capitalised kind, such as openOffer.
			assertEquals("Not in desktop mode", admin.getJson("/service/" + kind + "?a=open" + kind.substring(0, 1).toUpperCase()
					+ kind.substring(1) + "&id=" + a).get("message").asText());
		}
	}

	@Test
	void totalsAndCommentThatPassTheBottomGoToANewPage() throws Exception {
		for (String kind : List.of("offer", "order", "invoice")) {
			// 21 lines fill the first page to its bottom margin; with 17 the totals still fit but the comment does not
			for (int n : new int[] { 17, 21 }) {
				List<Map<String, String>> lines = new java.util.ArrayList<>();
				// n price lines of 1 each at 21%.
				for (int i = 0; i < n; i++) lines.add(Map.of("lineType", "price", "shortDescription", "Regel " + i, "amount", "1", "vatPercentage", "21", "price", "1"));
				try (PDDocument d = Loader.loadPDF(admin.getBytes("/service/" + kind + "?a=print&id=" + save(kind, "Lang", lines)))) {
					assertEquals(2, d.getNumberOfPages(), kind + " " + n);
					PDFTextStripper second = new PDFTextStripper();
					second.setStartPage(2);
					String text = second.getText(d);
					assertTrue(text.contains("Opmerking:") && text.contains("Graag akkoord"), kind + " " + n + ": " + text);
					// The totals move to page two only with 21 lines, while the comment is on page
					// two in both cases.
					assertEquals(n == 21, text.contains("Totaal excl. btw"), kind + " " + n + ": " + text);
				}
			}
		}
	}

	@Test
	void documentsWithoutSubjectCustomerOrLinesAreRefused() throws Exception {
		for (String kind : List.of("offer", "order", "invoice")) {
			// A blank subject, no customer and no lines give three errors.
			JsonNode r = admin.postJson("/service/" + kind, Map.of("a", "save", "subject", " ", "customerId", "", "lines", List.of()));
			assertTrue(r.get("error").asBoolean(), kind);
			assertEquals(3, r.get("errors").size(), kind);
		}
	}

	@Test
	void inclusivePricesAreSplitBackPerLine() throws Exception {
		// With prices entered including VAT, 121 per unit is split back to 100 excluding VAT, so 2
		// units give 200 and 242. The finally block runs start() to restore excluding-VAT input
		// for the other tests.
		admin.inputPrice("incl_vat");
		try {
			int id = save("offer", "Incl", List.of(Map.of("lineType", "price", "shortDescription", "Borg", "amount", "2",
					"vatPercentage", "21", "price", "121")));
			JsonNode offer = admin.getJson("/service/offer?a=view&offerId=" + id).get("offer");
			assertEquals(100.0, offer.get("lines").get(0).get("priceExclVat").asDouble());
			assertEquals(200.0, offer.get("totalCalculatedPrice").asDouble());
			assertEquals(242.0, offer.get("totalCalculatedPriceInclVat").asDouble());
		} finally {
			start();
		}
	}
}
