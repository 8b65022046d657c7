/*
 * Models a named day-price set. Its scalar fields (id, name, sort, created, edited) are keyed
 * properties in one BaseStringMap, while its DaypriceEntry items are held in a separate list
 * outside that map.
 */
package itx.erp.sales.rental.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Dayprice implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	/**
	 * Kept outside bsm, so setBaseStringMap leaves the entries as they were; setEntries stores the
	 * given list reference itself.
	 */
	protected List<DaypriceEntry> entries = new ArrayList<>();
	
	public List<DaypriceEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<DaypriceEntry> entries) {
		this.entries=entries;
	}	
	
	public Integer getDaypriceId() {
		return bsm.getPropertyInt("dayprice_id");
	}

	public void setDaypriceId(Integer p) {
		bsm.setProperty("dayprice_id", p);
	}
	
	public String getName() {
		return bsm.getProperty("name");
	}
	
	public void setName(String n) {
		bsm.setProperty("name", n);
	}
	
	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}

	public void setSort(Integer p) {
		bsm.setProperty("sort", p);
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
