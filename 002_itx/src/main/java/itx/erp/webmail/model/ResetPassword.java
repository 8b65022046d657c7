/*
 * Records a password-reset request (user, security string, requesting and using IP, creation and
 * use times) in a BaseStringMap. From it the class derives the token handed to the user and
 * whether that token can still be accepted.
 */
package itx.erp.webmail.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * Modello per l'oggetto Reset Password
 * 
 * 
 * 
 *
 */
public class ResetPassword implements BaseStringMapObject {

	protected BaseStringMap bsm= new BaseStringMap();

	public Integer getResetPasswordId() {
		return bsm.getPropertyInt("reset_password_id");
	}
	public void setResetPasswordId(Integer i) {
		bsm.setProperty("reset_password_id", i);
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	public void setUserId(Integer i) {
		bsm.setProperty("user_id", i);
	}

	public String getUsername() {
		return bsm.getProperty("username");
	}
	public void setUsername(String t) {
		bsm.setProperty("username", t);
	}

	public String getSecurityString() {
		return bsm.getProperty("security_string");
	}
	public void setSecurityString(String t) {
		bsm.setProperty("security_string", t);
	}

	public String getRequestIp() {
		return bsm.getProperty("request_ip");
	}
	public void setRequestIp(String t) {
		bsm.setProperty("request_ip", t);
	}

	public String getUsedIp() {
		return bsm.getProperty("used_ip");
	}
	public void setUsedIp(String t) {
		bsm.setProperty("used_ip", t);
	}

	public Date getUsed() {
		return bsm.getPropertyDateTime("used");
	}
	public void setUsed(Date t) {
		bsm.setProperty("used", t);
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	public void setCreated(Date t) {
		bsm.setProperty("created", t);
	}
	
	/**
	 * Joins the id and the security string with a dot, so id 42 with string "abc" gives "42.abc".
	 */
	public String getSecurityToken() {
		
		return this.getResetPasswordId() + "." + this.getSecurityString();
		
	}
	
	/**
	 * The limit 1000*60*60*24 is 86,400,000 ms, which is one day. A request older than that by
	 * even one millisecond counts as expired. The created time must be set, because its getTime is
	 * called.
	 */
	public boolean isExpired() {
		long t1= System.currentTimeMillis();
		long t2= this.getCreated().getTime();
		if ((t1 - t2) > (1000 * 60 * 60 * 24)) return true;		
		return false;
	}
	
	/**
	 * Checks use before age, so a token that is both used and old reports "already used". A null
	 * result means the token is still acceptable.
	 */
	public String getTokenError() {
		if (this.getUsed() != null) return "Security token already used";
		if (this.isExpired()) return "Security token expired";
		return null;
	}
	

	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

}
