/*
 * Models a sales order the same way as an offer: scalar fields in one BaseStringMap, a list of
 * OrderLine objects, and an optional Customer outside the map. The constructor sets credit_order
 * and tax_shift to false, so a new order carries explicit values for both flags. Replacing the map
 * later through setBaseStringMap drops those defaults along with every other field. getVatTotals
 * adds up VAT from the lines, grouped by percentage and ordered from the lowest percentage.
 */
package itx.erp.sales.model;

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

public class Order implements BaseStringMapObject {

	protected BaseStringMap bsm;
	
	protected List<OrderLine> lines;

	protected Customer customer = null;
	
	public Order() {
		bsm = new BaseStringMap();
		lines = new ArrayList<OrderLine>();
		
		// Writes explicit false values into the new map; a map later set with setBaseStringMap
		// carries whatever flags it holds instead.
		setCreditOrder(false);
		setTaxShift(false);
	}
	
	public List<OrderLine> getLines() {
		return lines;
	}

	public void setLines(List<OrderLine> lines) {
		this.lines = lines;
	}

	/**
	 * Also writes the customer's id into bsm; a null argument leaves the stored customer_id
	 * untouched.
	 */
	public void setCustomer(Customer c) {
		this.customer = c;
		if (c != null) setCustomerId(c.getCustomerId());
	}
	
	public Customer getCustomer() {
		return customer;
	}
	
	/**
	 * Uses the attached Customer first, then a customer_name entry already in the map, else null.
	 */
	public String getCustomerName() {
		if (customer != null) {
			return customer.getCustomerName();
		}
		if (bsm.hasProperty("customer_name")) {
			return bsm.getProperty("customer_name");
		}
		return null;
	}
	
	public Integer getOrderId() {
		return bsm.getPropertyInt("order_id");
	}
	public void setOrderId(Integer i) {
		bsm.setProperty("order_id", i);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}
	public void setCustomerId(Integer i) {
		bsm.setProperty("customer_id", i);
	}

	public Date getOrderDate() {
		return bsm.getPropertyDate("order_date");
	}
	public void setOrderDate(Date d) {
		bsm.setProperty("order_date", d);
	}

	public String getOrderStatus() {
		return bsm.getProperty("order_status");
	}
	public void setOrderStatus(String s) {
		bsm.setProperty("order_status", s);
	}

	public Integer getRefOrderId() {
		return bsm.getPropertyInt("ref_order_id");
	}
	public void setRefOrderId(Integer i) {
		bsm.setProperty("ref_order_id", i);
	}

	public Boolean getCreditOrder() {
		return bsm.getPropertyBool("credit_order");
	}
	public void setCreditOrder(Boolean b) {
		bsm.setProperty("credit_order", b);
	}

	public Boolean getTaxShift() {
		return bsm.getPropertyBool("tax_shift");
	}
	public void setTaxShift(Boolean b) {
		bsm.setProperty("tax_shift", b);
	}

	public Integer getOrderNumber() {
		return bsm.getPropertyInt("order_number");
	}
	public void setOrderNumber(Integer i) {
		bsm.setProperty("order_number", i);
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
		// Percentage times 100, truncated to int, is the grouping key; for example, 21.0 becomes
		// 2100 and is turned back into 21.0 at the end.
		Map<Integer, Double> ts = new HashMap<Integer, Double>();
		for (int x = 0;x < getLines().size();x++) {
			OrderLine ol = getLines().get(x);
			// Lines typed "text" are skipped; a null type still counts.
			if (!"text".equals(ol.getLineType())) {
				// A missing percentage groups the line under 0.
				Integer vatP = 0;
				if (ol.getVatPercentage() != null) {
					vatP = (int) (ol.getVatPercentage() * 100);
				}
				// Creating the entry before checking prices means a percentage with no priced
				// lines still appears, with a total of 0.0.
				if (!ts.containsKey(vatP)) {
					ts.put(vatP, 0d);
				}
				// Adds (incl − excl) × amount; for example, (12.10 − 10.00) × 2 = 4.20.
				if (ol.getVatAmountSingleItem() != null && ol.getAmount() != null) {
					Double t = ts.get(vatP);
					t += ol.getVatAmountSingleItem() * ol.getAmount();
					ts.put(vatP, t);
				}
			}
		}
		
		// Order it, as it should not be hash based
		List<Integer> keys = new ArrayList<Integer>(ts.keySet());
		// Ascending order of the integer keys decides the order of the returned map.
		keys.sort(new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				return o1 - o2;
			}
		});
		
		// LinkedHashMap keeps the sorted order; an order with no lines returns an empty map.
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
