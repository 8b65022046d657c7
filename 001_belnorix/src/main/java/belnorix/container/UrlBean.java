/*
 * Holds one parsed url entry: its path, the name of the bean it refers to, and any extra
 * attributes in a property map. Values arrive as strings or, for auth, as a Boolean, and the typed
 * getters accept either.
 */
package belnorix.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import belnorix.util.BooleanUtil;

/**
 * Holder for parsed url tag / info
 *
 */
public class UrlBean
{
	protected String path;                    // the url
	protected String ref;                     // Referenced bean
	protected Map<String,Object> properties = new ConcurrentHashMap<String,Object>();     // Additional properties/attributes

	public UrlBean()
	{
		
	}
	
	
	public String getPath(){
		return path;
	}
	
	
	public void setPath(String path){
		this.path=path;
	}
	
	
	public String getRef(){
		return ref;
	}
	
	
	public void setRef(String ref){
		this.ref=ref;
	}
	

	
	public void setProperty(String k,Object p){
		properties.put(k,p);
	}
	
	
	public Object getProperty(String k){
		return properties.get(k);
	}
	
	
	public String getPropertyString(String k)
	{
		Object o = properties.get(k);
		if(o == null)
			return null;

		return (o instanceof String) ? (String)o : o.toString();
	}
	
	
	/**
	 * A missing key reads as false; a stored Boolean is returned directly and anything else is
	 * judged by BooleanUtil from its string form.
	 */
	public Boolean getPropertyBool(String k)
	{
		Object o = properties.get(k);
		if(o == null)
			return false;
		
		if(o instanceof Boolean)
			return (Boolean)o;

		return BooleanUtil.isTrue(o.toString());
	}
}
