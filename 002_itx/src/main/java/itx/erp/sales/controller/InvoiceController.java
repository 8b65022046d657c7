/*
 * Serves the invoice screens as JSON actions and also produces invoice PDFs. searchAction pages
 * invoices using the configured limit, and viewAction and configAction feed the editor. saveAction
 * rebuilds the whole invoice, every line included, from one request before validating it and
 * saving it through InvoiceService. printAction streams an InvoicePdf into the HTTP response,
 * while openInvoiceAction, allowed only in desktop mode, writes the PDF under the application's
 * data directory and opens it. The services, configuration and sales settings are injected through
 * setters and shared by all actions.
 */
package itx.erp.sales.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.ErpObjectContainer;
import itx.erp.helper.ErpConfig;
import itx.erp.sales.conf.SalesSettings;
import itx.erp.sales.model.Invoice;
import itx.erp.sales.model.InvoiceLine;
import itx.erp.sales.model.Vat;
import itx.erp.sales.pdf.InvoicePdf;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.InvoiceService;
import itx.erp.sales.validator.InvoiceValidator;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.ProcUtil;

/**
 * Invoice controller which handles the following:
 * 
 * - Create invoice with customer - Add / update invoice lines - Remove invoice
 * lines - Delete invoice - Print invoice (via PDF)
 * 
 *
 */
public class InvoiceController extends BaseController {

	/**
	 * Supplies the page size for searchAction and the desktop-mode switch that openInvoiceAction
	 * checks.
	 */
	protected ErpConfig appConfig;
	protected InvoiceService invoiceService;
	protected ArticleService articleService;
	/**
	 * Decides whether a line price entered by the user is the net or the gross amount; saveAction
	 * derives the other one.
	 */
	protected SalesSettings salesSettings;

	public InvoiceController() {
	}

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public InvoiceService getInvoiceService() {
		return invoiceService;
	}

	public void setInvoiceService(InvoiceService invoiceService) {
		this.invoiceService = invoiceService;
	}

	public ArticleService getArticleService() {
		return articleService;
	}

	public void setArticleService(ArticleService articleService) {
		this.articleService = articleService;
	}

	public SalesSettings getSalesSettings() {
		return salesSettings;
	}

	public void setSalesSettings(SalesSettings salesSettings) {
		this.salesSettings = salesSettings;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		this.executeAction(webRequest);
	}

	public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {

		Integer pageNo = req.getParamInt("pageNo", 0);

		Map<String, Object> opts = new HashMap<>();
		// The offset is the page number times the limit, with pageNo defaulting to 0; for example,
		// pageNo 3 with a limit of 20 gives start 60.
		opts.put("start", pageNo * this.appConfig.getLimit());
		opts.put("pageSize", this.appConfig.getLimit());
		opts.put("q", req.getParameter("q"));

		QueryResult<Invoice> qrs = this.invoiceService.searchInvoices(opts);

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("salesSettings", salesSettings);
		result.put("invoices", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer inv_id = req.getParamInt("invoiceId");
		Invoice invoice = this.invoiceService.readInvoice(inv_id);
		Map<String, Object> result = new HashMap<>();
		// Only the invoice is rendered here; unlike the other JSON actions, no success flag is
		// added.
		result.put("invoice", invoice);
		req.renderJson(result);
	}

	public void configAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		List<Vat> vats = this.articleService.readVats();
		Map<String, Object> result = new HashMap<>();

		result.put("salesSettings", salesSettings);
		result.put("vats", vats);

		result.put("success", true);
		req.renderJson(result);
	}

	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
		// editing or creating?
		Integer invoiceId = req.getParamInt("invoiceId");

		Invoice invoice = null;
		// A present invoiceId loads the stored invoice for editing, and the header fields below
		// then replace its values from the request.
		if (invoiceId != null) {
			invoice = this.invoiceService.readInvoice(invoiceId);
		} else {
			invoice = new Invoice();
		}

		invoice.setInvoiceDate(req.getParamDate("invoiceDate"));
		invoice.setCustomerId(req.getParamInt("customerId"));
		invoice.setInvoiceStatus(req.getParameter("invoiceStatus"));
		invoice.setSubject(req.getParameter("subject"));
		invoice.setComment(req.getParameter("comment"));
		invoice.setInternalNote(req.getParameter("internalNote"));

		// Lines arrive as a nested list under "lines". The stored lines are cleared first, so the
		// request's lines fully replace them and any line left out of the request is gone.
		List<KeyValueList> lines = req.getKvl().getList("lines");
		invoice.getLines().clear();
		int cnt = 0;
		for (KeyValueList line : lines) {
			String lineType = line.getValue("lineType");
			InvoiceLine invoiceLine = new InvoiceLine();
			// Only text, price and article lines get further fields; a line of any other type
			// keeps just its type and sort.
			invoiceLine.setLineType(lineType);
			// Sort follows the order of the lines in the request, starting at 0: the first
			// submitted line gets 0, the second 1, and so on.
			invoiceLine.setSort(cnt++);

			// Text line
			if ("text".equals(lineType)) {
				invoiceLine.setShortDescription(line.getValue("shortDescription"));
				invoiceLine.setShortDescription2(line.getValue("shortDescription2"));
			}

			// Price line (without article)
			if ("price".equals(lineType)) {
				invoiceLine.setShortDescription(line.getValue("shortDescription"));
				invoiceLine.setAmount(line.getValueDouble("amount"));
				invoiceLine.setVatPercentage(line.getValueDouble("vatPercentage"));

				// A Vat object carrying only the line's percentage is used to convert between the
				// net and gross price.
				Vat vat = new Vat();
				vat.setPercentage(invoiceLine.getVatPercentage());

				// if price input ex vat -> calculate inc vat
				if (this.salesSettings.inputPriceExclVat()) {
					invoiceLine.setPriceExclVat(line.getValueDouble("price"));
					invoiceLine.setPriceInclVat(vat.addVat(invoiceLine.getPriceExclVat()));
				} else {
					// -> calculate ex vat
					invoiceLine.setPriceInclVat(line.getValueDouble("price"));
					// Any mode other than excl. VAT is treated here as incl. VAT, whereas
					// ArticleController leaves the price unset when neither mode applies.
					invoiceLine.setPriceExclVat(vat.subtractVat(invoiceLine.getPriceInclVat()));
				}
			}

			// Article line
			if ("article".equals(lineType)) {
				// Article lines keep the article and price type ids, but description, amount, VAT
				// and price are all taken from the request, not looked up from the article.
				invoiceLine.setArticleId(line.getValueInt("articleId"));
				invoiceLine.setSlotplanPricetypeId(line.getValueInt("pricetypeId"));
				invoiceLine.setShortDescription(line.getValue("shortDescription"));
				invoiceLine.setAmount(line.getValueDouble("amount"));
				invoiceLine.setVatPercentage(line.getValueDouble("vatPercentage"));

				Vat vat = new Vat();
				vat.setPercentage(invoiceLine.getVatPercentage());

				// The same conversion as for price lines: for example, in excl. VAT mode an input
				// of 100 becomes priceExclVat, and priceInclVat is vat.addVat(100).
				if (this.salesSettings.inputPriceExclVat()) {
					// Price excl. vat -> Input
					invoiceLine.setPriceExclVat(line.getValueDouble("price"));
					invoiceLine.setPriceInclVat(vat.addVat(invoiceLine.getPriceExclVat()));
				} else {
					// Price incl. vat -> Input
					invoiceLine.setPriceInclVat(line.getValueDouble("price"));
					Double piv = invoiceLine.getPriceInclVat();
					Double pev = vat.subtractVat(piv);
					invoiceLine.setPriceExclVat(pev);
				}
			}

			invoice.getLines().add(invoiceLine);
		}

		Map<String, Object> result = new HashMap<>();
		InvoiceValidator validator = new InvoiceValidator();
		// Nothing is saved unless the whole invoice, lines included, passes the validator;
		// otherwise its errors are returned.
		if (validator.validate(invoice)) {
			invoiceId = this.invoiceService.saveInvoice(invoice);
			result.put("invoiceId", invoiceId);
			result.put("success", true);
		} else {
			result.put("error", true);
			result.put("errors", validator.getErrors());
		}

		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws SQLException, JTBException, IOException {
		Integer id = req.getParamInt("invoiceId");
		// A failed delete propagates as an exception, so a success response follows only a delete
		// that returned normally.
		this.invoiceService.deleteInvoice(id);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}

	public void printAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// This action reads the id from "id", not from "invoiceId" as the JSON actions do.
		Integer invoiceId = req.getParamInt("id");
		Invoice invoice = invoiceService.readInvoice(invoiceId);
		InvoicePdf pdf = new InvoicePdf(invoice);

		HttpServletResponse response = req.getResponse();
		response.setContentType("application/pdf");
		// With inline, the browser is asked to display the PDF rather than download it; the file
		// name uses the invoice number.
		response.setHeader("Content-Disposition", "inline; filename=\"invoice-" + invoice.getInvoiceNumber() + ".pdf\"");
		OutputStream outputStream = response.getOutputStream();
		pdf.save(outputStream);
		// No JSON is rendered here, because the response body is the PDF itself.
		outputStream.close();
	}

	public void openInvoiceAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// Guard
		if (!this.appConfig.isDesktopMode()) {
			throw new InvalidStateException("Not in desktop mode");
		}

		Integer invoiceId = req.getParamInt("id");
		Invoice invoice = invoiceService.readInvoice(invoiceId);
		InvoicePdf pdf = new InvoicePdf(invoice);

		String dataDir = ErpObjectContainer.getInstance().getDataDir() + "/invoices";
		File invoiceDir = new File(dataDir);
		if (!invoiceDir.exists()) {
			// mkdir creates only the last directory, so the data directory itself must already
			// exist.
			invoiceDir.mkdir();
		}

		// The file name uses the invoice id, not the invoice number that printAction uses, so a
		// given invoice always maps to the same file path.
		String invoicePath = invoiceDir.getAbsolutePath() + "/invoice-" + invoice.getInvoiceId() + ".pdf";
		pdf.save(invoicePath);

		// The saved path is handed to ProcUtil to open, and then only a success flag is returned.
		ProcUtil.openUrlInBrowser(invoicePath);

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		req.renderJson(result);
	}

}
