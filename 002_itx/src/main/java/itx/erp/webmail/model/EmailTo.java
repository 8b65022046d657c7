/*
 * Represents one recipient of a message (its id, owning message id, type, name and address) stored
 * as keys in a BaseStringMap, with checks for whether the name and the address hold real text.
 */
package itx.erp.webmail.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Modulo Email To
 * 
 * 
 *
 */
public class EmailTo implements BaseStringMapObject {

	protected BaseStringMap bsm= new BaseStringMap();
	
	public Integer getEmailToId() {
		return bsm.getPropertyInt("email_to_id");
	}
	public void setEmailToId(Integer i) {
		bsm.setProperty("email_to_id", i);
	}
	
	public Integer getEmailMessageId() {
		return bsm.getPropertyInt("email_message_id");
	}
	public void setEmailMessageId(Integer i) {
		bsm.setProperty("email_message_id", i);
	}
	
	public String getToType() {
		return bsm.getProperty("to_type");
	}
	public void setToType(String t) {
		bsm.setProperty("to_type", t);
	}
	
	public String getToName() {
		return bsm.getProperty("to_name");
	}
	public void setToName(String t) {
		bsm.setProperty("to_name", t);
	}
	
	/**
	 * Returns false for null or whitespace-only values: "  " trims to length 0, so it counts as no
	 * name. getToAddresses relies on this to decide whether to attach a display name.
	 */
	public Boolean hasToName() {
		if ((this.getToName() == null) || (this.getToName().trim().length() <= 0)) return false;
		return true;
	}
	
	public String getToEmail() {
		return bsm.getProperty("to_email");
	}
	public void setToEmail(String t) {
		bsm.setProperty("to_email", t);
	}
	
	/**
	 * Same rule as hasToName, applied to the address.
	 */
	public Boolean hasToEmail() {
		if ((this.getToEmail() == null) || (this.getToEmail().trim().length() <= 0)) return false;
		return true;
	}
	
	
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

}
