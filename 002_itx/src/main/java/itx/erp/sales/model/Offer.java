/*
 * Models a sales offer as one BaseStringMap holding its scalar fields under snake_case keys, plus
 * a list of OfferLine objects and an optional Customer kept outside the map. Each getter and
 * setter reads or writes one key, so replacing the map through setBaseStringMap swaps every field
 * at once. The lines and the customer are not stored in the map. getVatTotals walks the lines and
 * adds up VAT per percentage, using each line's own per-item VAT and amount.
 */
package itx.erp.sales.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import itx.erp.customer.model.Customer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Jackson skips the customer property when it writes or reads JSON, so the attached Customer
 * object is not nested into the offer's JSON.
 */
@JsonIgnoreProperties({"customer"})
public class Offer implements BaseStringMapObject {

	protected BaseStringMap bsm;
	
	protected List<OfferLine> lines;

	// Kept apart from bsm and set only through setCustomer, so a map loaded on its own leaves this
	// null.
	protected Customer customer = null;
	
	public Offer() {
		bsm = new BaseStringMap();
		lines = new ArrayList<OfferLine>();
	}
	
	public List<OfferLine> getLines() {
		return lines;
	}

	public void setLines(List<OfferLine> lines) {
		this.lines = lines;
	}

	public Integer getOfferId() {
		return bsm.getPropertyInt("offer_id");
	}
	public void setOfferId(Integer i) {
		bsm.setProperty("offer_id", i);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}
	public void setCustomerId(Integer i) {
		bsm.setProperty("customer_id", i);
	}

	// Copies the customer's id into the map so customer_id stays in step; passing null clears the
	// object but leaves any earlier customer_id in place.
	public void setCustomer(Customer c) {
		this.customer = c;
		if (c != null) setCustomerId(c.getCustomerId());
	}
	
	public Customer getCustomer() {
		return customer;
	}
	
	// Prefers the attached Customer, then a customer_name value already in the map, and returns
	// null if neither is there; this class has no setter for customer_name.
	public String getCustomerName() {
		if (customer != null) {
			return customer.getCustomerName();
		}
		if (bsm.hasProperty("customer_name")) {
			return bsm.getProperty("customer_name");
		}
		return null;
	}
	
	public Date getOfferDate() {
		return bsm.getPropertyDate("offer_date");
	}
	public void setOfferDate(Date d) {
		bsm.setProperty("offer_date", d);
	}

	public String getOfferStatus() {
		return bsm.getProperty("offer_status");
	}
	public void setOfferStatus(String s) {
		bsm.setProperty("offer_status", s);
	}

	public Integer getOfferNumber() {
		return bsm.getPropertyInt("offer_number");
	}
	public void setOfferNumber(Integer i) {
		bsm.setProperty("offer_number", i);
	}

	public String getSubject() {
		return bsm.getProperty("subject");
	}
	public void setSubject(String s) {
		bsm.setProperty("subject", s);
	}

	public String getComment() {
		return bsm.getProperty("comment");
	}
	public void setComment(String s) {
		bsm.setProperty("comment", s);
	}
	
	public String getInternalNote() {
		return bsm.getProperty("internal_note");
	}
	public void setInternalNote(String s) {
		bsm.setProperty("internal_note", s);
	}
	
	public Double getTotalCalculatedPrice() {
		return bsm.getPropertyDouble("total_calculated_price");
	}
	public void setTotalCalculatedPrice(Double p) {
		bsm.setProperty("total_calculated_price", p);
	}
	
	public Double getTotalCalculatedPriceInclVat() {
		return bsm.getPropertyDouble("total_calculated_price_incl_vat");
	}
	public void setTotalCalculatedPriceInclVat(Double p) {
		bsm.setProperty("total_calculated_price_incl_vat", p);
	}
	
	public Double getDeposit() {
		return bsm.getPropertyDouble("deposit");
	}
	public void setDeposit(Double p) {
		bsm.setProperty("deposit", p);
	}
	
	public Double getPaymentUpfront() {
		return bsm.getPropertyDouble("payment_upfront");
	}
	public void setPaymentUpfront(Double p) {
		bsm.setProperty("payment_upfront", p);
	}
	
	public Date getEdited() {
		return bsm.getPropertyDate("edited");	
	}
	public void setEdited(Date d) {
		bsm.setProperty("edited", d);
	}

	public Date getCreated() {
		return bsm.getPropertyDate("created");	
	}
	public void setCreated(Date d) {
		bsm.setProperty("created", d);
	}
	
	/**
	 * Get all the VAT percentages and the VAT total for each
	 * @return VAT percentage mapped to its total, sorted by percentage
	 */
	public Map<Double, Double> getVatTotals() {
		// Keys are the percentage times 100, cast to int, which truncates toward zero; for
		// example, a line with vat_percentage 21.0 gets key 2100.
		Map<Integer, Double> ts = new HashMap<Integer, Double>();
		for (int x = 0;x < getLines().size();x++) {
			OfferLine ol = getLines().get(x);
			// Lines typed "text" add nothing, while a line with a null type is counted.
			if (!"text".equals(ol.getLineType())) {
				// Lines with no percentage are grouped under key 0.
				Integer vatP = 0;
				if (ol.getVatPercentage() != null) {
					vatP = (int) (ol.getVatPercentage() * 100);
				}
				// The key is added even when the prices below are missing, so such a percentage
				// still shows up with a total of 0.0.
				if (!ts.containsKey(vatP)) {
					ts.put(vatP, 0d);
				}
				// A line with incl 12.10, excl 10.00 and amount 3 adds 2.10 × 3 = 6.30, subject to
				// double rounding.
				if (ol.getVatAmountSingleItem() != null && ol.getAmount() != null) {
					Double t = ts.get(vatP);
					t += ol.getVatAmountSingleItem() * ol.getAmount();
					ts.put(vatP, t);
				}
			}
		}
		
		// Order it, as it should not be hash based
		List<Integer> keys = new ArrayList<Integer>(ts.keySet());
		// Sorts the integer keys ascending, so the result runs from the lowest percentage to the
		// highest.
		keys.sort(new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				return o1 - o2;
			}
		});
		
		// LinkedHashMap keeps the sorted order; k / 100d turns key 2100 back into 21.0. With no
		// lines the map is empty.
		Map<Double, Double> result = new LinkedHashMap<Double, Double>();
		for (Integer k : keys) {
			Double vp = k / 100d;
			result.put(vp, ts.get(k));
		}
		return result;
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}
	
	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
}
