/*
 * Email address belonging to a customer, with every value held in a BaseStringMap under keys such
 * as "email_address" and "customer_id". The typed accessors only read and write those keys. The
 * edited and created timestamps go through DateUtil.datetime2string on write and
 * getPropertyDateTime on read. The backing map can be read or replaced whole.
 */
package itx.erp.customer.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Email implements BaseStringMapObject {

    protected BaseStringMap bsm;

    public Email() {
        bsm = new BaseStringMap();
    }

    /**
     * Calls the no-argument constructor first so the map exists before the two setters write into
     * it.
     */
    public Email(String emailAddress, String desc) {
        this();
        setEmailAddress(emailAddress);
        setDescription(desc);
    }
    
    public Integer getEmailId() {
        return bsm.getPropertyInt("email_id");
    }

    public void setEmailId(Integer i) {
        bsm.setProperty("email_id", i);
    }

    public Integer getCustomerId() {
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer i) {
        bsm.setProperty("customer_id", i);
    }

    public String getEmailAddress() {
        return bsm.getProperty("email_address");
    }

    public void setEmailAddress(String p) {
        bsm.setProperty("email_address", p);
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
     * Stores the datetime as a string; getEdited parses it back.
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
     * Replaces every field at once with the given map.
     */
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }

}
