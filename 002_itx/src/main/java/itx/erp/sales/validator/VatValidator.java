/*
 * Registers checks for VAT entries: a description and a percentage are required, and only a
 * visible entry may be the default.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.Vat;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

public class VatValidator extends BaseValidator<Vat>
{
	public VatValidator() throws ContainerException
	{
		super.addValidator("vatId", null);
		
		super.addValidator("description", (given) -> {
			Vat c = (Vat)given;
			
			if (StringUtil.isEmpty(c.getDescription()))
				return new ValidatorResult(false, "verplicht");
			return null;
		});
		
		super.addValidator("percentage", (given) -> {
			Vat c = (Vat)given;
			
			// Only a null percentage fails, so a percentage of zero passes.
			if (c.getPercentage() == null)
				return new ValidatorResult(false, "verplicht");
			return null;
		});
		
		super.addValidator("visible", null);
		
		super.addValidator("defaultSelected", (given) -> {
			Vat c = (Vat)given;
			
			// An entry that is hidden and also marked as default fails; a visible default, or a
			// hidden entry that is not the default, passes.
			if (c.isDefaultSelected() && !c.isVisible())
				return new ValidatorResult(false, "ongeldige waarde");
			return null;
		});
		
	}
}
