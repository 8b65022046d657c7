/*
 * Holds the price of one article for one slotplan price type, with the ids, both prices and the
 * price type name all read from a BaseStringMap. getDisplayPrice chooses between the two prices by
 * the global sales settings, the same way Article does.
 */
package itx.erp.sales.model;

import itx.erp.ErpObjectContainer;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.NumberUtil;

public class ArticleSlotplanPrice implements BaseStringMapObject{
    protected BaseStringMap bsm = new BaseStringMap();


    public Integer getArticleSlotplanPriceId() {
        return bsm.getPropertyInt("article_slotplan_price_id");
    }

    public void setArticleSlotplanPriceId(Integer p) {
        bsm.setProperty("article_slotplan_price_id", p);
    }

    public Integer getArticleId() {
        return bsm.getPropertyInt("article_id");
    }

    public void setArticleId(Integer p) {
        bsm.setProperty("article_id", p);
    }

    public Integer getSlotplanPricetypeId() {
        return bsm.getPropertyInt("slotplan_pricetype_id");
    }

    public void setSlotplanPricetypeId(Integer p) {
        bsm.setProperty("slotplan_pricetype_id", p);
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


    /**
     * No setter exists here, so this value can only reach the object through a map supplied by
     * setBaseStringMap or filled through getBaseStringMap.
     */
    public String getSlotplanPricetypeName() {
        return bsm.getProperty("slotplan_pricetype_name");
    }


    /**
     * With inputPriceExclVat on, returns the formatted excl.-VAT price plus " excl. btw";
     * otherwise it returns the incl.-VAT price plus " incl. btw". The setting is read again on
     * every call.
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


    @Override
    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }
}
