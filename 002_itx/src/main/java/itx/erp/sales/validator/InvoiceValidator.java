/*
 * Registers the invoice checks: an invoice needs a non-blank subject, a customer id and at least
 * one line. Each check returns null when the value passes.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.Invoice;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class InvoiceValidator extends BaseValidator<Invoice>
{
	public InvoiceValidator() throws ContainerException
	{
		super.addValidator("invoiceId", null);
		
		super.addValidator("subject", (given) -> {			
			Invoice c = (Invoice)given;
			// Trimming makes a subject made only of spaces count as missing.
			if (c.getSubject() == null || c.getSubject().trim().length() == 0)
				return new ValidatorResult(false, "verplicht");
			return null;
		});
		
		super.addValidator("customerId", (given) -> {
			Invoice c = (Invoice)given;
			if (c.getCustomerId() == null)
				return new ValidatorResult(false, "verplicht");
			return null;
		});
		
		super.addValidator("lines", (given) -> {
			Invoice c = (Invoice)given;
			// Both a null line list and an empty one fail with "regels verplicht".
			if (c.getLines() == null || c.getLines().size() == 0)
				return new ValidatorResult(false, "regels verplicht");
			return null;
		});
		
	}
}
