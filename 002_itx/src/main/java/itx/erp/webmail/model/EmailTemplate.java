/*
 * Holds a reusable email template (code, name, sender, subject, content, active flag, sort order
 * and dates) as keys in a BaseStringMap, and turns it into a draft EmailMessage with buildmessage.
 * Building reads fallback sender details from the EmailSettings held by ErpObjectContainer, so
 * that container must be able to supply them when buildmessage is called.
 */
package itx.erp.webmail.model;

import itx.erp.ErpObjectContainer;
import itx.erp.webmail.conf.EmailSettings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.exception.ContainerException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.StringUtil;

import org.apache.commons.validator.EmailValidator;

/**
 * Modulo Email Template
 * 
 * 
 *
 */
public class EmailTemplate implements BaseStringMapObject {

	protected BaseStringMap bsm;

	protected List<EmailTo> tos= new ArrayList<EmailTo>();
	protected List<EmailFile> files= new ArrayList<EmailFile>();
	
	protected String customerName;
	
	public EmailTemplate() {
		bsm= new BaseStringMap();
	}
	
	public Integer getEmailTemplateId() {
		return bsm.getPropertyInt("email_template_id");
	}
	public void setEmailTemplateId(Integer i) {
		bsm.setProperty("email_template_id", i);
	}
	
	public Integer getMasterTemplateId() {
		return bsm.getPropertyInt("master_template_id");
	}
	public void setMasterTemplateId(Integer i) {
		bsm.setProperty("master_template_id", i);
	}
	
	
	public String getTemplateCode() {
		return bsm.getProperty("template_code");
	}
	/**
	 * Trims surrounding whitespace, so " WELCOME " is stored as "WELCOME". Null is stored as is
	 * and never trimmed.
	 */
	public void setTemplateCode(String p) {
		if (p == null) {
			bsm.setProperty("template_code", p);			
		} else {
			bsm.setProperty("template_code", p.trim());
		}		
	}
	
	public String getName() {
		return bsm.getProperty("name");
	}
	public void setName(String p) {
		bsm.setProperty("name", p);
	}
	
	public String getFromName() {
		return bsm.getProperty("from_name");
	}
	public void setFromName(String p) {
		bsm.setProperty("from_name", p);
	}
	
	public String getFromEmail() {
		return bsm.getProperty("from_email");
	}
	public void setFromEmail(String p) {
		bsm.setProperty("from_email", p);
	}
	
	public String getSubject() {
		return bsm.getProperty("subject");
	}
	public void setSubject(String p) {
		bsm.setProperty("subject", p);
	}
	
	public String getContent() {
		return bsm.getProperty("content");
	}
	public void setContent(String p) {
		bsm.setProperty("content", p);
	}
	
	public boolean isActive() {
		return bsm.getPropertyBool("active");
	}
	public boolean getActive() {
		return bsm.getPropertyBool("active");
	}
	public void setActive(Boolean bln) {
		bsm.setProperty("active", bln);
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
	public void setEdited(Date n) {
		bsm.setProperty("edited", n);
	}
	
	public Date getCreated() {
		return bsm.getPropertyDate("created");
	}
	public void setCreated(Date n) {
		bsm.setProperty("created", n);
	}
	
	/**
	 * The sender name falls back to the configured default when the template's name is empty. The
	 * sender address falls back whenever the template's address fails EmailValidator, so a
	 * malformed template address is replaced and never copied. Subject and content are each passed
	 * through StringUtil.applyVars with the same vars map. The result carries no recipients,
	 * attachments or id, and its status is "draft" from the EmailMessage constructor.
	 */
	public EmailMessage buildmessage(Map<String, String> vars) throws ContainerException, SQLException {
		
		EmailSettings set= ErpObjectContainer.getInstance().getEmailSettings();
		
		EmailMessage m= new EmailMessage();
		if (!StringUtil.isEmpty(this.getFromName())) {
			m.setFromName(this.getFromName());
		} else {
			m.setFromName(set.getFromName());	
		}
		if (EmailValidator.getInstance().isValid(this.getFromEmail())) {
			m.setFromEmail(this.getFromEmail());
		} else {
			m.setFromEmail(set.getFromEmail());			
		}
		
		String subject=StringUtil.applyVars(this.getSubject(), vars);
		String content=StringUtil.applyVars(this.getContent(),vars);
			
		m.setSubject(subject);
		m.setTextContent(content);
		
		return m;
	}
	
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

}
