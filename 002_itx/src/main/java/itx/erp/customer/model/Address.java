/*
 * Customer address whose values all live in a BaseStringMap under snake_case keys such as
 * "street_no". The getters and setters only translate between typed values and those keys. The
 * edited and created timestamps are written as strings through DateUtil.datetime2string and read
 * back with getPropertyDateTime. getBaseStringMap and setBaseStringMap expose the whole backing
 * map, so swapping the map swaps every field at once.
 */
package itx.erp.customer.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class Address implements BaseStringMapObject {

    /**
     * Single store for every field; the typed accessors keep no other state.
     */
    protected BaseStringMap bsm;


    public Address() {
        bsm = new BaseStringMap();
    }
    
    public Integer getAddressId() {
        return bsm.getPropertyInt("address_id");
    }

    public void setAddressId(Integer i) {
        bsm.setProperty("address_id", i);
    }

    public Integer getCustomerId() {
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer i) {
        bsm.setProperty("customer_id", i);
    }

    public String getStreet() {
        return bsm.getProperty("street");
    }

    public void setStreet(String p) {
        bsm.setProperty("street", p);
    }

    public String getStreetNo() {
        return bsm.getProperty("street_no");
    }

    public void setStreetNo(String p) {
        bsm.setProperty("street_no", p);
    }

    public String getZipcode() {
        return bsm.getProperty("zipcode");
    }

    public void setZipcode(String p) {
        bsm.setProperty("zipcode", p);
    }

    public String getCity() {
        return bsm.getProperty("city");
    }

    public void setCity(String p) {
        bsm.setProperty("city", p);
    }

    public String getCountry() {
        return bsm.getProperty("country");
    }

    public void setCountry(String p) {
        bsm.setProperty("country", p);
    }

    public String getNote() {
        return bsm.getProperty("note");
    }

    public void setNote(String p) {
        bsm.setProperty("note", p);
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
     * The Date is turned into a datetime string before storing, and getEdited parses it back.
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
     * Replaces all field values at once; the map is kept as given, not copied.
     */
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }

}
