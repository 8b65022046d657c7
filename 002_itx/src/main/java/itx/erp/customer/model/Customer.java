/*
 * Customer record whose scalar values are kept in a BaseStringMap under snake_case keys, with
 * typed getters and setters over them. The addresses, phones and emails lists are plain fields
 * outside that map and are set whole by their setters. getCustomerTypeText turns the stored type
 * code into a display label, and getId and getDefaultText give a generic id and label. The edited
 * and created timestamps are stored as datetime strings, while birth_date is stored as a Date.
 */
package itx.erp.customer.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

import org.apache.http.annotation.Contract;

public class Customer implements BaseStringMapObject {

    /**
     * Holds the scalar fields only; replacing it with setBaseStringMap does not touch the child
     * lists.
     */
    protected BaseStringMap bsm;

    /**
     * These lists are null until they are set; buildCustomer in the controller sets all three.
     */
    protected List<Address> addresses;
    protected List<Phone> phones;

    public Map<String, Object> getMymap() {
        return mymap;
    }

    public void setMymap(Map<String, Object> mymap) {
        this.mymap = mymap;
    }

    /**
     * Separate free-form map that starts empty and is replaced whole by setMymap.
     */
    protected Map<String,Object> mymap = new HashMap();
    protected List<Email> emails;
    protected List<Contract> contracts;


    public Customer() {
        bsm = new BaseStringMap();
    }
    
    public Integer getCustomerId() {
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer i) {
        bsm.setProperty("customer_id", i);
    }

    public String getCustomerType() {
        return bsm.getProperty("customer_type");
    }

    public void setCustomerType(String p) {
        bsm.setProperty("customer_type", p);
    }

    /**
     * "personal" gives "Particulier" and "business" gives "Zakelijk". Any other code is returned
     * unchanged, and null stays null.
     */
    public String getCustomerTypeText() {
        String ct = getCustomerType();
        if ("personal".equals(ct)) {
            return "Particulier";
        }
        if ("business".equals(ct)) {
            return "Zakelijk";
        }
        return ct;
    }

    public String getCustomerName() {
        return bsm.getProperty("customer_name");
    }

    public void setCustomerName(String p) {
        bsm.setProperty("customer_name", p);
    }

    public String getContactPerson() {
        return bsm.getProperty("contact_person");
    }

    public void setContactPerson(String p) {
        bsm.setProperty("contact_person", p);
    }

    public Date getBirthDate() {
        return bsm.getPropertyDate("birth_date");
    }

    /**
     * The Date is stored as is, unlike edited and created, which are converted to strings first.
     * It is read back with getPropertyDate.
     */
    public void setBirthDate(Date d) {
        bsm.setProperty("birth_date", d);
    }

    public String getCocNumber() {
        return bsm.getProperty("coc_number");
    }

    public void setCocNumber(String p) {
        bsm.setProperty("coc_number", p);
    }

    public String getVatNumber() {
        return bsm.getProperty("vat_number");
    }

    public void setVatNumber(String p) {
        bsm.setProperty("vat_number", p);
    }

    public String getIban() {
        return bsm.getProperty("iban");
    }

    public void setIban(String p) {
        bsm.setProperty("iban", p);
    }

    public String getBic() {
        return bsm.getProperty("bic");
    }

    public void setBic(String p) {
        bsm.setProperty("bic", p);
    }

    public String getNote() {
        return bsm.getProperty("note");
    }

    public void setNote(String p) {
        bsm.setProperty("note", p);
    }

    public Date getEdited() {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d) {
        bsm.setProperty("edited", DateUtil.datetime2string(d));
    }

    public Date getCreated() {
        return bsm.getPropertyDateTime("created");
    }

    public void setCreated(Date d) {
        bsm.setProperty("created", DateUtil.datetime2string(d));
    }

    /**
     * Returns customerId under a generic name; getDefaultText does the same for customerName.
     */
    public Integer getId() {
        return getCustomerId();
    }

    public String getDefaultText() {
        return getCustomerName();
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }


    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }
}
