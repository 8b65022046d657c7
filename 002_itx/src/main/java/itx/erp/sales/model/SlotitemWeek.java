/*
 * Holds one row of the slotitem_week table as a string-keyed property map. Every getter reads a
 * named column from bsm, converting it to Integer or Boolean, and every setter writes one. The
 * weekly item points at its plan and its price type through slotplan_id and slotplan_pricetype_id.
 */
package itx.erp.sales.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * This class represents the model for the slotitem_week table.
 *
 */
public class SlotitemWeek implements BaseStringMapObject {

    /**
     * All column values live here, so replacing the map through setBaseStringMap swaps every
     * property at once.
     */
    protected BaseStringMap bsm = new BaseStringMap();

    public Integer getSlotitemWeekId() {
        return bsm.getPropertyInt("slotitem_week_id");
    }

    public void setSlotitemWeekId(Integer i) {
        bsm.setProperty("slotitem_week_id", i);
    }

    public Integer getSlotplanId() {
        return bsm.getPropertyInt("slotplan_id");
    }

    public void setSlotplanId(Integer i) {
        bsm.setProperty("slotplan_id", i);
    }

    public Integer getSlotplanPricetypeId() {
        return bsm.getPropertyInt("slotplan_pricetype_id");
    }

    public void setSlotplanPricetypeId(Integer i) {
        bsm.setProperty("slotplan_pricetype_id", i);
    }

    public Integer getWeekno() {
        return bsm.getPropertyInt("weekno");
    }

    public void setWeekno(Integer t) {
        bsm.setProperty("weekno", t);
    }

    /**
     * Unlike SlotplanPricetype.isActive, a missing active value comes back as null, so a caller
     * that unboxes the result needs the column to be set.
     */
    public Boolean isActive() {
        return bsm.getPropertyBool("active");
    }

    public Boolean getActive() {
        return bsm.getPropertyBool("active");
    }

    public void setActive(Boolean c) {
        bsm.setProperty("active", c);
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
