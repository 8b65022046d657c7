/*
 * Describes one entry of a day-price set, linked to its parent through the same dayprice_id key
 * that Dayprice uses. It holds validity dates, duration bounds, arrival and departure days, a
 * price and how that price is applied. All values are keyed properties of one BaseStringMap, and
 * the only derived value is the duration type, which is worked out from the price method.
 */
package itx.erp.sales.rental.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class DaypriceEntry implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	protected List<RentalContractLine> lines = new ArrayList<>(); 
	
	public Integer getDaypriceEntryId() {
		return bsm.getPropertyInt("dayprice_entry_id");
	}

	public void setDaypriceEntryId(Integer p) {
		bsm.setProperty("dayprice_entry_id", p);
	}

	public Integer getDaypriceId() {
		return bsm.getPropertyInt("dayprice_id");
	}

	public void setDaypriceId(Integer p) {
		bsm.setProperty("dayprice_id", p);
	}
	
	public String getDescription() {
		return bsm.getProperty("description");
	}
	
	public void setDescription(String p) {
		bsm.setProperty("description", p);
	}
	
	public Date getStartDate() {
		return bsm.getPropertyDate("start_date");
	}

	public void setStartDate(Date d) {
		bsm.setProperty("start_date", d);
	}

	public Date getEndDate() {
		return bsm.getPropertyDate("end_date");
	}

	public void setEndDate(Date d) {
		bsm.setProperty("end_date", d);
	}

	public Integer getMinDuration() {
		return bsm.getPropertyInt("min_duration");
	}

	public void setMinDuration(Integer p) {
		bsm.setProperty("min_duration", p);
	}	

	public Integer getMaxDuration() {
		return bsm.getPropertyInt("max_duration");
	}

	public void setMaxDuration(Integer p) {
		bsm.setProperty("max_duration", p);
	}	
	
	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}

	public void setSort(Integer p) {
		bsm.setProperty("sort", p);
	}	
	
	public String getArrivalDays() {
		return bsm.getProperty("arrival_days");
	}

	public void setArrivalDays(String d) {
		bsm.setProperty("arrival_days", d);
	}	

	public String getDepartureDays() {
		return bsm.getProperty("departure_days");
	}

	public void setDepartureDays(String d) {
		bsm.setProperty("departure_days", d);
	}	
	
	public String getPriceMethod() {
		return bsm.getProperty("price_method");
	}

	public void setPriceMethod(String d) {
		bsm.setProperty("price_method", d);
	}	
	
	public Double getPrice() {
		return bsm.getPropertyDouble("price");
	}

	public void setPrice(Double p) {
		bsm.setProperty("price", p);
	}	
	
	/**
	 * The price method decides the unit: "day" always yields "day", and "fixed" yields the stored
	 * duration_type only when it is "night" or "day". Every other case, including a null method,
	 * falls back to "night"; for example, method "fixed" with duration_type "week" gives "night".
	 */
	public String getDurationType() {
		if ("day".equals(getPriceMethod())) {
			return "day";
		} else if ("fixed".equals(getPriceMethod())) {
			String dt = bsm.getProperty("duration_type");
			if ("night".equals(dt) || "day".equals(dt)) {
				return dt;
			}
		}
		return "night";
	}	

	/**
	 * Stores the value unchecked; a value that is not "night" or "day", or any value under a
	 * non-"fixed" method, is only overridden when read back through getDurationType.
	 */
	public void setDurationType(String t) {
		bsm.setProperty("duration_type", t);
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
