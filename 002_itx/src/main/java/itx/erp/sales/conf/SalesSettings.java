/*
 * Presents the sales options as bean properties stored in the base__setting table, passing every
 * read and write to the ErpConfig in appConfig, which must be set before any call. Getters supply
 * defaults or normalise stored values, and setters write plain text or 0/1 flags. Jackson leaves
 * out the appConfig property when serialising.
 */
package itx.erp.sales.conf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;

import belnorix.util.DateUtil;

@JsonIgnoreProperties("appConfig")
public class SalesSettings {
    
    protected ErpConfig appConfig;

    public ErpConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ErpConfig appConfig) {
        this.appConfig = appConfig;
    }
    
    /**
     * Any stored value other than incl_vat or excl_vat, including a missing row, reads as
     * excl_vat. setInputPrice stores whatever it is given, so this check is where the value is
     * normalised.
     */
    public String getInputPrice() throws SQLException {
        String price = appConfig.getSetting("input_price");
        if ("incl_vat".equals(price) || "excl_vat".equals(price)) {
            return price;
        }
        return "excl_vat";
    }
    
    public void setInputPrice(String price) throws SQLException, IOException {
        appConfig.setSetting("input_price", price);
    }
    
    /**
     * Wraps SQLException in RuntimeException so callers get a plain boolean with no checked
     * exception.
     */
    public boolean inputPriceExclVat() {
        try {
            return "excl_vat".equals(getInputPrice());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    
    public boolean inputPriceInclVat() {
        try {
            return "incl_vat".equals(getInputPrice());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Flags are stored as integers and read as true when greater than zero. With no row, the
     * default 0 makes week prices false, while month prices default to 1 and so read true.
     */
    public Boolean getWeekPrices() throws SQLException {
        return appConfig.getSettingInt("sales_weekPrices", 0) > 0;
    }
    
    /**
     * Stored as 1 or 0 through the Integer overload of setSetting.
     */
    public void setWeekPrices(Boolean b) throws SQLException, IOException {
        appConfig.setSetting("sales_weekPrices", b ? 1 : 0);
    }
    
    public Boolean getMonthPrices() throws SQLException {
        return appConfig.getSettingInt("sales_monthPrices", 1) > 0;
    }
    
    public void setMonthPrices(Boolean b) throws SQLException, IOException {
        appConfig.setSetting("sales_monthPrices", b ? 1 : 0);
    }
    
    /**
     * Has no default, so it returns null when the setting was never saved.
     */
    public String getStartMonthInvoice() throws SQLException {
        return appConfig.getSetting("sales_startMonthInvoice");
    }
    
    public void setStartMonthInvoice(String month) throws SQLException, IOException {
        appConfig.setSetting("sales_startMonthInvoice", month);
    }

    public Boolean getSlotplanPrices() throws SQLException {
        return appConfig.getSettingInt("sales_slotplanPrices", 0) > 0;
    }

    public void setSlotplanPrices(Boolean b) throws SQLException, IOException {
        appConfig.setSetting("sales_slotplanPrices", b ? 1 : 0);
    } 
    
    public String getRentalDailyStartTime() throws SQLException {
        return appConfig.getSetting("sales_rentalDailyStartTime", "08:00");
    }
    
    /**
     * A time that DateUtil.validTime rejects is dropped without notice, and the stored value, or
     * the 08:00 default, stays in effect.
     */
    public void setRentalDailyStartTime(String time) throws SQLException, IOException {
        if (!DateUtil.validTime(time)) {
            return;
        }
        appConfig.setSetting("sales_rentalDailyStartTime", time);
    }
    
    public String getRentalDailyEndTime() throws SQLException {
        return appConfig.getSetting("sales_rentalDailyEndTime", "22:00");
    }
    
    public void setRentalDailyEndTime(String time) throws SQLException, IOException {
        if (!DateUtil.validTime(time)) {
            return;
        }
        appConfig.setSetting("sales_rentalDailyEndTime", time);
    }   
    
}
