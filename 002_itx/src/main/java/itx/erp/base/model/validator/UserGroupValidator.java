/*
 * Validation rules for a user group: the id and default-selected fields are registered without a
 * check function, and the group name must be non-blank and not held by another group. The name
 * check looks for groups with the same name through GroupService and, when it passes, writes the
 * trimmed name back onto the group.
 */
package itx.erp.base.model.validator;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.UserGroup;
import itx.erp.base.service.GroupService;

import belnorix.db.common.QueryResult;
import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.MapUtil;

public class UserGroupValidator extends BaseValidator<UserGroup> {
	protected GroupService groupService = ErpObjectContainer.getInstance().getGroupService();
	
	public UserGroupValidator() throws ContainerException {

		super.addValidator("userGroupId", null);
		super.addValidator("default_selected", null);

		super.addValidator("group_name", (Object object) -> {
			UserGroup ug = (UserGroup) object;
			String n = ug.getGroupName();
			if ( n == null ) return new ValidatorResult(false, "verplicht");
			n = n.trim();
			if ( n.length() == 0 ) return new ValidatorResult(false, "verplicht");
			try {
				QueryResult<UserGroup> qr = groupService.searchGroups(MapUtil.createStringObjectMap("group_name", ug.getGroupName()));
				for ( UserGroup ug2 : qr.getObjects()) {
					// A new group (no id) fails on any match. An existing group passes only when
					// each match is itself: group 5 taking a name held by group 7 fails with (2).
					if ( ug.getUserGroupId() == null ) return new ValidatorResult(false, "groepsnaam reeds in gebruik (1)");
					if ( ! ug.getUserGroupId().equals(ug2.getUserGroupId()) ) return new ValidatorResult(false, "groepsnaam reeds in gebruik (2)");
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
			ug.setGroupName(n);
			return null;
		});
	}
}
