/*
 * Holds one bookable time slot for a slot plan and price type, with its fields in a BaseStringMap.
 * Start and end times are stored as plain strings with no parsing. The days are written as a raw
 * comma-separated string and read back as a list of integers through NumberUtil.csl2int.
 */
package itx.erp.sales.model;

import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.NumberUtil;

/**
 * A SlotitemHour is used to register an item with a bookable hour,
 * between a start_time and an end_time.
 */
public class SlotitemHour implements BaseStringMapObject {

	/**
	 * Every field lives in this map; setBaseStringMap replaces all of them together.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getSlotitemHourId() {
		return bsm.getPropertyInt("slotitem_hour_id");
	}
	public void setSlotitemHourId(Integer i) {
		bsm.setProperty("slotitem_hour_id", i);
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
	public void setSlotplanPricetypeId(Integer t) {
		bsm.setProperty("slotplan_pricetype_id", t);
	}

	/**
	 * Kept as a string; nothing here checks the format or that it comes before end_time.
	 */
	public String getStartTime() {
		return bsm.getProperty("start_time");
	}
	public void setStartTime(String t) {
		bsm.setProperty("start_time", t);
	}

	public String getEndTime() {
		return bsm.getProperty("end_time");
	}
	public void setEndTime(String t) {
		bsm.setProperty("end_time", t);
	}

	/**
	 * Days stored as a comma separated list
	 * @return
	 */
	public List<Integer> getDays() {
		// The setter stores the raw text, and each call to getDays parses it again with
		// NumberUtil.csl2int.
		String strdays = bsm.getProperty("days");
		return NumberUtil.csl2int(strdays);
	}
	public void setDays(String t) {
		bsm.setProperty("days", t);
	}

	public Integer getDuration() {
		return bsm.getPropertyInt("duration");
	}
	public void setDuration(Integer t) {
		bsm.setProperty("duration", t);
	}

	/**
	 * Reads the same "active" key as getActive, so the two always agree.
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
