/*
 * Models an email message. Scalar fields such as sender, subject, text, status, flags and dates
 * live as keys in a BaseStringMap, while recipients, attachments and the customer name are held in
 * separate Java fields outside that map. A new message starts with status "draft". Recipients
 * added with addTo are later turned into JavaMail addresses by getToAddresses, and hasValidTo
 * checks whether at least one of them has an address that the commons-validator EmailValidator
 * accepts.
 */
package itx.erp.webmail.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

import org.apache.commons.validator.EmailValidator;

/**
 * Modello email
 * 
 * 
 *
 */
@JsonIgnoreProperties("toAddresses")
public class EmailMessage implements BaseStringMapObject {

	protected BaseStringMap bsm;

	/**
	 * Recipients and attachments are kept apart from bsm, so replacing the map with
	 * setBaseStringMap leaves them untouched.
	 */
	protected List<EmailTo> tos= new ArrayList<EmailTo>();
	protected List<EmailFile> files= new ArrayList<EmailFile>();
	
	protected String customerName;
	
	public EmailMessage() {
		bsm= new BaseStringMap();
		// Every message built with this constructor starts as "draft", including those produced by
		// EmailTemplate.buildmessage.
		this.setStatus("draft");
	}
	
	public List<EmailTo> getTos() {
		return tos;
	}	
	public void setTos(List<EmailTo> tos) {
		this.tos = tos;
	}
	/**
	 * Always adds a recipient of type "to". The name may be empty, and in that case getToAddresses
	 * uses the bare address.
	 */
	public void addTo(String mail, String name) {
		EmailTo t= new EmailTo();
		t.setToType("to");
		t.setToName(name);
		t.setToEmail(mail);
		this.tos.add(t);
	}
	
	public List<EmailFile> getFiles() {
		return files;
	}	
	public void setFiles(List<EmailFile> files) {
		this.files = files;
	}
	public void addFile(String filename, String path) {
		EmailFile f= new EmailFile();
		f.setFilename(filename);
		f.setPath(path);
		this.files.add(f);
	}
	
	public Address[] getToAddresses()  throws UnsupportedEncodingException, AddressException {
		Address[] a= new Address[this.tos.size()];
		for(int x=0; x<this.tos.size(); x++) {
			if (this.tos.get(x).hasToName()) {
				a[x]= new InternetAddress(this.tos.get(x).getToEmail(), this.tos.get(x).getToName());
			} else {
				a[x]= new InternetAddress(this.tos.get(x).getToEmail());
			}
		}
		return a;
	}
	
	
	public Integer getEmailMessageId() {
		return bsm.getPropertyInt("email_message_id");
	}
	public void setEmailMessageId(Integer i) {
		bsm.setProperty("email_message_id", i);
	}
	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}
	public void setUserId(Integer i) {
		bsm.setProperty("user_id", i);
	}
	
	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}
	public void setCustomerId(Integer i) {
		bsm.setProperty("customer_id", i);
	}
	public String getCustomerName() {
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	
	public Integer getAttributes() {
		return bsm.getPropertyInt("attributes");
	}
	public void setAttributes(Integer i) {
		bsm.setProperty("attributes", i);
	}
	
	public Boolean getIncoming() {
		return bsm.getPropertyBool("incoming");
	}
	public void setIncoming(Boolean i) {
		bsm.setProperty("incoming", i);
	}
	
	public String getFromName() {
		return bsm.getProperty("from_name");
	}
	public void setFromName(String n) {
		bsm.setProperty("from_name", n);
	}
	
	public String getFromEmail() {
		return bsm.getProperty("from_email");
	}
	public void setFromEmail(String n) {
		bsm.setProperty("from_email", n);
	}
	
	public String getSubject() {
		return bsm.getProperty("subject");
	}
	public void setSubject(String n) {
		bsm.setProperty("subject", n);
	}
	
	public String getTextContent() {
		return bsm.getProperty("text_content");
	}
	public void setTextContent(String n) {
		bsm.setProperty("text_content", n);
	}
	
	
	public Integer getAttachmentCount() {
		return bsm.getPropertyInt("attachment_count");
	}
	public void setAttachmentCount(Integer i) {
		bsm.setProperty("attachment_count", i);
	}
	
	public String getStatus() {
		return bsm.getProperty("status");
	}
	public void setStatus(String n) {
		bsm.setProperty("status", n);
	}
	
	public Boolean getConfidential() {
		return bsm.getPropertyBool("confidential");
	}
	public void setConfidential(Boolean b) {
		// Stored as the string "1" or "0" and not as a Boolean. Both null and false become "0".
		bsm.setProperty("confidential", (b != null) && (b.booleanValue()) ? "1" : "0");
	}
	
	public Date getSent() {
		return bsm.getPropertyDate("sent");
	}
	public void setSent(Date n) {
		bsm.setProperty("sent", n);
	}

	public Date getDeleted() {
		return bsm.getPropertyDate("deleted");
	}
	public void setDeleted(Date n) {
		bsm.setProperty("deleted", n);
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
	 * Returns true as soon as one recipient's address passes EmailValidator, so one good address
	 * among bad ones is enough. With no recipients it returns false.
	 */
	public boolean hasValidTo() {
		for(EmailTo et : this.getTos()) {
			if (EmailValidator.getInstance().isValid(et.getToEmail())) return true;
		}
		return false;
	}
	
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	/**
	 * Swaps the whole backing map. Recipients, attachments and customerName stay as they were.
	 */
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

}
