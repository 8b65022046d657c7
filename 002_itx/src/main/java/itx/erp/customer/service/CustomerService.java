/*
 * Reads, searches, saves and deletes customers together with their phone, address and email rows,
 * and records an activity entry for each save or delete. searchCustomers runs a filtered query
 * over the customer table and then replaces each row with the full object from readCustomer.
 * saveCustomer reads the stored state before writing so the activity can log what changed, and
 * deleteCustomer reads the customer first so the log can still describe it after its rows are
 * gone. All methods work through the inherited connection.
 */
package itx.erp.customer.service;

import itx.erp.base.model.Activity;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import itx.erp.customer.model.Phone;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

public class CustomerService extends ErpServiceBase
{
    
    
    /**
     * Field paths handed to the activity log calls; the dotted entries name fields inside the
     * emails, phones and addresses lists, alongside the top-level customer fields.
     */
    final String[] customerLogFields = {

        "customerType",
        "customerName",
        "contactPerson",
        "cocNumber",
        "vatNumber",
        "iban",
        "bic",
        "note",
        "emails.emailAddress",
        "emails.description",
        "phones.phonenr",
        "phones.description",
        "addresses.street",
        "addresses.streetNo",
        "addresses.zipcode",
        "addresses.city",
        "addresses.country",
        "addresses.note"
    };
        
    /**
     * Options: q matches a substring of name or contact person, customerId restricts the result to
     * one id, and selectedCustomerId puts that customer first and can add it to the result.
     */
    public QueryResult<Customer> searchCustomers( Map<String,Object> opts ) throws SQLException, JTBException
    {
        QueryBuilder b = new QueryBuilder( connection );
        b.setTable( "customer__customer" );
        b.addSelectField( "customer__customer", "customer_id");
        b.addSelectField( "customer__customer", "customer_type");
        b.addSelectField( "customer__customer", "customer_name");
        b.addSelectField( "customer__customer", "contact_person");
        
        QueryBuilder.WhereClause wcDefault = new QueryBuilder.WhereClause(null);
        if( MapUtil.hasProperty( opts, "q" ) ) {
            String q = opts.get("q").toString().trim();
            wcDefault.addWhere(" customer_name like ? or contact_person like ? ", new Object[]{ "%"+q+"%", "%"+q+"%" });
        }

        if( MapUtil.hasProperty( opts, "customerId" ) ) {
            wcDefault.addWhere("customer__customer.customer_id = ?", new Object[]{ opts.get("customerId") });
        }
        
        b.addWhere(wcDefault );
        // The OR join lets the extra condition added below widen the result rather than narrow it.
        b.setWhereJoin("OR");
        
        // also include the selected customer when filtering without a search query
        Integer selectedCustomerId = null;
        if( MapUtil.hasProperty( opts, "selectedCustomerId" ) ) {
            selectedCustomerId = NumberUtil.tryParseInt( opts.get("selectedCustomerId").toString() );
            // Without q, a non-empty default clause can only come from customerId, so customerId=5
            // with selectedCustomerId=9 returns rows 5 and 9; a selectedCustomerId that yields
            // null adds neither this condition nor the ordering.
            if( !MapUtil.hasProperty( opts, "q" ) && wcDefault.hasClauses() && selectedCustomerId != null ) {
                b.addWhere("customer__customer.customer_id = ?", new Object[]{ selectedCustomerId });
            }
        }
        String sqlOrderBy = "";
        if( selectedCustomerId != null ) {
            // The comparison sorts as true first, so selectedCustomerId=9 gives
            // "customer__customer.customer_id = 9 desc, lower(customer_name),
            // lower(contact_person)": row 9 on top, the rest by case-insensitive name, then
            // contact person.
            sqlOrderBy = "customer__customer.customer_id = "+selectedCustomerId+" desc, ";
        }
        b.setRawOrderBy(sqlOrderBy + "lower(customer_name), lower(contact_person)" );
        
        ResultSet rs = b.queryResultSet();
        QueryResult<Customer> qr = new QueryResult();
        qr.fill( opts, Customer.class, rs );
        rs.close();
        
        // replace each row with the full customer, including phones, addresses and emails
        for( int x=0;x<qr.getObjects().size();x++ ) {
            // Only the id of each search row is used; readCustomer runs four more queries per row,
            // and a customer that no longer exists at that point leaves null in its slot.
            Integer cid = qr.getObjects().get(x).getCustomerId();
            Customer c = this.readCustomer(cid);
            qr.getObjects().set(x, c);
        }
        
        
        return qr;
    }
    
    /**
     * Returns null when no customer row exists; otherwise fills the base fields from the row and
     * then loads phones, addresses and emails, each ordered by its sort column.
     */
    public Customer readCustomer( Integer customerId ) throws SQLException, JTBException
    {
        Customer c = new Customer();
        BaseStringMap bsm = connection.queryBsm("select * from customer__customer where customer_id = ?", new Object[]{ customerId });
        if( bsm == null ) {
            return null;
        }
        c.setBaseStringMap(bsm);
        List<Phone> phones = this.queryToList(Phone.class, "select * from customer__phone where customer_id = ? order by sort", new Object[]{ customerId });
        List<Address> ads = this.queryToList( Address.class, "select * from customer__address where customer_id = ? order by sort", new Object[]{ customerId });
        List<Email> mails = this.queryToList( Email.class, "select * from customer__email where customer_id = ? order by sort", new Object[]{ customerId });
        c.setPhones(phones);
        c.setAddresses(ads);
        c.setEmails(mails);
        return c;
    }
    
    /**
     * A null id gives null, and an id with no row gives a placeholder such as customer-42, so any
     * non-null id yields a printable name.
     */
    public String getCustomerName( Integer customerId ) throws SQLException, JTBException
    {
        if( customerId == null ) {
            return null;
        }
        Customer c = this.queryToObject(Customer.class, "select * from customer__customer where customer_id = ?", new Object[]{ customerId });
        if( c != null ) {
            return c.getCustomerName();
        }
        return "customer-"+customerId;
    }
    
    public void saveCustomer( Customer c, Integer loggedIn_userId ) throws IOException, SQLException, JTBException
    {
        // isNew is taken before save, because the child rows and the activity below are keyed by
        // c.getCustomerId() as it stands after save has run.
        boolean isNew = c.getCustomerId() == null;
        
        Customer old = null;
        if( !isNew ) {
            // The stored state must be read before it is overwritten, so logChange can compare old
            // against new.
            old = this.readCustomer(c.getCustomerId());
        }
        connection.save("customer__customer", "customer_id", c);
        // Each child list is saved against the customer id, so this must follow the parent save.
        connection.saveOTM("customer__phone", "customer_id", c.getCustomerId(), c.getPhones());
        connection.saveOTM("customer__address", "customer_id", c.getCustomerId(), c.getAddresses());
        connection.saveOTM("customer__email", "customer_id", c.getCustomerId(), c.getEmails());
        
        Activity activity = new Activity();
        activity.setUserId(loggedIn_userId);
        if( isNew ) {
            activity.setShortDescription("Customer created, "+c.getCustomerName());
            activity.setCode("customer-created");
            activity.logNew( c, customerLogFields );
        } else {
            activity.setShortDescription("Customer Changed, "+c.getCustomerName());
            activity.setCode("customer-updated");
            activity.logChange(old, c, customerLogFields );
        }
        // The class name and id tie the activity to this customer record.
        activity.setRefObject( Customer.class.getName() );
        activity.setRefId( c.getCustomerId() );
        activity.setCustomerId( c.getCustomerId() );
        this.saveActivity(activity);
    }
    
    
    /**
     * Reads the customer before deleting so its name and logged fields survive for the activity
     * entry.
     */
    public void deleteCustomer( Integer customerId, Integer loggedIn_userId ) throws SQLException, JTBException, IOException
    {
        Customer c = this.readCustomer(customerId );
        
        // Child rows go first and the customer row last.
        connection.query("delete from customer__address where customer_id = ?", new Object[]{ c.getCustomerId() });
        connection.query("delete from customer__phone where customer_id = ?", new Object[]{ c.getCustomerId() });
        connection.query("delete from customer__email where customer_id = ?", new Object[]{ c.getCustomerId() });
        connection.query("delete from customer__customer where customer_id = ?", new Object[]{ c.getCustomerId() });
        
        
        // log it
        Activity activity = new Activity();
        activity.setUserId(loggedIn_userId);
        activity.setShortDescription("Customer deleted, "+c.getCustomerName());
        activity.setCode("customer-deleted");
        activity.logDelete(c,customerLogFields);
        activity.setRefObject( Customer.class.getName() );
        activity.setRefId( c.getCustomerId() );
        activity.setCustomerId( c.getCustomerId() );
        this.saveActivity(activity);
    }    
}
