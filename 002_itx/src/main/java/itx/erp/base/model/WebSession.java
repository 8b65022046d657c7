/*
 * Represents a login session as properties in a BaseStringMap, with an id, a session code, a type,
 * a user id, an expiry, a timestamp and a note. The constructor sets the type to "web", and the
 * cookie value is derived from the id and the code.
 */
package itx.erp.base.model;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class WebSession implements BaseStringMapObject {

	protected BaseStringMap bsm;
	/**
	 * No method shown here reads or fills this list.
	 */
	protected List<UserGroup> groups = new ArrayList<>();

	public WebSession() {
		bsm = new BaseStringMap();
		// A new session is typed "web" until setSessionType or a loaded map replaces the value.
		this.setSessionType("web");
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}
	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	
	public Integer getWebSessionId() {
		return bsm.getPropertyInt("web_session_id");
	}
	public void setWebSessionId(Integer id) {
		bsm.setProperty("web_session_id", id);
	}
	
	
	public String getSessionCode() {
		return bsm.getProperty("session_code");
	}
	public void setSessionCode(String c) {
		bsm.setProperty("session_code", c);
	}
	
	
	public String getSessionType() {
		return bsm.getProperty("session_type");
	}
	public void setSessionType(String c) {
		bsm.setProperty("session_type", c);
	}
	
	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}
	
	
	public Integer getExpiry() {
		return bsm.getPropertyInt("expiry");
	}
	public void setExpiry(Integer p) {
		bsm.setProperty("expiry", p);
	}
	
	
	public String getNote() {
		return bsm.getProperty("note");
	}
	public void setNote(String p) {
		bsm.setProperty("note", p);
	}
	
	
	public Integer getTimestamp() {
		return bsm.getPropertyInt("timestamp");
	}
	public void setTimestamp(Integer p) {
		bsm.setProperty("timestamp", p);
	}

	
	/**
	 * Joins the id and code with a dot; for example, id 12 and code "ab9" give "12.ab9". A missing
	 * id yields the text "null" in front of the dot.
	 */
	public String getCookieValue() {
		return this.getWebSessionId() + "." + this.getSessionCode();
	}
	
	
	/**
	 * No setter writes this key, so the value is present only when the loaded map already carries
	 * a username.
	 */
	public String getUsername() {
		return bsm.getProperty("username");
	}
	
	
}
