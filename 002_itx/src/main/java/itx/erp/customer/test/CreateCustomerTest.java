/*
 * Fills the customer table with generated business customers until it holds 1001 rows, saving each
 * through CustomerService so child rows and activity entries are written as in normal use.
 */
package itx.erp.customer.test;

import itx.erp.ErpObjectContainer;
import itx.erp.customer.model.Address;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Phone;
import itx.erp.customer.service.CustomerService;

import java.util.ArrayList;

public class CreateCustomerTest
{
    
    public void run() throws Exception
    {
        ErpObjectContainer oc = ErpObjectContainer.getInstance();
        CustomerService cs = oc.getCustomerService();
        Integer count = cs.getConnection().queryValue("select count(*) from customer__customer", Integer.class, new Object[]{});
        
        // Starts at the current row count, so count=990 creates 11 customers (x from 990 to 1000)
        // and a count of 1001 or more creates none.
        for( int x=(int)count;x<1001;x++ ) {
            // A random number from 0 to 99999 feeds the name, street number and phone, so names
            // can repeat.
            int cno = (int)(Math.random()*100000);

            Customer c = new Customer();
            c.setCustomerType("business");
            c.setCustomerName("Customer #" + cno);
            Address a1 = new Address();
            a1.setStreet("Straat");
            a1.setStreetNo(Integer.toString( cno ));
            a1.setZipcode("1234AA");
            a1.setCity("Some city");
            c.setAddresses(new ArrayList() );
            c.getAddresses().add( a1 );
            
            
            c.setPhones(new ArrayList());
            c.getPhones().add(new Phone("06"+cno, "1st") );
            // No user id is passed, so the activity entries carry none.
            cs.saveCustomer(c, null );
            System.out.println("X: "+x);
        }
    }
    public static void main( String[] args )
    {
        try {
          CreateCustomerTest t = new CreateCustomerTest();  
          t.run();
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
}
