/*
 * Manages offers in sales__offer and their lines in sales__offer_line: status list, paged search,
 * reading with lines and customer, saving with computed totals and numbering, and deleting.
 * saveOffer reads the stored offer first, then writes the header to get its id. It then writes the
 * lines, reusing old line ids by position, and deletes the old lines left over. OrderService and
 * InvoiceService build orders and invoices from the offers read here.
 */
package itx.erp.sales.service;

import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class OfferService extends ServiceBase {

	/**
	 * Needed by readOffer whenever an offer has a customer id.
	 */
	protected CustomerService customerService;
	
	public CustomerService getCustomerService() {
		return customerService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	
	/**
	 * Returns a new list on each call, so callers may change it freely.
	 */
	public List<String> listOfferStatus(){
		List<String> l = new ArrayList<String>();
		l.add("open");
		l.add("sent");
		l.add("accepted");
		l.add("rejected");
		l.add("partial");
		l.add("cancelled");
		return l;
	}
	
	/**
	 * opts must not be null, and start and pageSize, when given, must be Integer values. Unlike
	 * orders and invoices, results are sorted by offer number, highest first.
	 */
	public QueryResult<Offer> searchOffers( Map<String, Object> opts ) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("sales__offer");
		b.addSelectField("sales__offer", "offer_id");
		b.addSelectField("sales__offer", "customer_id");
		b.addSelectField("sales__offer", "offer_date");
		b.addSelectField("sales__offer", "offer_status");
		b.addSelectField("sales__offer", "offer_number");
		b.addSelectField("sales__offer", "subject");
		b.addSelectField("sales__offer", "total_calculated_price");
		b.addSelectField("sales__offer", "total_calculated_price_incl_vat");
		b.addSelectField("sales__offer", "deposit");
		b.addSelectField("sales__offer", "payment_upfront");
		b.addSelectField("sales__offer", "edited");
		b.addSelectField("sales__offer", "created");
		b.addSelectField("customer__customer", "customer_name");
		
		b.addLeftJoin("customer__customer", "customer__customer.customer_id = sales__offer.customer_id");

		// q matches customer name and subject anywhere, but the offer number only at its end.
		if ( MapUtil.hasProperty(opts, "q") ) {
			String q = opts.get("q").toString().trim();
			b.addWhere(
					" customer__customer.customer_name like ? or "
							+ "sales__offer.offer_number like ? or "
							+ "sales__offer.subject like ?", 
							"%" + q + "%", "%" + q, "%" + q + "%");
		}

		b.setRawOrderBy("offer_number desc");

		ResultSet rs = b.queryResultSet();

		QueryResult<Offer> qr = new QueryResult<Offer>();
		
		if ( opts.containsKey("start") ) qr.setStart((Integer)opts.get("start"));
		if ( opts.containsKey("pageSize") ) qr.setPageSize((Integer)opts.get("pageSize"));

		qr.fill(Offer.class, rs);

		rs.close();

		return qr;
	}
	
	/**
	 * Throws instead of returning null for a missing offer. Lines are sorted by their sort column,
	 * which fixes the positions saveOffer pairs up.
	 */
	public Offer readOffer( Integer offerId ) throws SQLException, JTBException {
		Offer o = queryToObject(Offer.class, "select * from sales__offer where offer_id = ?", offerId);
		if ( o == null ) 
			throw new ObjectNotFoundException("Offer not found");
		
		List<OfferLine> l = queryToList(OfferLine.class, "select * from sales__offer_line where offer_id = ? order by sort", offerId);
		o.setLines(l);
		
		if ( o.getCustomerId() != null ) {
			Customer cust = customerService.readCustomer(o.getCustomerId());
			o.setCustomer(cust);
		}
		
		return o;
	}
	
	public Integer saveOffer( Offer offer ) throws IOException, SQLException, JTBException {
		
		// Reading first both rejects unknown ids and keeps the old line ids before they are
		// overwritten.
		Offer oldOffer = null;
		if ( offer.getOfferId() != null ) {
			oldOffer = readOffer(offer.getOfferId());
		}
		
		// Same numbering rule as invoices: the stored maximum plus one, or 1000 when nothing or
		// only zero is stored.
		if (offer.getOfferNumber() == null) {
			Integer newOfferNo = connection.queryValue("select max(offer_number) from sales__offer", Integer.class);
			if ( newOfferNo == null || newOfferNo == 0 ) {
				newOfferNo = 1000;
			} else {
				newOfferNo = newOfferNo + 1;
			}
			offer.setOfferNumber(newOfferNo);
		}
		
		// price sums
		long totalExclVat = 0; // in cents
		long totalInclVat = 0;
		// Totals are summed in whole cents, rounded per line, and text lines or lines missing
		// amount or price count zero; amount 2 at 0.125 adds 25 cents.
		for ( OfferLine ol : offer.getLines() ) {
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
		
		offer.setTotalCalculatedPrice(totalExclVat / 100.0);
		offer.setTotalCalculatedPriceInclVat(totalInclVat / 100.0);
		BaseStringMap bsm = offer.getBaseStringMap();
		Integer offerId = connection.save("sales__offer", "offer_id", bsm);
		offer.setOfferId(offerId);
	
		List<OfferLine> lines = offer.getLines();
		int x=0;
		// New line x reuses the id of old line x, and extra new lines get no id; the next loop
		// deletes the extra old lines.
		for( ; x < lines.size(); x++ ) {
			Integer oldLineId = null;
			if ( oldOffer != null && x < oldOffer.getLines().size() ) {
				oldLineId = oldOffer.getLines().get(x).getOfferLineId();
			}
			OfferLine newLine = lines.get(x);
			newLine.setOfferLineId(oldLineId);
			newLine.setOfferId(offerId);
			connection.save("sales__offer_line", "offer_line_id", newLine.getBaseStringMap());
		}
		if ( oldOffer != null ) {
			for ( ; x < oldOffer.getLines().size(); x++ ) {
				Integer olid = oldOffer.getLines().get(x).getOfferLineId();
				connection.query("delete from sales__offer_line where offer_line_id = ?", olid);
			}
		}
		
		return offerId;
	}	
	
	public void deleteOffer(Integer offerId) throws IOException, SQLException, JTBException {
		// Existence check only; the lines are removed before the offer row.
		readOffer(offerId);
		
		connection.query("delete from sales__offer_line where offer_id = ?", offerId);
		connection.query("delete from sales__offer where offer_id = ?", offerId);
	}
	
}
