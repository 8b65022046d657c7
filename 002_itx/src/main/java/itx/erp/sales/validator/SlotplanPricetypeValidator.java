/*
 * Registers checks for slot plan price types. Only the name is checked, and it fails with
 * "verplicht" when empty.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.SlotplanPricetype;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

public class SlotplanPricetypeValidator extends BaseValidator<SlotplanPricetype>
{
	public SlotplanPricetypeValidator() throws ContainerException
	{
		// The id and active fields are registered with null and have no check of their own here.
		super.addValidator("slotplanPricetypeId", null);
		
		super.addValidator("name", (given) -> {
			SlotplanPricetype c = (SlotplanPricetype)given;
			
			if (StringUtil.isEmpty(c.getName()))
				return new ValidatorResult(false, "verplicht");
			return null;
		});
		
		super.addValidator("active", null);
	}
}
