/*
 * One pipeline step; it continues the chain by calling the list's next.
 */
package itx.core.web.filter;

public interface RequestFilter {

	public void execute(RequestFilterList rfl) throws Exception;
	
}
