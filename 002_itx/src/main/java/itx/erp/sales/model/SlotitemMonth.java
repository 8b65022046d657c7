/*
 * Holds one month-of-year row for a slot plan and price type, with every field in a BaseStringMap.
 * The accessors only read or write their keys and do no checks on the values.
 */
package itx.erp.sales.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * SlotitemMonth are used to indicate the months of the year an item is available for booking.
 */
public class SlotitemMonth implements BaseStringMapObject {

	/**
	 * Every field lives in this map; setBaseStringMap replaces all of them together.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getSlotitemMonthId() {
		return bsm.getPropertyInt("slotitem_month_id");
	}
	public void setSlotitemMonthId(Integer i) {
		bsm.setProperty("slotitem_month_id", i);
	}
	
	public Integer getSlotplanId() {
		return bsm.getPropertyInt("slotplan_id");
	}
	public void setSlotplanId(Integer i) {
		bsm.setProperty("slotplan_id", i);
	}

	public Integer getSlotplanPricetypeId() {
		return bsm.getPropertyInt("slotplan_pricetype_id");
	}
	public void setSlotplanPricetypeId(Integer i) {
		bsm.setProperty("slotplan_pricetype_id", i);
	}

	/**
	 * Number of the month of the year
	 * @return
	 */
	public Integer getMonthno() {
		// Stored as given; this class does not check that the value is a valid month number.
		return bsm.getPropertyInt("monthno");
	}
	public void setMonthno(Integer t) {
		bsm.setProperty("monthno", t);
	}

	/**
	 * isActive and getActive read the same "active" key and so always return the same value, which
	 * may be null.
	 */
	public Boolean isActive() {
		return bsm.getPropertyBool("active");
	}
	public Boolean getActive() {
		return bsm.getPropertyBool("active");
	}
	public void setActive(Boolean c) {
		bsm.setProperty("active", c);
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
