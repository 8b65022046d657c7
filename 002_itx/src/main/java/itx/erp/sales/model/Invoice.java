/*
 * Models an invoice header whose scalar fields live in a BaseStringMap, together with a list of
 * InvoiceLine objects and an optional Customer object. getVatTotals walks the lines, groups the
 * VAT each line adds by its VAT percentage, and returns the sums in ascending percentage order.
 * Setting a Customer copies its id into the map, and getCustomerName prefers that object over a
 * stored name. Unlike Article, dates are stored here as Date values rather than as formatted
 * strings.
 */
package itx.erp.sales.model;

import itx.erp.customer.model.Customer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Invoice implements BaseStringMapObject{
    protected BaseStringMap bsm;

    /**
     * Created empty by the constructor. getLines returns this same list, so changes to the
     * returned list change the invoice.
     */
    protected List<InvoiceLine> lines;
    protected Customer customer = null;

    public Invoice() {
        bsm = new BaseStringMap();

        lines = new ArrayList<>();
    }

    public List<InvoiceLine> getLines() {
        return lines;
    }

    public void setLines(List<InvoiceLine> lines) {
        this.lines = lines;
    }

    /**
     * Copies the customer id into "customer_id" only for a non-null customer; passing null clears
     * the object but leaves the stored id as it was.
     */
    public void setCustomer(Customer c) {
        this.customer = c;

        if(c != null) {
            setCustomerId(c.getCustomerId());
        }
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * Uses the attached Customer first. Without one, it falls back to a "customer_name" property
     * if the map holds it, and otherwise returns null.
     */
    public String getCustomerName() {

        if(customer != null) {
            return customer.getCustomerName();
        }
        else {
            if(bsm.hasProperty("customer_name")) {

                return bsm.getProperty("customer_name");
            }
        }

        return null;
    }

    public Integer getInvoiceId() {
        return bsm.getPropertyInt("invoice_id");
    }

    public void setInvoiceId(Integer i) {
        bsm.setProperty("invoice_id", i);
    }

    public Integer getCustomerId() {
        return bsm.getPropertyInt("customer_id");
    }

    public void setCustomerId(Integer i) {
        bsm.setProperty("customer_id", i);
    }

    public Date getInvoiceDate() {
        return bsm.getPropertyDate("invoice_date");
    }

    public void setInvoiceDate(Date d) {
        bsm.setProperty("invoice_date", d);
    }

    public String getInvoiceStatus() {
        return bsm.getProperty("invoice_status");
    }

    public void setInvoiceStatus(String s) {
        bsm.setProperty("invoice_status", s);
    }

    public Integer getRefInvoiceId() {
        return bsm.getPropertyInt("ref_invoice_id");
    }

    public void setRefInvoiceId(Integer i) {
        bsm.setProperty("ref_invoice_id", i);
    }

    public Boolean getCreditInvoice() {
        return bsm.getPropertyBool("credit_invoice");
    }

    public void setCreditInvoice(Boolean b) {
        bsm.setProperty("credit_invoice", b);
    }

    public Boolean getTaxShift() {
        return bsm.getPropertyBool("tax_shift");
    }

    public void setTaxShift(Boolean b) {
        bsm.setProperty("tax_shift", b);
    }

    public Integer getInvoiceNumber() {
        return bsm.getPropertyInt("invoice_number");
    }

    public void setInvoiceNumber(Integer i) {
        bsm.setProperty("invoice_number", i);
    }

    public String getSubject() {
        return bsm.getProperty("subject");
    }

    public void setSubject(String s) {
        bsm.setProperty("subject", s);
    }

    public String getComment() {
        return bsm.getProperty("comment");
    }

    public void setComment(String s) {
        bsm.setProperty("comment", s);
    }

    public String getInternalNote() {
        return bsm.getProperty("internal_note");
    }

    public void setInternalNote(String s) {
        bsm.setProperty("internal_note", s);
    }

    public Double getTotalCalculatedPrice() {
        return bsm.getPropertyDouble("total_calculated_price");
    }

    public void setTotalCalculatedPrice(Double p) {
        bsm.setProperty("total_calculated_price", p);
    }

    public Double getTotalCalculatedPriceInclVat() {
        return bsm.getPropertyDouble("total_calculated_price_incl_vat");
    }

    public void setTotalCalculatedPriceInclVat(Double p) {
        bsm.setProperty("total_calculated_price_incl_vat", p);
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

    /**
     * Text lines are skipped. Each other line adds its VAT per item times its amount to its
     * percentage group, and a line missing either value still creates its group with 0.0. Example:
     * a line at 21.0% with 2.10 VAT per item and amount 3, plus a line at 9.0% with 0.90 and
     * amount 1, gives {9.0=0.9, 21.0=6.3} up to floating-point rounding.
     */
    public Map<Double, Double> getVatTotals() {
        // keyed by vat percentage times 100, so equal percentages are grouped as integers
        Map<Integer, Double> ts = new HashMap<>();

        for(int x = 0; x < this.getLines().size(); x++) {
            InvoiceLine ol = this.getLines().get(x);

            if(!"text".equals(ol.getLineType())) { //we dont count vat from text rows

                // Default key for lines without a percentage, so they land in the 0.0 group.
                Integer vatP = 0;

                if(ol.getVatPercentage() != null){
                    vatP = (int) (ol.getVatPercentage() * 100);
                }


                if(!ts.containsKey(vatP)) {
                    ts.put(vatP, 0d);
                }

                if(ol.getVatAmountSingleItem() != null && ol.getAmount() != null) {
                    Double t = ts.get(vatP);
                    t = t + ol.getVatAmountSingleItem() * ol.getAmount();

                    ts.put(vatP, t);
                }
            }
        }

        // HashMap keys have no defined order, so they are sorted ascending here and copied into a
        // LinkedHashMap, which keeps that order for callers iterating the result.
        List<Integer> keys = new ArrayList<>(ts.keySet());

        keys.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 - o2;
            }
        });

        Map<Double, Double> result = new LinkedHashMap<Double, Double>();
        for(Integer k : keys) {
            // Divides the integer key back by 100, so key 2100 becomes 21.0.
            Double vp = ( (double) k) / 100;
            result.put(vp, ts.get(k));
        }

        return result;
    }

    @Override
    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    /**
     * Replacing the map leaves the lines and the Customer object untouched, so getCustomerName can
     * still return the earlier customer's name.
     */
    @Override
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }

}
