/*
 * Holds one email attachment record (its own id, the owning message id, a filename and a path) as
 * named keys in a BaseStringMap, which every getter and setter here reads or writes.
 */
package itx.erp.webmail.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Modello per l'oggetto File allegato all'email
 * 
 * 
 *
 */
public class EmailFile implements BaseStringMapObject {

	protected BaseStringMap bsm= new BaseStringMap();

	public Integer getEmailFileId() {
		return bsm.getPropertyInt("email_file_id");
	}
	public void setEmailFileId(Integer i) {
		bsm.setProperty("email_file_id", i);
	}

	public Integer getEmailMessageId() {
		return bsm.getPropertyInt("email_message_id");
	}
	public void setEmailMessageId(Integer i) {
		bsm.setProperty("email_message_id", i);
	}

	public String getFilename() {
		return bsm.getProperty("filename");
	}
	public void setFilename(String t) {
		bsm.setProperty("filename", t);
	}

	public String getPath() {
		return bsm.getProperty("path");
	}
	public void setPath(String t) {
		bsm.setProperty("path", t);
	}
	

	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	/**
	 * Replaces the backing map outright, so every getter afterwards reads from the given map
	 * instead of the one created with the object.
	 */
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

}
