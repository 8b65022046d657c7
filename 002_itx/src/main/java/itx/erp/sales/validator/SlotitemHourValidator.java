/*
 * Registers checks for hour slot items: the start time must have the form of a clock time, and the
 * duration must lie within a fixed range.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.SlotitemHour;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class SlotitemHourValidator extends BaseValidator<SlotitemHour>
{
	public SlotitemHourValidator() throws ContainerException
	{
		super.addValidator("slotitemId", null);
		
		super.addValidator("startTime", (given) -> {
			SlotitemHour si = (SlotitemHour)given;
			// Needs exactly two digits, a colon and two digits, so "09:30" passes but "9:30" and
			// null fail.
			if (si.getStartTime() == null || !si.getStartTime().matches("^\\d{2}:\\d{2}$"))
				return new ValidatorResult(false, "Ongeldige waarde");
			return null;
		});
		
		super.addValidator("duration", (given) -> {
			SlotitemHour si = (SlotitemHour)given;
			// Accepts 0 up to and including 864000 (10*24*60*60); null and negative values fail.
			if (si.getDuration() == null || si.getDuration() < 0 || si.getDuration() > (10*24*60*60))
				return new ValidatorResult(false, "Ongeldige waarde");
			return null;
		});
	}
}
