/*
 * Gathers one access decision for a user on a ref_object and ref_id. Write access outranks read,
 * and after block() neither method changes the result.
 */
package itx.erp.base.model;

public class UserPermissionCheck {
	
	public User user;
	public String refObject;
	public Integer refId;
	public String accessMethod = null;
	public boolean blocked = false;
	

	public UserPermissionCheck(User user, String refObject, Integer refId) {
		this.user = user;
		this.refObject = refObject;
		this.refId = refId;
	}
	
	public void writable() {
		if(this.blocked) return;
		this.accessMethod = "write";
	}
	public void readable() {
		if(this.blocked) return;
		// Prevents read from downgrading an access level that is already write.
		if("write".equals(this.accessMethod)) return;
		this.accessMethod = "read";
	}
	public void block() {
		this.accessMethod = null;
		this.blocked = true;
	}
	
}
