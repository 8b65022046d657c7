/*
 * Registers field checks for articles. The short description is required, and the maximum bookable
 * count is checked only when overbooking is allowed.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.Article;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

public class ArticleValidator extends BaseValidator<Article>
{
	public ArticleValidator() throws ContainerException
	{
		super.addValidator("articleId", null);
		
		super.addValidator("articleCode", null);
		super.addValidator("shortDescription", (given) -> {
			Article c = (Article)given;
			
			if (StringUtil.isEmpty(c.getShortDescription()))
				return new ValidatorResult(false, "verplicht");
			return null;
		});		
		super.addValidator("longDescription", null);
		super.addValidator("note", null);
		
		super.addValidator("rentable", null);
		super.addValidator("overbookable", null);
		super.addValidator("maxBookable", (given) -> {
			Article c = (Article)given;
			
			// When the article is overbookable, the maximum must be -1 or at least 1, so null, 0
			// and -5 fail while -1 and 3 pass. When it is not overbookable, any value passes.
			if (c.getOverbookable() && (c.getMaxBookable() == null || (c.getMaxBookable() != -1 && (c.getMaxBookable() < 1))))
				return new ValidatorResult(false, "ongeldige waarde");
			return null;
		});
		super.addValidator("price", null);
		super.addValidator("vatId", null);
	
		super.addValidator("active", null);
	}
}
