/*
 * Validation rules for a user: six fields are registered without a check function, the username
 * must be non-blank and unused by any other user, and the email is optional but must look like an
 * address. Each check writes the trimmed value back onto the user only when it passes.
 */
package itx.erp.base.model.validator;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.User;
import itx.erp.base.service.UserService;

import belnorix.db.common.QueryResult;
import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.MapUtil;

public class UserValidator extends BaseValidator<User> {
	protected UserService userService = ErpObjectContainer.getInstance().getUserService();
	
	public UserValidator() throws ContainerException {

		super.addValidator("userId", null);
		super.addValidator("firstname", null);
		super.addValidator("lastname", null);
		super.addValidator("activated", null);
		super.addValidator("password", null);
		super.addValidator("userType", null);

		super.addValidator("username", (Object object) -> {
			User u = (User) object;
			String n = u.getUsername();
			if ( n == null )
				return new ValidatorResult(false, "verplicht");
			n = n.trim();
			if ( n.length() == 0 )
				return new ValidatorResult(false, "verplicht");
			try {
				QueryResult<User> qr = userService.searchUsers(MapUtil.createStringObjectMap("username", u.getUsername()));
				// Any match blocks a new user (no id). An existing user passes only if every match
				// carries its own id. A failed search is printed and the name is then accepted.
				for ( User u2 : qr.getObjects()) {
					if ( u.getUserId() == null ) 
						return new ValidatorResult(false, "gebruikersnaam reeds in gebruik (1)");
					if ( ! u.getUserId().equals(u2.getUserId()) )
						return new ValidatorResult(false, "gebruikersnaam reeds in gebruik (2)");
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
			u.setUsername(n);
			return null;
		});
		
		super.addValidator("email", (Object object) -> {
			User u = (User) object;
			String e = u.getEmail();
			if ( e == null )
				return null;
			e = e.trim();
			if ( e.length() == 0 )
				return null;
			String rx = "^[^@ ]+@[^@ ]+\\.[^@ ]+$";
			if ( ! e.matches(rx) )
				return new ValidatorResult(false, "ongeldig adres");
			u.setEmail(e);
			return null;
		});						
	}
}
