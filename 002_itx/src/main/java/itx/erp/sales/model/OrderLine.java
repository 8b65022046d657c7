/*
 * Models one order line, with its fields in a BaseStringMap. The totals and per-item VAT are
 * worked out from unit prices and amount on each call and give null when an input is missing.
 * vat_amount, by contrast, is a stored value that nothing here keeps in step with the prices.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class OrderLine implements BaseStringMapObject {

	/**
	 * A fresh line starts with an empty map until setBaseStringMap replaces it.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getOrderLineId() {
		return bsm.getPropertyInt("order_line_id");
	}
	public void setOrderLineId(Integer i) {
		bsm.setProperty("order_line_id", i);
	}
	
	public Integer getOrderId() {
		return bsm.getPropertyInt("order_id");
	}
	public void setOrderId(Integer i) {
		bsm.setProperty("order_id", i);
	}


	/**
	 * Type of the line, such as a text line
	 * @return
	 */
	public String getLineType() {
		return bsm.getProperty("line_type");
	}
	public void setLineType(String s) {
		bsm.setProperty("line_type", s);
	}
	
	public Integer getArticleId() {
		return bsm.getPropertyInt("article_id");
	}
	public void setArticleId(Integer i) {
		bsm.setProperty("article_id", i);
	}

	public Integer getSlotplanPricetypeId() {
		return bsm.getPropertyInt("slotplan_pricetype_id");
	}
	public void setSlotplanPricetypeId(Integer i) {
		bsm.setProperty("slotplan_pricetype_id", i);
	}
	
	public String getShortDescription() {
		return bsm.getProperty("short_description");
	}
	public void setShortDescription(String s) {
		bsm.setProperty("short_description", s);
	}

	public String getShortDescription2() {
		return bsm.getProperty("short_description2");
	}
	public void setShortDescription2(String s) {
		bsm.setProperty("short_description2", s);
	}


	public Double getAmount() {
		return bsm.getPropertyDouble("amount");
	}
	public void setAmount(Double p) {
		bsm.setProperty("amount", p);
	}
	
	public Double getPriceExclVat() {
		return bsm.getPropertyDouble("price_excl_vat");
	}
	public void setPriceExclVat(Double p) {
		bsm.setProperty("price_excl_vat", p);
	}
	
	public Double getPriceInclVat() {
		return bsm.getPropertyDouble("price_incl_vat");
	}
	public void setPriceInclVat(Double p) {
		bsm.setProperty("price_incl_vat", p);
	}
	
	/**
	 * Unit price including VAT times the amount, for example 12.10 × 2 = 24.20, or null if either
	 * value is absent.
	 */
	public Double getTotalInclVat() {
		if (getPriceInclVat() != null && getAmount() != null) {
			return getPriceInclVat() * getAmount();
		}
		return null;
	}
	
	/**
	 * Unit price excluding VAT times the amount, for example 10.00 × 2 = 20.00, or null if either
	 * value is absent.
	 */
	public Double getTotalExclVat() {
		if (getPriceExclVat() != null && getAmount() != null) {
			return getPriceExclVat() * getAmount();
		}
		return null;
	}
	
	/**
	 * VAT per single item, worked out as incl minus excl; Order.getVatTotals multiplies it by the
	 * amount.
	 */
	public Double getVatAmountSingleItem() {
		if (getPriceInclVat() != null && getPriceExclVat() != null) {
			return getPriceInclVat() - getPriceExclVat();
		}
		return null;
	}
	
	/**
	 * Used by Order.getVatTotals only to group lines; the VAT amounts themselves come from the
	 * prices.
	 */
	public Double getVatPercentage() {
		return bsm.getPropertyDouble("vat_percentage");
	}
	public void setVatPercentage(Double p) {
		bsm.setProperty("vat_percentage", p);
	}

	/**
	 * Total amount vat
	 * @return
	 */
	public Double getVatAmount() {
		// Read straight from the map and never worked out from the prices or the amount, so it can
		// differ from getVatAmountSingleItem × getAmount.
		return bsm.getPropertyDouble("vat_amount");
	}
	public void setVatAmount(Double p) {
		bsm.setProperty("vat_amount", p);
	}
	
	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}
	public void setSort(Integer i) {
		bsm.setProperty("sort", i);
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

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

}
