/*
 * Registers per-field validation for Customer; only customerName gets a check, and every other
 * listed field is registered with a null validator.
 */
package itx.erp.customer.validator;

import itx.erp.customer.model.Customer;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class CustomerValidator extends BaseValidator<Customer> {


    public CustomerValidator() throws ContainerException {

        
        super.addValidator("customerId", null );
        super.addValidator("customerType", null);
        // Fails with a message when the name is null, empty or only whitespace, and returns null
        // when a name is present.
        super.addValidator("customerName", value -> {
            Customer c = (Customer)value;
            if( c.getCustomerName() == null || c.getCustomerName().trim().length() == 0 ) {
                return new ValidatorResult( false, "verplicht" );
            }
            return null;
        });
        super.addValidator("cocNumber", null);
        super.addValidator("vatNumber", null);
        super.addValidator("iban", null);
        super.addValidator("bic", null);
        super.addValidator("note", null );
    }
 }
