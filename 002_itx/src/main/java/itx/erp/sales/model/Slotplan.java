/*
 * Models a slot plan row. Scalar columns such as the name, the start and end hour, and the week
 * and month price type ids are kept in a string-keyed property map. The hour, day, week and month
 * slot items and the allowed price types sit in plain lists beside the map. Dates go into the map
 * as text through DateUtil.datetime2string and come back as Date through getPropertyDateTime.
 * hasPricetypeId searches the price type list, so that list has to be filled before it is called.
 */
package itx.erp.sales.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

/**
 * This class represents the model for the slotplan table. The slotplan keeps
 * track of the planning for the slots.
 *
 */
public class Slotplan implements BaseStringMapObject {

    protected BaseStringMap bsm = new BaseStringMap();
    /**
     * The four item lists start empty. The setters replace the list object held here rather than
     * adding entries to it.
     */
    protected List<SlotitemHour> slotitemHours = new ArrayList<>();
    protected List<SlotitemDay> slotitemDays = new ArrayList<>();
    protected List<SlotitemWeek> slotitemWeeks = new ArrayList<>();
    protected List<SlotitemMonth> slotitemMonths = new ArrayList<>();
    /**
     * Has no initial list, so this stays null until setPricetypes runs.
     */
    protected List<SlotplanPricetype> pricetypes;

    public Integer getSlotplanId() {
        return bsm.getPropertyInt("slotplan_id");
    }

    public void setSlotplanId(Integer i) {
        bsm.setProperty("slotplan_id", i);
    }

    public String getName() {
        return bsm.getProperty("name");
    }

    public void setName(String n) {
        bsm.setProperty("name", n);
    }

    public String getDefaultSlotType() {
        return bsm.getProperty("default_slot_type");
    }

    public void setDefaultSlotType(String n) {
        bsm.setProperty("default_slot_type", n);
    }

    public Integer getPricetypeIdWeek() {
        return bsm.getPropertyInt("pricetype_id_week");
    }

    public void setPricetypeIdWeek(Integer i) {
        bsm.setProperty("pricetype_id_week", i);
    }

    public Integer getPricetypeIdMonth() {
        return bsm.getPropertyInt("pricetype_id_month");
    }

    public void setPricetypeIdMonth(Integer i) {
        bsm.setProperty("pricetype_id_month", i);
    }

    public Integer getStartHour() {
        return bsm.getPropertyInt("start_hour");
    }

    public void setStartHour(Integer i) {
        bsm.setProperty("start_hour", i);
    }

    public Integer getEndHour() {
        return bsm.getPropertyInt("end_hour");
    }

    public void setEndHour(Integer i) {
        bsm.setProperty("end_hour", i);
    }

    public Date getEdited() {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d) {
        // Stored as formatted text, so the map holds only strings; getEdited parses the text back
        // into a Date.
        bsm.setProperty("edited", DateUtil.datetime2string(d));
    }

    public Date getCreated() {
        return bsm.getPropertyDateTime("created");
    }

    public void setCreated(Date d) {
        bsm.setProperty("created", DateUtil.datetime2string(d));
    }

    public List<SlotitemHour> getSlotitemHours() {
        return slotitemHours;
    }

    public void setSlotitemHours(List<SlotitemHour> slotitemHours) {
        this.slotitemHours = slotitemHours;
    }

    public List<SlotitemDay> getSlotitemDays() {
        return slotitemDays;
    }

    public void setSlotitemDays(List<SlotitemDay> slotitemDays) {
        this.slotitemDays = slotitemDays;
    }

    public List<SlotitemWeek> getSlotitemWeeks() {
        return slotitemWeeks;
    }

    public void setSlotitemWeeks(List<SlotitemWeek> slotitemWeeks) {
        this.slotitemWeeks = slotitemWeeks;
    }

    public List<SlotitemMonth> getSlotitemMonths() {
        return slotitemMonths;
    }

    public void setSlotitemMonths(List<SlotitemMonth> slotitemMonths) {
        this.slotitemMonths = slotitemMonths;
    }

    public List<SlotplanPricetype> getPricetypes() {
        return pricetypes;
    }

    public void setPricetypes(List<SlotplanPricetype> pricetypes) {
        this.pricetypes = pricetypes;
    }

    /**
     * Compares each price type's id with equals, so two distinct Integer objects holding the same
     * number still match: id 7 finds a price type whose id is 7. Returns false when nothing
     * matches, which covers an empty list and a null argument.
     */
    public boolean hasPricetypeId(Integer pricetypeId) {
        for (SlotplanPricetype pt : getPricetypes()) {
            if (pt.getSlotplanPricetypeId().equals(pricetypeId)) return true;
        }

        return false;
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
