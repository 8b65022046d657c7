/*
 * Represents one VAT rate row and does the price arithmetic for that rate. calculateVat returns
 * only the tax part of a net price, rounded to cents through a fixed-format DecimalFormat. addVat
 * and subtractVat convert between net and gross prices and round the result through
 * NumberUtil.roundPrice. All three methods read the percentage from the property map on every
 * call, so the percentage must be set before any of them is used.
 */
package itx.erp.sales.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * This class represents the model for the vat table. This table holds the vat
 * percentages.
 *
 */
public class Vat implements BaseStringMapObject {

    /**
     * Two decimals with a dot whatever the default locale, so calculateVat can read back the
     * rounded VAT amount. DecimalFormat is not thread-safe, so one Vat should not run
     * calculateVat on several threads at once.
     */
    protected DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
    protected BaseStringMap bsm = new BaseStringMap();

    public Integer getVatId() {
        return bsm.getPropertyInt("vat_id");
    }

    public void setVatId(Integer p) {
        bsm.setProperty("vat_id", p);
    }

    public String getDescription() {
        return bsm.getProperty("description");
    }

    public void setDescription(String c) {
        bsm.setProperty("description", c);
    }

    public Double getPercentage() {
        return bsm.getPropertyDouble("percentage");
    }

    public void setPercentage(Double p) {
        bsm.setProperty("percentage", p);
    }

    public Boolean isVisible() {
        return bsm.getPropertyBool("visible");
    }

    public Boolean getVisible() {
        return bsm.getPropertyBool("visible");
    }

    public void setVisible(Boolean c) {
        bsm.setProperty("visible", c);
    }

    public Boolean isDefaultSelected() {
        return bsm.getPropertyBool("default_selected");
    }

    public Boolean getDefaultSelected() {
        return bsm.getPropertyBool("default_selected");
    }

    public void setDefaultSelected(Boolean c) {
        bsm.setProperty("default_selected", c);
    }

    public Integer getSort() {
        return bsm.getPropertyInt("sort");
    }

    public void setSort(Integer p) {
        bsm.setProperty("sort", p);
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
     * A rate whose value times 100 truncates to zero, meaning its magnitude is below 0.01 percent,
     * yields no tax. Otherwise a price of 10.00 at 21 gives 2.1, which is formatted as "2.10" and
     * parsed back to 2.1, so the result never has more than two decimals.
     */
    public Double calculateVat(Double price) {
        Double vatx100 = getPercentage()*100;
        if (vatx100.intValue() == 0) return 0.0;
        Double p = (price*getPercentage())/100;
        String v = df.format(p);
        return Double.valueOf(v);
    }

    /**
     * Returns null for a null price, and the price unchanged when the rate truncates to zero.
     * Otherwise the price is scaled by (100 + rate) / 100, so 100.00 at 21 gives 121.0 before
     * rounding.
     */
    public Double addVat(Double price) {
        if (price == null) return null;
        Double vatx100 = getPercentage()*100;
        if (vatx100.intValue() == 0) return price;
        Double p = (price * (100+getPercentage()))/100;
        return NumberUtil.roundPrice(p);
    }

    /**
     * The inverse of addVat: divides by (100 + rate) / 100, so 121.00 at 21 gives 100.0 before
     * rounding. Null prices and near-zero rates are handled as in addVat.
     */
    public Double subtractVat(Double price) {
        if (price == null) return null;
        Double vatx100 = getPercentage()*100;
        if (vatx100.intValue() == 0) return price;
        Double r = (100+getPercentage())/100;
        Double p = price/r;
        return NumberUtil.roundPrice(p);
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
