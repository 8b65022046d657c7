/*
 * Phone number belonging to a customer, with every value held in a BaseStringMap under keys such
 * as "phonenr" and "customer_id". The typed accessors only read and write those keys. The edited
 * and created timestamps go through DateUtil.datetime2string on write and getPropertyDateTime on
 * read. The backing map can be read or replaced whole.
 */
package itx.erp.customer.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Phone implements BaseStringMapObject {

    protected BaseStringMap bsm;

    public Phone() {
        bsm = new BaseStringMap();
    }

    /**
     * Delegates to the no-argument constructor so the map exists before the number and description
     * are set.
     */
    public Phone(String phonenr, String description) {
        this();
        setPhonenr(phonenr);
        setDescription(description);
    }

    public Integer getPhoneId() {
        return bsm.getPropertyInt("phone_id");
    }

    public void setPhoneId(Integer i) {
        bsm.setProperty("phone_id", i);
    }

    public Integer getCustomerId() {
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer i) {
        bsm.setProperty("customer_id", i);
    }

    public String getPhonenr() {
        return bsm.getProperty("phonenr");
    }

    public void setPhonenr(String p) {
        bsm.setProperty("phonenr", p);
    }

    public String getDescription() {
        return bsm.getProperty("description");
    }

    public void setDescription(String p) {
        bsm.setProperty("description", p);
    }

    public Integer getSort() {
        return bsm.getPropertyInt("sort");
    }

    public void setSort(Integer i) {
        bsm.setProperty("sort", i);
    }

    public Date getEdited() {
        return bsm.getPropertyDateTime("edited");
    }

    /**
     * Converts the Date to a datetime string for storage; getEdited reads it back as a Date.
     */
    public void setEdited(Date d) {
        bsm.setProperty("edited", DateUtil.datetime2string(d));
    }

    public Date getCreated() {
        return bsm.getPropertyDateTime("created");
    }

    public void setCreated(Date d) {
        bsm.setProperty("created", DateUtil.datetime2string(d));
    }

    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    /**
     * Swapping the map replaces every field of this phone at once.
     */
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }

}
