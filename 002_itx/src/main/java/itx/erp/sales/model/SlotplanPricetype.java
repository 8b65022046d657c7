/*
 * Represents one slotplan_pricetype row, with its id, name, sort order, active flag and timestamps
 * held in a string-keyed property map. Slotplan keeps a list of these and looks them up by
 * slotplan_pricetype_id. Dates are written as text through DateUtil and parsed back when read.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

/**
 * This class represents the model for the slotplan_pricetype table.
 *
 */
public class SlotplanPricetype implements BaseStringMapObject {

    protected BaseStringMap bsm = new BaseStringMap();

    public Integer getSlotplanPricetypeId() {
        return bsm.getPropertyInt("slotplan_pricetype_id");
    }

    public void setSlotplanPricetypeId(Integer i) {
        bsm.setProperty("slotplan_pricetype_id", i);
    }

    public String getName() {
        return bsm.getProperty("name");
    }

    public void setName(String n) {
        bsm.setProperty("name", n);
    }

    public Integer getSort() {
        return bsm.getPropertyInt("sort");
    }

    public void setSort(Integer s) {
        bsm.setProperty("sort", s);
    }

    /**
     * Treats a missing active value as false, so callers can unbox the result safely. getActive
     * below returns the raw value, which may be null.
     */
    public Boolean isActive() {
        Boolean b = bsm.getPropertyBool("active");
        if (b == null) return false;
        return b;
    }

    public Boolean getActive() {
        return bsm.getPropertyBool("active");
    }

    public void setActive(Boolean c) {
        bsm.setProperty("active", c);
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
        // The created timestamp is kept in the same text form as edited.
        bsm.setProperty("created", DateUtil.datetime2string(d));
    }

    @Override
    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }
}
