/*
 * Models one invoice line whose fields, including amount, both unit prices and the VAT percentage,
 * live in a BaseStringMap. The totals and the VAT per item are computed on each call from the
 * stored prices and amount rather than stored themselves. Invoice.getVatTotals multiplies
 * getVatAmountSingleItem by getAmount to build its per-percentage sums.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class InvoiceLine implements BaseStringMapObject {
    protected BaseStringMap bsm = new BaseStringMap();

    public Integer getInvoiceLineId() {
        return bsm.getPropertyInt("invoice_line_id");
    }

    public void setInvoiceLineId(Integer i) {
        bsm.setProperty("invoice_line_id", i);
    }

    public Integer getInvoiceId() {
        return bsm.getPropertyInt("invoice_id");
    }

    public void setInvoiceId(Integer i) {
        bsm.setProperty("invoice_id", i);
    }

    public Integer getArticleId() {
        return bsm.getPropertyInt("article_id");
    }

    public void setArticleId(Integer i) {
        bsm.setProperty("article_id", i);
    }

    public Integer getSlotplanPricetypeId() {
        return bsm.getPropertyInt("slotplan_pricetype_id");
    }

    public void setSlotplanPricetypeId(Integer i) {
        bsm.setProperty("slotplan_pricetype_id", i);
    }

    public String getShortDescription() {
        return bsm.getProperty("short_description");
    }

    public void setShortDescription(String s) {
        bsm.setProperty("short_description", s);
    }

    public String getShortDescription2() {
        return bsm.getProperty("short_description2");
    }

    public void setShortDescription2(String s) {
        bsm.setProperty("short_description2", s);
    }

    public String getLongDescription() {
        return bsm.getProperty("long_description");
    }

    public void setLongDescription(String s) {
        bsm.setProperty("long_description", s);
    }


    /**
     * Stored as a Double, so fractional amounts such as 1.5 are kept; both totals multiply a unit
     * price by this value.
     */
    public Double getAmount() {
        return bsm.getPropertyDouble("amount");
    }

    public void setAmount(Double p) {
        bsm.setProperty("amount", p);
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
     * Returns null when the price or the amount is missing; otherwise the unit price incl. VAT
     * times the amount, e.g. 12.10 times 3 gives 36.3 up to floating-point rounding.
     */
    public Double getTotalInclVat() {
        if (getPriceInclVat() != null && getAmount() != null) {
            return getPriceInclVat() * getAmount();
        }

        return null;
    }

    /**
     * Follows the same rule with the excl.-VAT price: 10.00 times 3 gives 30.0, or null if either
     * value is missing.
     */
    public Double getTotalExclVat() {
        if (getPriceExclVat() != null && getAmount() != null) {
            return getPriceExclVat() * getAmount();
        }

        return null;
    }

    /**
     * VAT for one item, derived as incl. minus excl. price rather than from the stored percentage.
     * So 12.10 and 10.00 give 2.10 whatever the percentage says; the result is null when either
     * price is missing.
     */
    public Double getVatAmountSingleItem() {
        if (getPriceInclVat() != null && getPriceExclVat() != null) {
            return getPriceInclVat() - getPriceExclVat();
        }

        return null;
    }

    public Double getVatPercentage() {
        return bsm.getPropertyDouble("vat_percentage");
    }

    public void setVatPercentage(Double p) {
        bsm.setProperty("vat_percentage", p);
    }

    /**
     * Invoice.getVatTotals leaves out lines whose type equals "text", so such lines add nothing to
     * any VAT group.
     */
    public String getLineType() {
        return bsm.getProperty("line_type");
    }

    public void setLineType(String s) {
        bsm.setProperty("line_type", s);
    }

    public Integer getSort() {
        return bsm.getPropertyInt("sort");
    }

    public void setSort(Integer i) {
        bsm.setProperty("sort", i);
    }

    public Date getEdited() {
        return bsm.getPropertyDate("edited");
    }

    public void setEdited(Date d) {
        bsm.setProperty("edited", d);
    }

    public Date getCreated() {
        return bsm.getPropertyDate("created");
    }

    public void setCreated(Date d) {
        bsm.setProperty("created", d);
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
