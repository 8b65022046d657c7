/*
 * Registers field checks for article groups. Only the group name is checked, and it fails with
 * "verplicht" when empty.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.ArticleGroup;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

public class ArticleGroupValidator extends BaseValidator<ArticleGroup>
{
	public ArticleGroupValidator() throws ContainerException
	{
		// Fields passed with null get no check of their own in this constructor.
		super.addValidator("articleGroupId", null);
		
		super.addValidator("groupName", (given) ->
		{
			ArticleGroup c = (ArticleGroup)given;
			
			if (StringUtil.isEmpty(c.getGroupName()))
				return new ValidatorResult(false, "verplicht");
			return null;
		});
		
		super.addValidator("active", null);
	}
}
