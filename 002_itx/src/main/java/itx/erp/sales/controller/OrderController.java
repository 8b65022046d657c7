/*
 * Serves the order screens as JSON actions: paged search, a detail view with related invoices,
 * form configuration, save, delete, PDF output and invoice creation. Each action takes its
 * parameters from the WebRequest, calls the injected services and answers through renderJson,
 * except printAction, which writes the PDF into the response. The services, settings and config
 * arrive through setters and are assumed present by every action. Saving replaces the order's
 * lines with the posted "lines" list, and OrderService stores the order only when OrderValidator
 * accepts it.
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
import itx.erp.sales.model.Order;
import itx.erp.sales.model.OrderLine;
import itx.erp.sales.model.Vat;
import itx.erp.sales.pdf.OrderPdf;
import itx.erp.sales.service.ArticleService;
import itx.erp.sales.service.InvoiceService;
import itx.erp.sales.service.OrderService;
import itx.erp.sales.validator.OrderValidator;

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

public class OrderController
extends BaseController
{
	
	/**
	 * Holds the search page size and the desktop-mode flag that openOrderAction requires.
	 */
	protected ErpConfig appConfig;
	protected OrderService orderService;
	/**
	 * Answers both invoice lookups in viewAction and builds invoices in createInvoiceAction.
	 */
	protected InvoiceService invoiceService;
	protected ArticleService articleService;
	/**
	 * Sent to clients by the search and config actions, and read by saveAction to decide how a
	 * posted price is meant.
	 */
	protected SalesSettings salesSettings;
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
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
		// Routing to the ...Action methods is left entirely to the inherited executeAction.
		executeAction(webRequest);
	}
	
	
	public void searchAction(WebRequest req)
	throws SQLException,
			StreamWriteException, 
			DatabindException, 
			IOException 
	{

		// A missing pageNo means page 0. The offset is pageNo times the limit, so pageNo 3 with a
		// limit of 20 asks for rows from 60.
		Integer pageNo = req.getParamInt("pageNo", 0);
		
		Map<String,Object> opts = new HashMap<String,Object>();
		opts.put("start", pageNo * appConfig.getLimit());
		opts.put("pageSize", appConfig.getLimit());
		// The search text is forwarded unchanged and may be null; the matching happens in
		// searchOrders.
		opts.put("q", req.getParameter("q"));
				
		QueryResult<Order> qrs = orderService.searchOrders(opts);
		
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		// start, pageSize and rowCount come from the QueryResult, so the client sees the values
		// the service actually used.
		result.put("salesSettings", salesSettings);
		result.put("orders", qrs.getObjects());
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

		// Both invoice lists use the id of the loaded order. The response has no "success" key,
		// only "order", "invoices" and "invoicesByOffers".
		Integer oid = req.getParamInt("orderId");
		Order o = orderService.readOrder(oid);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("order", o);
		// invoices linked to this order
		List<Invoice> invoices = invoiceService.listByOrder(o.getOrderId());
		result.put("invoices", invoices);
		// invoices created on offer basis
		List<Invoice> invoicesByOffers = invoiceService.invoicesFromOffersOfOrder(o.getOrderId());
		result.put("invoicesByOffers", invoicesByOffers);
		
		req.renderJson(result);
		
	}
	
	
	public void configAction(WebRequest req) 
	throws StreamWriteException, 
			DatabindException, 
			IOException, 
			SQLException, 
			JTBException 
	{

		// Provides the order form with VAT rates and the same settings that decide price entry in
		// saveAction.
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

		Order o;

		// An existing order is loaded when orderId is present, otherwise a new Order is created;
		// saveOrder's returned id is sent back in both cases.
		Integer orderId = req.getParamInt("orderId");
		if (orderId != null) {
			o = orderService.readOrder(orderId);
		} else {
			o = new Order();
		}
		// Header fields are all overwritten from the request, so anything not posted is set to
		// what the getter returns for it, not kept from the stored order.
		o.setOrderDate(req.getParamDate("orderDate"));
		o.setCustomerId(req.getParamInt("customerId"));
		o.setOrderStatus(req.getParameter("orderStatus"));
		o.setSubject(req.getParameter("subject"));
		o.setComment(req.getParameter("comment"));
		o.setInternalNote(req.getParameter("internalNote"));
		
		
		List<KeyValueList> lines = req.getKvl().getList("lines");
		
		// The stored lines are discarded and rebuilt in posted order with sort values 0, 1, 2 and
		// so on, so omitting a line from the post removes it.
		o.getLines().clear();
		int cnt = 0;
		// Every posted entry is added as an OrderLine, even one whose lineType matches none of the
		// branches; such a line has only type and sort.
		for (KeyValueList l : lines) {
			String lineType = l.getValue("lineType");
			OrderLine ol = new OrderLine();
			
			ol.setLineType(lineType);
			
			ol.setSort(cnt++);
			
			// Text lines carry two descriptions and no amount, VAT or price.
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
				// Only one price is posted. Depending on the settings it is taken as the price
				// excluding or including VAT, and the other is computed through Vat at the line's
				// percentage.
				if (salesSettings.inputPriceExclVat()) {
					ol.setPriceExclVat(l.getValueDouble("price"));
					ol.setPriceInclVat(v.addVat(ol.getPriceExclVat()));
				} else {
					ol.setPriceInclVat(l.getValueDouble("price"));
					ol.setPriceExclVat(v.subtractVat(ol.getPriceInclVat()));
				}
			}
			
			// Article lines add the article id and the posted pricetypeId, stored as the slotplan
			// price type, to the price-line fields.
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
		OrderValidator validator = new OrderValidator();
		// The validator sees the complete order including its new lines. If it rejects the order,
		// nothing is saved and its errors are returned with "error" set.
		if (validator.validate(o)) {
			orderId = orderService.saveOrder(o);
			result.put("orderId", orderId);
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
					
		// The reply is success whenever deleteOrder returns without throwing.
		Integer id = req.getParamInt("orderId");
		orderService.deleteOrder(id);
		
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
	
		// The PDF actions take the order id from "id", unlike save, view and delete.
		Integer orderId = req.getParamInt("id");
		
		Order o = orderService.readOrder(orderId);
		
		
		OrderPdf pdf = new OrderPdf(o);

		
		// The PDF is streamed inline as order-<id>.pdf, for example order-7.pdf, with no JSON
		// body, and the stream is closed after writing.
		HttpServletResponse resp = req.getResponse();
		resp.setContentType("application/pdf");
		resp.setHeader("Content-Disposition", "inline; filename=\"order-"+orderId+".pdf\"");
		OutputStream os = resp.getOutputStream();
		
		pdf.save(os);
		os.close();
	
	}
	

	public void openOrderAction(WebRequest req) 
	throws 	StreamWriteException, 
			DatabindException,
			IOException, 
			SQLException, 
			JTBException 
	{
		
		// check module mode
		if (!appConfig.isDesktopMode()) {
			// Without desktop mode the action ends here, before the order is read or a file is
			// written.
			throw new InvalidStateException("Not in desktop mode");
		}
		
		Integer orderId = req.getParamInt("id");
		
		Order o = orderService.readOrder(orderId);
		OrderPdf pdf = new OrderPdf(o);
		// mkdir makes only the orders folder itself, so the data dir must already exist.
		String d = ErpObjectContainer.getInstance().getDataDir()+"/orders";
		File orderDir = new File(d);
		if (! orderDir.exists()) {
			orderDir.mkdir();
		}
		// The file is saved as order-<id>.pdf inside that folder and then opened through ProcUtil
		// in the local browser.
		String p = orderDir.getAbsolutePath()+"/order-"+o.getOrderId()+".pdf";
		pdf.save(p);
		ProcUtil.openUrlInBrowser(p);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		req.renderJson(result);
		
	}

	public void createInvoiceAction(WebRequest req) 
	throws SQLException, 
			JTBException, 
			StreamWriteException, 
			DatabindException, 
			IOException 
	{
	
		// The stored order is passed to InvoiceService.createInvoice, and only the new invoice id
		// is returned.
		Integer orderId = req.getParamInt("orderId");
		Order ord = getOrderService().readOrder(orderId);
		
		Invoice i = invoiceService.createInvoice(ord);

		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("invoiceId", i.getInvoiceId());
		req.renderJson(result);
		
	}

}
