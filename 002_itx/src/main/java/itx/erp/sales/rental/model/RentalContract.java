/*
 * Represents a rental contract for a customer. Its description, note, active flag and
 * created/edited timestamps are keyed properties of a BaseStringMap, and its RentalContractLine
 * items are held in a separate list that setBaseStringMap does not touch.
 */
package itx.erp.sales.rental.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class RentalContract implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	protected List<RentalContractLine> lines = new ArrayList<>();	
	
	/**
	 * New contracts start active; this default sits in the initial map, so a later
	 * setBaseStringMap discards it in favour of whatever the new map holds.
	 */
	public RentalContract() {
		setActive(true);	
	}
	
	public List<RentalContractLine> getLines() {
		return lines;
	}

	public void setLines(List<RentalContractLine> lines) {
		this.lines=lines;
	}	
	
	public Integer getRentalContractId() {
		return bsm.getPropertyInt("rental_contract_id");
	}

	public void setRentalContractId(Integer p) {
		bsm.setProperty("rental_contract_id", p);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer p) {
		bsm.setProperty("customer_id", p);
	}

	public String getDescription() {
		return bsm.getProperty("description");
	}

	public void setDescription(String p) {
		bsm.setProperty("description", p);
	}	
	
	public String getNote() {
		return bsm.getProperty("note");
	}

	public void setNote(String p) {
		bsm.setProperty("note", p);
	}	
	
	/**
	 * Reads the same "active" key as getActive, so both always return the same value.
	 */
	public Boolean isActive() {
		return bsm.getPropertyBool("active");
	}

	public Boolean getActive() {
		return bsm.getPropertyBool("active");
	}	
	
	public void setActive(Boolean b) {
		bsm.setProperty("active", b);
	}	
	
	/**
	 * Read through the map's date-time accessor, unlike the plain date accessor used for the same
	 * keys in Dayprice.
	 */
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	public void setEdited(Date p) {
		bsm.setProperty("edited", p);
	}	

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}

	public void setCreated(Date p) {
		bsm.setProperty("created", p);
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
