/*
 * Registers the offer checks: an offer needs a non-blank subject, a customer id and at least one
 * line. Each check returns null when the value passes.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.Offer;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class OfferValidator extends BaseValidator<Offer>
{
	public OfferValidator() throws ContainerException
	{
		super.addValidator("offerId", null);
		
		super.addValidator("subject", (given) -> {			
			Offer c = (Offer)given;
			// Trimming makes a subject made only of spaces count as missing.
			if (c.getSubject() == null || c.getSubject().trim().length() == 0)
				return new ValidatorResult(false, "verplicht");
			return null;
		});
		
		super.addValidator("customerId", (given) -> {
			Offer c = (Offer)given;
			if (c.getCustomerId() == null)
				return new ValidatorResult(false, "verplicht");
			return null;
		});
		
		super.addValidator("lines", (given) -> {
			Offer c = (Offer)given;
			// Both a null line list and an empty one fail with "regels verplicht".
			if (c.getLines() == null || c.getLines().size() == 0)
				return new ValidatorResult(false, "regels verplicht");
			return null;
		});
		
	}
}
