/*
 * Serves the offer screens of the sales module as JSON actions: paged search, a detail view with
 * linked orders and invoices, form configuration, save, delete, PDF output, and turning an offer
 * into an order or an invoice. Each action reads its parameters from the WebRequest, calls the
 * injected services and answers through renderJson. printAction is the exception and streams PDF
 * bytes instead. The services, settings and config are set through the setters before requests
 * arrive, and no action checks them for null. Saving rebuilds the offer's lines from the posted
 * "lines" list, and OfferValidator decides whether OfferService persists it.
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
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;
import itx.erp.sales.model.Order;
import itx.erp.sales.model.Vat;
import itx.erp.sales.pdf.OfferPdf;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.InvoiceService;
import itx.erp.sales.service.OfferService;
import itx.erp.sales.service.OrderService;
import itx.erp.sales.validator.OfferValidator;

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

public class OfferController
extends BaseController
{
	/**
	 * Supplies the page size for searchAction and the desktop-mode flag that openOfferAction
	 * checks.
	 */
	protected ErpConfig appConfig;
	protected OfferService offerService;
	protected ArticleService articleService;
	protected SalesSettings salesSettings;
	/**
	 * Lists the orders of an offer in viewAction and builds a new order from an offer in
	 * createOrderAction.
	 */
	protected OrderService orderService;
	/**
	 * Lists the invoices of an offer in viewAction and builds a new invoice from an offer in
	 * createInvoiceAction.
	 */
	protected InvoiceService invoiceService;
	
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	public OfferService getOfferService() {
		return offerService;
	}
	public void setOfferService(OfferService offerService) {
		this.offerService = offerService;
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
	
	

	public OrderService getOrderService() {
		return orderService;
	}

	public void setOrderService(OrderService orderService) {
		this.orderService = orderService;
	}

	public InvoiceService getInvoiceService() {
		return invoiceService;
	}

	public void setInvoiceService(InvoiceService invoiceService) {
		this.invoiceService = invoiceService;
	}

	/**
	 * All dispatching is left to the inherited executeAction, and this controller adds no checks
	 * before it.
	 */
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		executeAction(webRequest);
	}
	
	public void searchAction(WebRequest req)
	throws SQLException,
			StreamWriteException, 
			DatabindException, 
			IOException 
	{

		// pageNo defaults to 0 when it is missing, which gives the first page. The start offset is
		// pageNo times the configured limit, so page 2 with a limit of 25 starts at row 50.
		Integer pageNo = req.getParamInt("pageNo", 0);
		
		Map<String,Object> opts = new HashMap<String,Object>();
		opts.put("start", pageNo * appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		// q is passed through as given and may be null when the parameter is absent; how it
		// filters is up to searchOffers.
		opts.put("q", req.getParameter("q"));
				
		QueryResult<Offer> qrs = offerService.searchOffers(opts);
		
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		// The paging figures below are echoed from the QueryResult, not from opts, and the
		// settings are sent with the list.
		result.put("salesSettings", salesSettings);
		result.put("offers", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
		
		
	}
	
	public void viewAction(WebRequest req) 
	throws SQLException, 
			JTBException, 
			StreamWriteException, 
			DatabindException, 
			IOException 
	{

		// The offer is read first, and its own id then drives both lookups. The response holds
		// "offer", "orders" and "invoices" but, unlike the other actions, no "success" flag.
		Integer oid = req.getParamInt("offerId");
		Offer o = offerService.readOffer(oid);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("offer", o);
		// invoices and orders linked to this offer
		List<Order> orders = orderService.listByOffer(o.getOfferId());
		result.put("orders", orders);
		List<Invoice> invoices = invoiceService.listByOffer(o.getOfferId());
		result.put("invoices", invoices);
		
		req.renderJson(result);
		
	}
	
	
	public void configAction(WebRequest req) 
	throws StreamWriteException, 
			DatabindException, 
			IOException, 
			SQLException, 
			JTBException 
	{

		// Gives the offer form its VAT rates and the sales settings; saveAction reads the price
		// entry mode from these same settings.
		List<Vat> vats = articleService.readVats();
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("salesSettings", salesSettings);
		result.put("vats", vats);
		result.put("success", true);
		req.renderJson(result);
		
	}
	
	public void saveAction(WebRequest req)
	throws SQLException, 
			JTBException, 
			IOException 
	{

		Offer o;

		// With an offerId the stored offer is loaded and edited; without one a new Offer is built.
		// Either way the id returned by saveOffer is sent back.
		Integer offerId = req.getParamInt("offerId");
		if (offerId != null) {
			o = offerService.readOffer(offerId);
		} else {
			o = new Offer();
		}
		// Every header field is replaced from the request, so a parameter left out of the post is
		// set to whatever the getter returns for it, not kept from the stored offer.
		o.setOfferDate(req.getParamDate("offerDate"));
		o.setCustomerId(req.getParamInt("customerId"));
		o.setOfferStatus(req.getParameter("offerStatus"));
		o.setSubject(req.getParameter("subject"));
		o.setComment(req.getParameter("comment"));
		o.setInternalNote(req.getParameter("internalNote"));
		
		
		List<KeyValueList> lines = req.getKvl().getList("lines");
		
		// Existing lines are dropped and rebuilt from the posted list, so the post must carry
		// every line that should remain. Sort follows list order from 0, so three posted lines get
		// 0, 1 and 2.
		o.getLines().clear();
		int cnt = 0;
		// Each posted entry becomes one OfferLine. A lineType other than text, price or article is
		// still added, with only its type and sort set.
		for (KeyValueList l : lines) {
			String lineType = l.getValue("lineType");
			OfferLine ol = new OfferLine();
			
			ol.setLineType(lineType);
			
			ol.setSort(cnt++);
			
			// Text lines keep two description fields and no amount, VAT or price.
			if ("text".equals(lineType)) {
				ol.setShortDescription(l.getValue("shortDescription"));
				ol.setShortDescription2(l.getValue("shortDescription2"));
			}
			
			if ("price".equals(lineType)) {
				ol.setShortDescription(l.getValue("shortDescription"));
				ol.setAmount(l.getValueDouble("amount"));
				ol.setVatPercentage(l.getValueDouble("vatPercentage"));
				Vat v = new Vat();
				v.setPercentage(ol.getVatPercentage());
				// The single posted "price" is read as excluding or including VAT according to the
				// sales settings. The other figure is derived through Vat with the line's
				// percentage, so each price line stores both prices.
				if (salesSettings.inputPriceExclVat()) {
					ol.setPriceExclVat(l.getValueDouble("price"));
					ol.setPriceInclVat(v.addVat(ol.getPriceExclVat()));
				} else {
					ol.setPriceInclVat(l.getValueDouble("price"));
					ol.setPriceExclVat(v.subtractVat(ol.getPriceInclVat()));
				}
			}
			
			// Article lines use the same price logic as price lines and also keep the article id,
			// with the posted pricetypeId stored as the slotplan price type.
			if ("article".equals(lineType)) {
				ol.setArticleId(l.getValueInt("articleId"));
				ol.setSlotplanPricetypeId(l.getValueInt("pricetypeId"));
				ol.setShortDescription(l.getValue("shortDescription"));
				ol.setAmount(l.getValueDouble("amount"));
				ol.setVatPercentage(l.getValueDouble("vatPercentage"));
				Vat v = new Vat();
				v.setPercentage(ol.getVatPercentage());
				if (salesSettings.inputPriceExclVat()) {
					ol.setPriceExclVat(l.getValueDouble("price"));
					ol.setPriceInclVat(v.addVat(ol.getPriceExclVat()));
				} else {
					ol.setPriceInclVat(l.getValueDouble("price"));
					Double piv = ol.getPriceInclVat();
					Double pev = v.subtractVat(piv);
					ol.setPriceExclVat(pev);
				}
			}
			
			o.getLines().add(ol);
		}
		
		
		
		Map<String,Object> result = new HashMap<String,Object>();
		// Validation runs on the fully assembled offer, lines included. On failure nothing is
		// saved, and the validator's errors go out under "errors" with "error" set.
		OfferValidator validator = new OfferValidator();
		if (validator.validate(o)) {
			offerId = offerService.saveOffer(o);
			result.put("offerId", offerId);
			result.put("success", true);
		} else {
			result.put("error", true);
			result.put("errors", validator.getErrors());
		}
		
		req.renderJson(result);
		
	}
	
	public void deleteAction(WebRequest req) 
	throws SQLException, 
			JTBException, 
			IOException 
	{
					
		// Success is reported whenever deleteOffer returns without throwing; a failure surfaces
		// only as its exception.
		Integer id = req.getParamInt("offerId");
		offerService.deleteOffer(id);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		req.renderJson(result);
		
	}
	
	
	public void printAction(WebRequest req)
	throws StreamWriteException, 
			DatabindException, 
			IOException, 
			SQLException, 
			JTBException 
	{
	
		// Printing and opening read the offer id from "id", not from "offerId" as the other
		// actions do.
		Integer offerId = req.getParamInt("id");
		
		Offer o = offerService.readOffer(offerId);
		
		
		OfferPdf pdf = new OfferPdf(o);

		
		// The PDF goes straight into the servlet response and is shown inline under a name such as
		// offer-42.pdf for id 42. No JSON is rendered, and the stream is closed once the PDF is
		// saved.
		HttpServletResponse resp = req.getResponse();
		resp.setContentType("application/pdf");
		resp.setHeader("Content-Disposition", "inline; filename=\"offer-"+offerId+".pdf\"");
		OutputStream os = resp.getOutputStream();
		
		pdf.save(os);
		os.close();
	
	}
	
	public void openOfferAction(WebRequest req) 
	throws 	StreamWriteException, 
			DatabindException,
			IOException, 
			SQLException, 
			JTBException 
	{
		
		// check module mode
		if (!appConfig.isDesktopMode()) {
			// Outside desktop mode the action stops here, before reading the offer or writing any
			// file.
			throw new InvalidStateException("Not in desktop mode");
		}
		
		Integer offerId = req.getParamInt("id");
		
		Offer o = offerService.readOffer(offerId);
		OfferPdf pdf = new OfferPdf(o);
		// The file goes into an offers folder under the data dir. mkdir creates only that last
		// folder, so the data dir itself must already exist.
		String d = ErpObjectContainer.getInstance().getDataDir()+"/offers";
		File offerDir = new File(d);
		if (! offerDir.exists()) {
			offerDir.mkdir();
		}
		// The file is named offerte-<id>.pdf, for example offerte-42.pdf, which differs from the
		// offer-42.pdf name used by printAction. Its path is then handed to ProcUtil to open in a
		// browser.
		String p = offerDir.getAbsolutePath()+"/offerte-"+o.getOfferId()+".pdf";
		pdf.save(p);
		ProcUtil.openUrlInBrowser(p);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		req.renderJson(result);
		
	}
	
	
	public void createOrderAction(WebRequest req) 
	throws SQLException, 
			JTBException, 
			StreamWriteException, 
			DatabindException, 
			IOException 
	{
		
	
		// The loaded offer is handed whole to OrderService.createOrder, and only the new order's
		// id is returned.
		Integer offerId = req.getParamInt("offerId");
		Offer of = getOfferService().readOffer(offerId);
		Order o = orderService.createOrder(of);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("orderId", o.getOrderId());
		req.renderJson(result);
	
	}
	
	
	public void createInvoiceAction(WebRequest req) 
	throws SQLException, 
			JTBException, 
			StreamWriteException, 
			DatabindException, 
			IOException 
	{
	
		// Same flow as createOrderAction, but InvoiceService builds an invoice from the offer and
		// its invoiceId is returned.
		Integer offerId = req.getParamInt("offerId");
		Offer of = getOfferService().readOffer(offerId);
		
		Invoice i = invoiceService.createInvoice(of);

		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("invoiceId", i.getInvoiceId());
		req.renderJson(result);
		
	}

}
