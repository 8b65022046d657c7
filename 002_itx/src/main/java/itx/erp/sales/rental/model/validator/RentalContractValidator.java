/*
 * Checks a rental contract before use: each rule is registered under a field name and returns a
 * failed result with a message, or null when that field passes.
 */
package itx.erp.sales.rental.model.validator;

import itx.erp.sales.rental.model.RentalContract;

import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class RentalContractValidator extends BaseValidator<RentalContract>
{

	public RentalContractValidator()
	{
		super.addValidator("customerId", (r) ->
		{
			RentalContract rc = (RentalContract)r;
			if(rc.getCustomerId() == null)
				return new ValidatorResult(false, "customerId not set");
			return null;
		});
		
		super.addValidator("lines", (r) ->
		{
			RentalContract rc = (RentalContract)r;
			// A null list and an empty list both fail, so a contract needs at least one line.
			if(rc.getLines() == null || rc.getLines().size() == 0)
				return new ValidatorResult(false, "No contract lines");
			return null;
		});
	}
}
