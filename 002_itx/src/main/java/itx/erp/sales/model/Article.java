/*
 * Models a sellable article. Its scalar fields are kept in a key-value BaseStringMap and read and
 * written through typed getters and setters. Its VAT object, group ids, main group id, slotplan
 * prices and rental contract lines live in plain fields outside that map. The display methods read
 * the global sales settings from the ErpObjectContainer singleton on each call to decide whether
 * the excluding- or including-VAT price is shown, so their output follows those settings.
 * getBaseStringMap and setBaseStringMap expose and replace the map, so swapping it replaces every
 * map-backed field at once.
 */
package itx.erp.sales.model;

import itx.erp.ErpObjectContainer;
import itx.erp.base.util.LangUtil;
import itx.erp.sales.rental.model.RentalContractLine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * A Article is kind of a product. For example a table or a product or service that a company is using.
 */
public class Article implements BaseStringMapObject{

    /**
     * Backing store for every map-backed property. The getters and setters address it by literal
     * keys such as "article_id" and "price_excl_vat", so a getter and its setter must use the same
     * key string to see each other's value.
     */
    protected BaseStringMap bsm;

    /**
     * VAT object kept apart from the "vat_id" property; setting one does not update the other.
     */
    protected Vat vat = null;

    protected List<Integer> articleGroupIds;

    protected Integer mainArticleGroupId = null;
    protected List<ArticleSlotplanPrice> slotplanPrices;
    /**
     * Unlike the other two lists, this one is not created by the constructor, so it stays null
     * until setRentalContractLines is called.
     */
    protected List<RentalContractLine> contractLines;

    /**
     * Starts with an empty map and empty group-id and slotplan-price lists, so those two getters
     * return a non-null list on a fresh article.
     */
    public Article(){
        bsm = new BaseStringMap();

        articleGroupIds = new ArrayList<>();
        slotplanPrices = new ArrayList<>();

    }

    public Vat getVat() {
        return vat;
    }

    public void setVat(Vat vat) {
        this.vat = vat;
    }

    public Integer getArticleId() {
        return bsm.getPropertyInt("article_id");
    }

    public void setArticleId(Integer p) {
        bsm.setProperty("article_id", p);
    }

    public String getArticleCode() {
        return bsm.getProperty("article_code");
    }

    public void setArticleCode(String c) {
        bsm.setProperty("article_code", c);
    }

    public String getShortDescription() {
        return bsm.getProperty("short_description");
    }

    public void setShortDescription(String c) {
        bsm.setProperty("short_description", c);
    }

    public String getLongDescription() {
        return bsm.getProperty("long_description");
    }

    public void setLongDescription(String c) {

        bsm.setProperty("long_description", c);

    }

    public String getNote() {
        return bsm.getProperty("note");
    }

    public void setNote(String c) {
        bsm.setProperty("note", c);
    }

    /**
     * isRentable and getRentable read the same "rentable" key and always agree; the same pairing
     * holds for overbookable and active.
     */
    public Boolean isRentable() {
        return bsm.getPropertyBool("rentable");
    }

    public Boolean getRentable() {
        return bsm.getPropertyBool("rentable");
    }

    public void setRentable(Boolean c) {
        bsm.setProperty("rentable", c);
    }

    public Boolean isOverbookable() {
        return bsm.getPropertyBool("overbookable");
    }

    public Boolean getOverbookable() {
        return bsm.getPropertyBool("overbookable");
    }

    public void setOverbookable(Boolean c) {
        bsm.setProperty("overbookable", c);
    }

    public Integer getMaxBookable() {
        return bsm.getPropertyInt("max_bookable");
    }

    public void setMaxBookable(Integer c) {
        bsm.setProperty("max_bookable", c);
    }

    public Double getPriceExclVat() {
        return bsm.getPropertyDouble("price_excl_vat");
    }

    public void setPriceExclVat(Double p) {
        bsm.setProperty("price_excl_vat", p);
    }

    public Double getPriceInclVat() {
        return bsm.getPropertyDouble("price_incl_vat");
    }

    public void setPriceInclVat(Double p) {
        bsm.setProperty("price_incl_vat", p);
    }

    public Integer getVatId() {
        return bsm.getPropertyInt("vat_id");
    }

    public void setVatId(Integer c) {
        bsm.setProperty("vat_id", c);
    }

    public String getPricingMethod() {
        return bsm.getProperty("pricing_method");
    }

    public void setPricingMethod(String c) {
        bsm.setProperty("pricing_method", c);
    }

    public Integer getSlotplanId() {
        return bsm.getPropertyInt("slotplan_id");
    }

    public void setSlotplanId(Integer c) {
        bsm.setProperty("slotplan_id", c);
    }

    public Integer getDaypriceId() {
        return bsm.getPropertyInt("dayprice_id");
    }

    public void setDaypriceId(Integer c) {
        bsm.setProperty("dayprice_id", c);
    }

    public Boolean isActive() {
        return bsm.getPropertyBool("active");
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

    /**
     * Stores the date as a string formatted by DateUtil.datetime2string, which getEdited reads
     * back through getPropertyDateTime; created works the same way.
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

    /**
     * Chooses the price by the global inputPriceExclVat setting. With it on, the formatted
     * excl.-VAT price is followed by " excl. btw"; otherwise the incl.-VAT price is used with "
     * incl. btw".
     */
    public String getDisplayPrice() {
        String p;

        if(ErpObjectContainer.getInstance().getSalesSettings().inputPriceExclVat()) {
            p = NumberUtil.formatPrice(getPriceExclVat()) + " excl. btw";
        }
        else {
            p = NumberUtil.formatPrice(getPriceInclVat()) + " incl. btw";
        }

        return p;
    }

    /**
     * Makes the same price choice as getDisplayPrice but without the suffix. For rentable articles
     * it appends " / " and the translation of "pricingmethod." plus the pricing method, so a
     * method "day" is looked up as "pricingmethod.day".
     */
    public String getPriceDescription() {
        String p;

        if(ErpObjectContainer.getInstance().getSalesSettings().inputPriceExclVat()) {
            p = NumberUtil.formatPrice(getPriceExclVat());
        }
        else {
            p = NumberUtil.formatPrice(getPriceInclVat());
        }

        if(this.isRentable()) {
            String t = LangUtil.getInstance().t("pricingmethod." + this.getPricingMethod());
            p = p + " / " + t;
        }

        return p;
    }

    /**
     * Returns the live list, not a copy, so changes to the returned list change the article.
     */
    public List<Integer> getArticleGroupIds() {
        return articleGroupIds;
    }

    public void setArticleGroupIds(List<Integer> articleGroupIds) {
        this.articleGroupIds = articleGroupIds;
    }

    public Integer getMainArticleGroupId() {
        return mainArticleGroupId;
    }

    public void setMainArticleGroupId(Integer mainArticleGroupId) {
        this.mainArticleGroupId = mainArticleGroupId;
    }

    public List<ArticleSlotplanPrice> getSlotplanPrices() {
        return slotplanPrices;
    }

    public void setSlotplanPrices(List<ArticleSlotplanPrice> slotplanPrices) {
        this.slotplanPrices = slotplanPrices;
    }

    public List<RentalContractLine> getRentalContractLines() {
        return contractLines;
    }

    public void setRentalContractLines(List<RentalContractLine> contractLines) {
        this.contractLines = contractLines;
    }

    @Override
    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    /**
     * Replacing the map swaps every map-backed property at once, while vat, the group ids, the
     * main group id and the lists keep their values.
     */
    @Override
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }
}
