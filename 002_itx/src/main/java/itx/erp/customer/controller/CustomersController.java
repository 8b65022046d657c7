/*
 * Answers customer requests with JSON. handleRequest passes every request to the inherited
 * executeAction. The search actions put paging and filter values into an options map for
 * customerService.searchCustomers, and viewAction reads one customer by id. validateCustomerAction
 * and saveAction both use buildCustomer to turn the posted "customer" object into a Customer with
 * its phones, emails and addresses, then run a fresh CustomerValidator; only saveAction persists.
 * appConfig and customerService are injected through setters and must be set before any action
 * runs, because searchAction reads appConfig.getLimit() and every action except the validate-only
 * path of a new customer calls customerService.
 */
package itx.erp.customer.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.TableSelectorResponse;
import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import itx.erp.customer.model.Phone;
import itx.erp.customer.service.CustomerService;
import itx.erp.customer.validator.CustomerValidator;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.KeyValueList;
import belnorix.util.DateUtil;

public class CustomersController extends BaseController {

    /**
     * Supplies the page size used by searchAction; if it is left null, searchAction fails with a
     * NullPointerException.
     */
    protected ErpConfig appConfig;
    protected CustomerService customerService;

    public ErpConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ErpConfig appConfig) {
        this.appConfig = appConfig;
    }


    public CustomerService getCustomerService() {
        return customerService;
    }

    public void setCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    /**
     * No per-request logic here; choosing and running the action is left to
     * BaseController.executeAction.
     */
    @Override
    public void handleRequest(WebRequest req) throws Exception {
        executeAction(req);
    }

    /**
     * The index request runs the same search as searchAction, so both return the same JSON shape.
     */
    public void indexAction(WebRequest req) throws Exception {
        searchAction(req);
    }


    /**
     * Page numbers start at zero and default to 0. The start row is pageNo times the configured
     * limit: with a limit of 20, pageNo 3 gives start 60 and pageSize 20.
     */
    public void searchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException {
        Integer pageNo = req.getParamInt("pageNo", 0);

        Map<String,Object> opts = new HashMap();
        opts.put("start", pageNo * appConfig.getLimit());
        opts.put("pageSize", appConfig.getLimit());
        // The filters are passed as the raw request strings and are null when absent; how they are
        // matched is up to the service.
        opts.put("q", req.getParameter("q"));
        opts.put("customerId", req.getParameter("customerId"));
        opts.put("selectedCustomerId", req.getParameter("selectedCustomerId"));

        QueryResult<Customer> qrs = customerService.searchCustomers(opts);

        // Echoes the service's start, pageSize and rowCount so the client can work out how many
        // pages exist.
        Map<String,Object> result = new HashMap();
        result.put("success", true);
        result.put("customers", qrs.getObjects());
        result.put("start", qrs.getStart());
        result.put("pageSize", qrs.getPageSize());
        result.put("rowCount", qrs.getRowCount());
        req.renderJson(result);
    }

    /**
     * Always returns the first 5 matches. The request's "value" parameter becomes
     * selectedCustomerId, and no customerId filter is passed.
     */
    public void tableSearchAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException {
        Map<String,Object> opts = new HashMap();
        opts.put("start", 0);
        opts.put("pageSize", 5);
        opts.put("q", req.getParameter("q"));
        opts.put("selectedCustomerId", req.getParameter("value"));

        QueryResult<Customer> qrs = customerService.searchCustomers(opts);

        // The header keys correspond to Customer's getCustomerTypeText, getCustomerName and
        // getContactPerson. The second argument is the column label.
        TableSelectorResponse r = new TableSelectorResponse();
        r.addHeader("customerTypeText", "Klant type");
        r.addHeader("customerName", "Klantnaam");
        r.addHeader("contactPerson", "Contactpersoon");
        r.addRecords(qrs.getObjects());

        req.renderJson(r);
    }


    /**
     * An unknown id produces an error response here, not an exception. buildCustomer instead
     * throws ObjectNotFoundException for an unknown id.
     */
    public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
        Customer c = customerService.readCustomer(req.getParamInt("customerId"));

        Map<String,Object> r = new HashMap();
        if (c==null) {
            r.put("error", true);
            r.put("message", "Customer not found");
        } else {
            r.put("success", true);
            r.put("customer", c);
        }
        req.renderJson(r);
    }

    /**
     * With a customerId, it loads the stored customer and overwrites each listed field with the
     * request's value. Without one, it starts from a new Customer. An id with no stored customer
     * throws ObjectNotFoundException.
     */
    protected Customer buildCustomer(WebRequest req) throws SQLException, JTBException {
        KeyValueList kvlc = req.getKvl().getObject("customer");
        Integer customerId = kvlc.getValueInt("customerId");
        Customer c = null;
        if (customerId!=null) {
            c = customerService.readCustomer(customerId);
            if (c == null) throw new ObjectNotFoundException("Customer not found");
        } else {
            c = new Customer();
        }

        // customerType and note are stored as sent. The other text fields are trimmed.
        c.setCustomerType(kvlc.getValue("customerType"));
        c.setCustomerName(kvlc.getValueTrim("customerName"));
        c.setContactPerson(kvlc.getValueTrim("contactPerson"));
        Date birthDate = DateUtil.string2date(kvlc.getValue("birthDate"));
        c.setBirthDate(birthDate);
        c.setCocNumber(kvlc.getValueTrim("cocNumber"));
        c.setVatNumber(kvlc.getValueTrim("vatNumber"));
        c.setIban(kvlc.getValueTrim("iban"));
        c.setBic(kvlc.getValueTrim("bic"));
        c.setNote(kvlc.getValue("note"));

        // The child lists are replaced by new lists built only from the request, in the request's
        // order. Entries read earlier for an existing customer are dropped, and the new entries
        // get no ids, customerId or sort.
        c.setPhones(new ArrayList());
        List<KeyValueList> l = kvlc.getList("phones");
        for (int x=0; x<l.size();x++) {
            KeyValueList kvlp = l.get(x);
            Phone p = new Phone();
            p.setPhonenr(kvlp.getValueTrim("phonenr"));
            p.setDescription(kvlp.getValueTrim("description"));
            c.getPhones().add(p);
        }

        c.setEmails(new ArrayList());
        l = kvlc.getList("emails");
        for (int x=0; x<l.size();x++) {
            KeyValueList kvle = l.get(x);
            Email e = new Email();
            e.setEmailAddress(kvle.getValueTrim("emailAddress"));
            e.setDescription(kvle.getValueTrim("description"));
            c.getEmails().add(e);
        }

        c.setAddresses(new ArrayList());
        l = kvlc.getList("addresses");
        for (int x=0; x<l.size();x++) {
            KeyValueList kvla = l.get(x);
            Address a = new Address();
            a.setStreet(kvla.getValueTrim("street"));
            a.setStreetNo(kvla.getValueTrim("streetNo"));
            a.setZipcode(kvla.getValueTrim("zipcode"));
            a.setCity(kvla.getValueTrim("city"));
            a.setCountry(kvla.getValueTrim("country"));
            a.setNote(kvla.getValue("note"));
            c.getAddresses().add(a);
        }

        return c;
    }




    /**
     * Runs the same build and validation as saveAction but never saves. It does still read the
     * stored customer when an id is given. A failure returns success false, error true and the
     * validator's errors.
     */
    public void validateCustomerAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
        Customer c = buildCustomer(req);
        Map<String,Object> result = new HashMap<String,Object>();

        CustomerValidator v = new CustomerValidator();
        if (v.validate(c)) {
            result.put("success", true);
        } else {
            result.put("success", false);
            result.put("error", true);
            result.put("errors", v.getErrors());
        }
        req.renderJson(result);
    }




    /**
     * Only a customer that passes validation is saved, together with the requesting user's id. On
     * failure the response holds errors and error, with no success key.
     */
    public void saveAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
        Customer c = buildCustomer(req);
        Map<String,Object> result = new HashMap<String,Object>();

        CustomerValidator v = new CustomerValidator();
        if (v.validate(c)) {
            customerService.saveCustomer(c, req.getUserId());
            result.put("success", true);
            result.put("customer", c);
        } else {
            result.put("errors", v.getErrors());
            result.put("error", true);
        }
        req.renderJson(result);
    }


    /**
     * Nothing is checked here before deleting. The response always reports success unless
     * deleteCustomer throws.
     */
    public void deleteAction(WebRequest req) throws SQLException, JTBException, IOException {
        Integer customerId = req.getParamInt("customerId");
        customerService.deleteCustomer(customerId, req.getUserId());
        Map<String,Object> result = new HashMap<String,Object>();
        result.put("success", true);

        req.renderJson(result);
    }

}
