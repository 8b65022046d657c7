/*
 * Manual check of change logging and object-to-map flattening against a live customer record. It
 * edits a second read of customer 1, records the field differences as an Activity and saves it,
 * then prints the flattened fields and exits.
 */
package itx.erp;

import itx.erp.base.model.UserGroup;
import itx.erp.base.model.Activity;
import itx.erp.customer.model.Customer;
import itx.erp.customer.model.Email;
import itx.erp.customer.service.CustomerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.util.ObjectToMapUtil;

public class TestApp {

	public TestApp() {

	}

	public void run() throws Exception {
		List<UserGroup> ugs = new ArrayList<>();
		ugs.add(new UserGroup(2, "test"));
		ugs.add(new UserGroup(1, "test"));

		ErpObjectContainer oc = ErpObjectContainer.getInstance();
		CustomerService cs = oc.getCustomerService();
		
		// Read twice; only the second result is edited, and the pair is passed to logChange as
		// before and after.
		Customer c1 = cs.readCustomer(1);
		Customer c2 = cs.readCustomer(1);
		c2.setCustomerName("blabla");
		c2.getEmails().add(new Email("tester@mail.example", "jojo"));
		c2.getEmails().add(new Email("info@mail.example", null));
		c2.getMymap().put("bla", "hoho");
		
		Activity l = new Activity();
		l.setShortDescription("Customer changed");
		// Dotted paths name fields inside collections, such as each email's address.
		l.logChange(c1, c2, "customerType",
				"customerName",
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
				"addresses.note");
		
		cs.saveActivity(l);
		
		ObjectToMapUtil otm = new ObjectToMapUtil(c2);
		otm.addFields(new String[] {
				"customerType",
				"customerName",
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
				"addresses.note"});
		// The second batch repeats several fields and adds a path into mymap, whose bla entry was
		// set above.
		otm.addFields(new String[] {"customerName",
				"emails.emailAddress",
				"customerType",
				"emails.description", "mymap.bla"});
		
		Map<String, Object> m = otm.map();
		for(String k : m.keySet()) {
			System.out.println("Test: "+k + "\t"+m.get(k));
		}
		
		
		
		// Ends the JVM after printing, so main's catch only sees failures from before this point.
		System.exit(0);
	}
	
	public String getTestVal() {
		return "blabla";
	}

	public static void main(String[] args) {
		try {
			TestApp a = new TestApp();
			a.run();
		} catch (Exception ex) {
			// noinspection CallToPrintStackTrace
			ex.printStackTrace();
		}
	}

}
