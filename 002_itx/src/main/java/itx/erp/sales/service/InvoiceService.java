/*
 * Manages invoices stored in sales__invoice, with their lines in sales__invoice_line: paged
 * search, reading with lines and customer, saving with computed totals and automatic numbering,
 * deleting, and creating invoices by copying an offer or an order. Saving first reads the stored
 * invoice so its line ids can be reused by position. It then writes the header, then the lines,
 * then deletes old lines left over. The create methods save through saveInvoice and then record
 * the source offer or order id as a meta entry, which listByOffer and listByOrder query back.
 */
package itx.erp.sales.service;

import itx.erp.base.service.MetaService;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.sales.model.Invoice;
import itx.erp.sales.model.InvoiceLine;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;
import itx.erp.sales.model.Order;
import itx.erp.sales.model.OrderLine;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class InvoiceService extends ServiceBase {

	/**
	 * Used by readInvoice to attach the customer record, but only when the invoice has a customer
	 * id; must be set through its setter before such reads.
	 */
	protected CustomerService customerService;
	
	/**
	 * Used only by the two create methods, to record which offer or order an invoice came from.
	 */
	protected MetaService metaService;
	
	
	public CustomerService getCustomerService() {
		return customerService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	
	

	public MetaService getMetaService() {
		return metaService;
	}

	public void setMetaService(MetaService metaService) {
		this.metaService = metaService;
	}

	/**
	 * Builds a fresh list on each call, so a caller may change it without affecting later calls.
	 */
	public List<String> listInvoiceStatus(){
		List<String> l = new ArrayList<String>();
		l.add("open");
		l.add("sent");
		l.add("paid");
		l.add("partially");
		return l;
	}
	
	/**
	 * Searches invoice headers joined to the customer name, newest id first. opts must not be
	 * null, and its start and pageSize values, when present, must be Integer objects or the casts
	 * below fail.
	 */
	public QueryResult<Invoice> searchInvoices( Map<String, Object> opts ) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("sales__invoice");
		b.addSelectField("sales__invoice", "invoice_id");
		b.addSelectField("sales__invoice", "customer_id");
		b.addSelectField("sales__invoice", "invoice_date");
		b.addSelectField("sales__invoice", "invoice_status");
		b.addSelectField("sales__invoice", "invoice_number");
		b.addSelectField("sales__invoice", "subject");
		b.addSelectField("sales__invoice", "total_calculated_price");
		b.addSelectField("sales__invoice", "total_calculated_price_incl_vat");
		b.addSelectField("sales__invoice", "edited");
		b.addSelectField("sales__invoice", "created");
		b.addSelectField("customer__customer", "customer_name");
		
		b.addLeftJoin("customer__customer", "customer__customer.customer_id = sales__invoice.customer_id");

		// The trimmed q matches customer name and subject anywhere, but the invoice number only at
		// its end, so q "42" matches 1042 but not 4210.
		if ( MapUtil.hasProperty(opts, "q") ) {
			String q = opts.get("q").toString().trim();
			b.addWhere(
					" customer__customer.customer_name like ? or "
							+ "sales__invoice.invoice_number like ? or "
							+ "sales__invoice.subject like ?", 
							"%" + q + "%", "%" + q, "%" + q + "%");
		}

		b.setRawOrderBy("invoice_id desc");

		ResultSet rs = b.queryResultSet();

		QueryResult<Invoice> qr = new QueryResult<Invoice>();
		
		if ( opts.containsKey("start") ) qr.setStart((Integer)opts.get("start"));
		if ( opts.containsKey("pageSize") ) qr.setPageSize((Integer)opts.get("pageSize"));

		// The rows are read into the result before the result set is closed below.
		qr.fill(Invoice.class, rs);

		rs.close();

		return qr;
	}
	
	/**
	 * Throws ObjectNotFoundException instead of returning null, and saveInvoice and deleteInvoice
	 * use this to reject unknown ids. Lines come back sorted by their sort column, the order in
	 * which saveInvoice pairs old and new lines.
	 */
	public Invoice readInvoice( Integer invoiceId ) throws SQLException, JTBException {
		Invoice o = queryToObject(Invoice.class, "select * from sales__invoice where invoice_id = ?", invoiceId);
		if ( o == null ) 
			throw new ObjectNotFoundException("Invoice not found");
		List<InvoiceLine> l = queryToList(InvoiceLine.class, "select * from sales__invoice_line where invoice_id = ? order by sort", invoiceId);
		o.setLines(l);
		if ( o.getCustomerId() != null ) {
			Customer cust = customerService.readCustomer(o.getCustomerId());
			o.setCustomer(cust);
		}
		return o;
	}
	
	public Integer saveInvoice( Invoice inv ) throws IOException, SQLException, JTBException {
		
		// The stored copy is read before anything is written, so it still holds the old line ids;
		// an id with no stored invoice aborts the save here.
		Invoice oldInvoice = null;
		if ( inv.getInvoiceId() != null ) {
			oldInvoice = readInvoice(inv.getInvoiceId());
		}
		
		// A missing number becomes the highest stored number plus one, or 1000 when none is stored
		// or the maximum is zero; a stored maximum of 1042 gives 1043. An existing number is kept.
		if (inv.getInvoiceNumber() == null) {
			Integer newInvoiceNo = connection.queryValue("select max(invoice_number) from sales__invoice", Integer.class);
			if ( newInvoiceNo == null || newInvoiceNo == 0 ) {
				newInvoiceNo = 1000;
			} else {
				newInvoiceNo = newInvoiceNo + 1;
			}
			inv.setInvoiceNumber(newInvoiceNo);
		}
		
		// price sums
		long totalExclVat = 0; // in cents
		long totalInclVat = 0;
		// Each priced line adds amount times unit price, rounded to whole cents per line, and text
		// lines and lines missing amount or price add nothing. For example, amount 3 at 19.99 adds
		// 5997 cents, which becomes 59.97 after the division by 100.0 below.
		for ( InvoiceLine ol : inv.getLines() ) {
			if ( "text".equals(ol.getLineType()) ) continue;
			
			Double et = 0.0;
			if ( ol.getAmount() != null && ol.getPriceExclVat() != null ) {
				et = ol.getAmount() * ol.getPriceExclVat() * 100;
			}
			totalExclVat += Math.round(et);
			
			Double it = 0.0;
			if ( ol.getAmount() != null && ol.getPriceInclVat() != null ) {
				it = ol.getAmount() * ol.getPriceInclVat() * 100;
			}
			totalInclVat += Math.round(it);
			
		}
		
		inv.setTotalCalculatedPrice(totalExclVat / 100.0);
		inv.setTotalCalculatedPriceInclVat(totalInclVat / 100.0);
		BaseStringMap bsm = inv.getBaseStringMap();
		// The id returned by save is copied onto the invoice so the lines below and the caller get
		// it, also for a new invoice.
		Integer invoiceId = connection.save("sales__invoice", "invoice_id", bsm);
		inv.setInvoiceId(invoiceId);
	
		List<InvoiceLine> lines = inv.getLines();
		int x=0;
		// New lines are paired with old lines by position, not by their own ids: new line x takes
		// the id of old line x, and positions beyond the old list carry no id. With old ids 10,
		// 11, 12 and two new lines, the new lines take 10 and 11.
		for( ; x < lines.size(); x++ ) {
			Integer oldLineId = null;
			if ( oldInvoice != null && x < oldInvoice.getLines().size() ) {
				oldLineId = oldInvoice.getLines().get(x).getInvoiceLineId();
			}
			InvoiceLine newLine = lines.get(x);
			newLine.setInvoiceLineId(oldLineId);
			newLine.setInvoiceId(invoiceId);
			connection.save("sales__invoice_line", "invoice_line_id", newLine.getBaseStringMap());
		}
		if ( oldInvoice != null ) {
			// x continues from the end of the new list, so only old lines past that position are
			// deleted, id 12 in the example above.
			for ( ; x < oldInvoice.getLines().size(); x++ ) {
				Integer olid = oldInvoice.getLines().get(x).getInvoiceLineId();
				connection.query("delete from sales__invoice_line where invoice_line_id = ?", olid);
			}
		}
		
		return invoiceId;
	}	
	
	public void deleteInvoice(Integer invoiceId) throws IOException, SQLException, JTBException {
		// Called only for its check, so an unknown id throws before any row is deleted; lines are
		// deleted before the header they refer to.
		readInvoice(invoiceId);
		
		connection.query("delete from sales__invoice_line where invoice_id = ?", invoiceId);
		connection.query("delete from sales__invoice where invoice_id = ?", invoiceId);
	}
	
	/**
	 * Copies the offer's header and lines into a new open invoice dated now and saves it. The meta
	 * entry is written only after saveInvoice has set the invoice id, keyed by the invoice class
	 * name so that listByOffer finds it.
	 */
	public Invoice createInvoice(Offer of) throws IOException, SQLException, JTBException {
		Invoice inv = new Invoice();
		inv.setSubject(of.getSubject());
		inv.setInvoiceDate(new Date());
		inv.setCustomerId(of.getCustomerId());
		inv.setInternalNote(of.getInternalNote());
		inv.setInvoiceStatus("open");
		List<InvoiceLine> invlines = new ArrayList<InvoiceLine>();
		for ( OfferLine ol : of.getLines() ) {
			InvoiceLine il = new InvoiceLine();
			il.setLineType(ol.getLineType());
			il.setArticleId(ol.getArticleId());
			il.setAmount(ol.getAmount());
			il.setPriceExclVat(ol.getPriceExclVat());
			il.setPriceInclVat(ol.getPriceInclVat());
			il.setShortDescription(ol.getShortDescription());
			il.setShortDescription2(ol.getShortDescription2());
			il.setVatPercentage(ol.getVatPercentage());
			invlines.add(il);
		}
		inv.setLines(invlines);
		saveInvoice(inv);
		metaService.addMeta(Invoice.class.getName(), inv.getInvoiceId(), "offerId", of.getOfferId().toString());
		return inv;
	}
	
	/**
	 * Works like the offer variant but sets no status and records the order id under the name
	 * orderId, which listByOrder searches.
	 */
	public Invoice createInvoice(Order ord) throws IOException, SQLException, JTBException {
		Invoice inv = new Invoice();
		inv.setSubject(ord.getSubject());
		inv.setInvoiceDate(new Date());
		inv.setCustomerId(ord.getCustomerId());
		inv.setInternalNote(ord.getInternalNote());
		List<InvoiceLine> invlines = new ArrayList<InvoiceLine>();
		for ( OrderLine ol : ord.getLines() ) {
			InvoiceLine il = new InvoiceLine();
			il.setLineType(ol.getLineType());
			il.setArticleId(ol.getArticleId());
			il.setAmount(ol.getAmount());
			il.setPriceExclVat(ol.getPriceExclVat());
			il.setPriceInclVat(ol.getPriceInclVat());
			il.setShortDescription(ol.getShortDescription());
			il.setShortDescription2(ol.getShortDescription2());
			il.setVatPercentage(ol.getVatPercentage());
			invlines.add(il);
		}
		inv.setLines(invlines);
		saveInvoice(inv);
		metaService.addMeta(Invoice.class.getName(), inv.getInvoiceId(), "orderId", ord.getOrderId().toString());
		return inv;
	}
	
	/**
	 * Finds invoices through the offerId meta entries that createInvoice(Offer) writes for the
	 * invoice class.
	 */
	public List<Invoice> listByOffer( Integer offerId ) throws SQLException, JTBException {
		String sql = "select * from sales__invoice where invoice_id in (select object_id "
				+ " from base__object_meta "
				+ " where object_key = ? "
				+ " and object_name = 'offerId' and object_value = ? )";
		
		return queryToList(Invoice.class, sql, Invoice.class.getName(), offerId);
	}
	
	/**
	 * Counterpart of listByOffer for the orderId entries written by createInvoice(Order).
	 */
	public List<Invoice> listByOrder( Integer orderId ) throws SQLException, JTBException {
		String sql = "select * from sales__invoice where invoice_id in (select object_id "
				+ " from base__object_meta "
				+ " where object_key = ? "
				+ " and object_name = 'orderId' and object_value = ? )";
		
		return queryToList(Invoice.class, sql, Invoice.class.getName(), orderId);
	}
	
	/**
	 * Returns all Invoices for Offers of this Order
	 */
	public List<Invoice> invoicesFromOffersOfOrder(Integer orderId) throws SQLException, JTBException {
		// The meta rows read here are the ones OrderService.createOrder writes under the order
		// class name, so each row names an offer the order was created from.
		String sql = "select object_value offerId from base__object_meta "
				+ "where object_key='itx.erp.sales.model.Order' "
				+ "\tand object_name='offerId'  and object_id = ?";

		List<BaseStringMap> offers = connection.queryBsmList(sql, orderId);
		
	    List<Invoice> list = new ArrayList<Invoice>();
	    
	    // Invoices are appended offer by offer with no removal of duplicates; an order with no
	    // linked offer gives an empty list.
	    for ( BaseStringMap rec : offers ) {
	    	Integer offerId = rec.getPropertyInt("offerId");
	    	List<Invoice> invoices = listByOffer(offerId);
	    	list.addAll(invoices);
	    }
	    
	    return list;
	}
	
}
