/*
 * Reads an XML configuration into three registries: plain settings, bean definitions and
 * URL-to-bean mappings. Beans are then built by reflection only when asked for. parseXml fills the
 * maps. getBean creates a bean on first request through initBean, which constructs it, applies its
 * properties through setObjectProperty and runs its init functions. References between beans
 * recurse back into getBean, and a set of names under construction stops cycles. doAutostart must
 * run after parsing, since it only walks definitions already stored.
 */
package belnorix.container;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import belnorix.exception.ContainerException;
import belnorix.util.AppLogger;
import belnorix.util.BooleanUtil;
import belnorix.util.NumberUtil;
import belnorix.util.ObjectUtil;
import belnorix.util.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Simple container that instantiates beans and sets properties defined in an XML file
 * 
 */
public class ObjectContainer {
	
	
	/**
	 * Shared container returned by getInstance, created on first call with no path.
	 */
	protected static ObjectContainer instance = null;
	protected String path;
	/**
	 * Values from the settings section, keyed by property name; read by getProperty and by
	 * "config." refs.
	 */
	protected Map<String,String> settings = new ConcurrentHashMap<String,String>();
	/**
	 * URL mappings keyed by their path attribute; a later url with the same path replaces the
	 * earlier one.
	 */
	protected Map<String,UrlBean> urls = new ConcurrentHashMap<String,UrlBean>();
	/**
	 * Parsed bean definitions keyed by bean name; nothing here is instantiated until getBean asks
	 * for it.
	 */
	protected Map<String,ContainerBean> mapBeans = new ConcurrentHashMap<String,ContainerBean>();
	/**
	 * Names of beans whose initBean call is in progress; meeting a name here again means the bean
	 * depends on itself, directly or through other beans.
	 */
	protected Map<String,Boolean> beansStartedInstantiating = new ConcurrentHashMap<String,Boolean>();
	/**
	 * Finished beans keyed by name, so getBean builds each bean once and then returns the same
	 * object.
	 */
	protected Map<String,Object> beansInstantiated = new ConcurrentHashMap<String,Object>();
	
	
	public ObjectContainer()
	{
		
	}
	
	
	public ObjectContainer(String path)
	{
		this();
		this.path = path;
	}
	
	
	/**
	 * After the bean-holder has been created, parse it
	 * @throws ContainerException 
	 */
	public void parseXml() throws ContainerException
	{	
		try
		{
			// With path unset (default constructor or getInstance), the file cannot be opened, and
			// that exception, like any other here, is wrapped in a ContainerException.
			parseXml(path);
		} catch(Exception ex) {
			throw new ContainerException(ex);
		}		
	}
	
	
	/**
	 * Load and parse the XML Settings file
	 * @throws ContainerException 
	 */
	public void parseXml(String xmlPath) throws ContainerException,IOException
	{
		// The stream is closed whether parsing succeeds or fails; a missing file surfaces as an
		// IOException rather than a ContainerException.
		try (FileInputStream is = new java.io.FileInputStream(xmlPath)) {
			parseXml(is);
		}
		
	}
	
	
	/**
	 * Load and parse the XML Settings file
	 * @throws ContainerException 
	 */
	public void parseXml(InputStream isXml) throws ContainerException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc;
		try
		{
			//Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder b = dbf.newDocumentBuilder();
			// Any parser setup or parse failure is wrapped in ContainerException, so callers see a
			// single exception type for malformed XML.
			doc = b.parse(isXml);
		} catch(Exception ex) {
			throw new ContainerException(ex);
		}

		// The document's first child node is taken as the configuration root, and only its direct
		// children are examined.
		Node nodeConfig = doc.getFirstChild();
		
		NodeList nlConfigItems = nodeConfig.getChildNodes();
	
		// Three separate passes handle settings, then beans, then urls, whatever order the
		// sections appear in; a section given twice is parsed twice, and later entries overwrite
		// earlier ones in the maps.
		for(int x=0;x<nlConfigItems.getLength();x++)
		{
			if("settings".equals(nlConfigItems.item(x).getNodeName()))
				parseSettings(nlConfigItems.item(x));
		}
			
		
		for(int x=0;x<nlConfigItems.getLength();x++)
		{
			if("beans".equals(nlConfigItems.item(x).getNodeName()))
				parseBeans(nlConfigItems.item(x));
		}
		
	
		
		for(int x=0;x<nlConfigItems.getLength();x++)
		{
			if("urls".equals(nlConfigItems.item(x).getNodeName()))
				parseUrls(nlConfigItems.item(x));
		}
				
	}
	
	
	public void doAutostart() throws ContainerException
	{
		// Hash map key order is not document order, so auto-start beans may be created and
		// initialised in any order; beans pulled in only as dependencies are built but get init()
		// only if they are marked auto-start themselves.
		for(String k : mapBeans.keySet())
		{
			ContainerBean cb = mapBeans.get(k);
			if(cb.isAutoStart())
			{
				//Instance the bean if not already done so
				Object o = getBean(cb.getName());
				// Because getBean returns the cached object, calling doAutostart a second time
				// calls init() again on the same instances.
				if(o instanceof BeanEventListener)
				{
					((BeanEventListener)o).init();
				}
			}
		}
	}
	
	/**
	 * Stores each property child with a name attribute as a string setting; unnamed properties are
	 * ignored and a repeated name keeps the last value.
	 */
	protected void parseSettings(Node nodeSettings)
	{
		NodeList props = nodeSettings.getChildNodes();
		for(int x=0;x<props.getLength();x++)
		{
			Node p = props.item(x);
			if("property".equals(p.getNodeName()))
			{
				NamedNodeMap m = p.getAttributes();
				Node name = m.getNamedItem("name");
				if(name != null)
				{
					String propName = name.getNodeValue();
					String propValue = nodePropertyValue(p);					
					settings.put(propName, propValue);
				}
			}
		}		
	}
	
	
	/**
	 * Each url element needs both path and ref; entries missing either are reported on standard
	 * error and skipped rather than failing the parse.
	 */
	protected void parseUrls(Node nodeSettings)
	{
		NodeList props = nodeSettings.getChildNodes();
		for(int x=0;x<props.getLength();x++)
		{
			Node p = props.item(x);
			if("url".equals(p.getNodeName()))
			{
				NamedNodeMap m = p.getAttributes();
				if(m.getNamedItem("path") == null)
				{
					System.err.println("<url>, path not set, skipping..");
					continue;
				}
				
				if(m.getNamedItem("ref") == null)
				{
					System.err.println("<url>, ref not set, skipping..");
					continue;
				}
				
				String propPath = m.getNamedItem("path").getNodeValue();
				String propRef = m.getNamedItem("ref").getNodeValue();
				
				
				
				UrlBean b = new UrlBean();
				b.setPath(propPath);
				b.setRef(propRef);
				
				Node nauth = m.getNamedItem("auth");
				if(nauth != null)
				{
					// auth is stored as a Boolean while every other attribute stays a raw string;
					// UrlBean.getPropertyBool accepts both forms.
					b.setProperty("auth", BooleanUtil.isTrue(nauth.getNodeValue()));					
				}
				
				//Set other, any in addition
				for(int y=0;y<m.getLength();y++)
				{
					Node urlAttr = m.item(y);
					if(urlAttr.getNodeName() == null)					
						continue;
					
					// Attributes already mapped to fields or converted above are skipped so they
					// are not stored again as plain strings. Example: path="/a" ref="h"
					// method="GET" yields path "/a", ref "h" and a single extra property
					// method="GET".
					if("auth".equals(urlAttr.getNodeName()))
						continue;
					
					if("path".equals(urlAttr.getNodeName()))
						continue;
					
					if("ref".equals(urlAttr.getNodeName()))
						continue;
					
					String attrname = urlAttr.getNodeName();
					String attrval = urlAttr.getNodeValue();
					b.setProperty(attrname, attrval);					
				}
				
				if(urls.containsKey(propPath))
				{
					System.err.println("Warning, duplicatie path: " + propPath);
				}
				urls.put(propPath,b);
			}
		}		
	}
	
		
	/**
	 * A value attribute takes precedence; otherwise the element's whole text content is used,
	 * nested elements' text included. Example: a property whose body is " 8080 " yields "8080"
	 * after trimming. An element with no children gives an empty string, not null.
	 */
	protected String nodePropertyValue(Node n)
	{
		NamedNodeMap m = n.getAttributes();
		String propValue = null;
		Node val = m.getNamedItem("value");
		if(val != null)
		{
			propValue = val.getNodeValue();
		} else {
			//Gets content of all text-area's and/or elements (Could get messy)
			propValue = n.getTextContent(); 
		}
		
		if(propValue != null)
			propValue = propValue.trim();
		
		return propValue;
	}
	
	
	
	/**
	 * Only bean children are read; each goes to parseBean, which registers it by name.
	 */
	protected void parseBeans(Node beansParent) throws ContainerException
	{
		NodeList nlBeans = beansParent.getChildNodes();
		for(int x=0;x<nlBeans.getLength();x++)
		{
			if("bean".equals(nlBeans.item(x).getNodeName()))
			{
				parseBean(nlBeans.item(x));
			}
		}
	}
	
	/**
	 * Builds one ContainerBean from a bean element: attributes give name, class, object factory
	 * and auto-start flag, while property, constructor and init-function children supply setter
	 * values, constructor arguments and method calls. Whitespace text and comments are skipped,
	 * and any other element only prints a warning.
	 */
	protected void parseBean(Node b) throws ContainerException
	{
		NamedNodeMap attrs = b.getAttributes();
		// auto-start defaults to false when the attribute is absent.
		Boolean autoStart = false;
		String beanName = null;
		String clazz = null;
		String objectFactory = null;
	
		if(attrs.getNamedItem("name") != null) 
			beanName = attrs.getNamedItem("name").getNodeValue();
		
		if(attrs.getNamedItem("class") != null)
			clazz = attrs.getNamedItem("class").getNodeValue();
		
		if(attrs.getNamedItem("object-factory") != null)
			objectFactory = attrs.getNamedItem("object-factory").getNodeValue();
		
		if(attrs.getNamedItem("auto-start") != null)
			autoStart = BooleanUtil.isTrue(attrs.getNamedItem("auto-start").getNodeValue());
		
		ContainerBean bean = new ContainerBean();
		bean.setName(beanName);
		bean.setClazz(clazz);
		bean.setObjectFactory(objectFactory);
		bean.setAutoStart(autoStart);
		
		NodeList nlSub = b.getChildNodes();
				
		for(int y=0;y<nlSub.getLength();y++)
		{
			Node n = nlSub.item(y);
			boolean propNodeHit = false;
			if("#text".equals(n.getNodeName()) || ("#comment".equals(n.getNodeName())))
			{
				continue;
			}
			
			
			/*
			 * Setter
			 */
			if("property".equals(n.getNodeName()))
			{
				propNodeHit = true;
				String propertyName=null;
				String value=null;
				String ref=null;
				
				NamedNodeMap propAttrs = n.getAttributes();
				if(propAttrs.getNamedItem("name") == null)
				{
					// A setter property without a name is silently skipped, unlike constructor and
					// init-function properties, which abort parsing.
					continue;
				}
					
				propertyName= propAttrs.getNamedItem("name").getNodeValue();
				// For a property holding a stringlist this is the list's concatenated text;
				// setObjectProperty checks ref and stringlist before value, so that text is not
				// what gets set.
				value = nodePropertyValue(n);//EVALUATES THE XML/SGML TAG
				
				if(propAttrs.getNamedItem("ref")!=null)
					ref = propAttrs.getNamedItem("ref").getNodeValue();

				if(propAttrs.getNamedItem("object-factory") != null)
					objectFactory = propAttrs.getNamedItem("object-factory").getNodeValue();

				NodeList childs = n.getChildNodes();
				List<String> stringlist = null;
				// If several stringlist children exist, only the last one is kept.
				for(int x=0;x<childs.getLength();x++)
				{
					if("stringlist".equals(childs.item(x).getNodeName()))
					{
						stringlist = parseStringList(childs.item(x));
					}
				}


				
				ContainerBean.Property cbp = new ContainerBean.Property();
				cbp.setName(propertyName);
				cbp.setValue(value);
				cbp.setRef(ref);
				cbp.setStringlist(stringlist);
				bean.setSetting(propertyName, cbp);					
			}
			
			
			/*
			 * Constructor
			 */
			if("constructor".equals(n.getNodeName()))
			{
				propNodeHit = true;
				NodeList nlConstructorProps = n.getChildNodes();
				
				// Constructor arguments are added in document order; name and type are both
				// required, and a missing one aborts the whole parse with a ContainerException.
				for(int z=0;z<nlConstructorProps.getLength();z++)
				{
					Node n2 = nlConstructorProps.item(z);
					if("property".equals(n2.getNodeName()))
					{
						String name=null,type=null,value=null,ref=null;

						NamedNodeMap propAttrs = n2.getAttributes();
						//Validation
						if(propAttrs.getNamedItem("name") == null)
						{
							throw new ContainerException("Error: name not found on property bean \"" + bean.getName() + "\"");
						}
						if(propAttrs.getNamedItem("type") == null)
						{
							throw new ContainerException("Error: type mandatory on constructor property, bean \"" + bean.getName() + "\"");
						}
						

						name = propAttrs.getNamedItem("name").getNodeValue();
						type = propAttrs.getNamedItem("type").getNodeValue();
						value = nodePropertyValue(n2);
						
						if(propAttrs.getNamedItem("ref")!=null)
							ref = propAttrs.getNamedItem("ref").getNodeValue();
												
						ContainerBean.Property cbp = new ContainerBean.Property();
						cbp.setName(name);
						cbp.setType(type);
						cbp.setValue(value);
						cbp.setRef(ref);
						bean.addConstructorProperty(cbp);
					}
				}
			}
			
			/*
			 * Init-Function (Function Call Constructor/Setter)
			 */
			if("init-function".equals(n.getNodeName()))
			{
				propNodeHit = true;
				
				NamedNodeMap ifAttrs = n.getAttributes();
				String funcName = ifAttrs.getNamedItem("name").getNodeValue();
				ContainerBean.InitFunction initFunc = new ContainerBean.InitFunction(funcName);
				
				NodeList nlInitFuncProps = n.getChildNodes();
				// Properties of an init function follow the same rules as constructor arguments:
				// name and type required, added in document order.
				for(int z=0;z<nlInitFuncProps.getLength();z++)
				{
					Node n2 = nlInitFuncProps.item(z);
					
					if("property".equals(n2.getNodeName()))
					{
						String name=null,type=null,value=null,ref=null;

						NamedNodeMap propAttrs = n2.getAttributes();
						//Validation
						if(propAttrs.getNamedItem("name") == null)
						{
							throw new ContainerException("Error: name not found on property bean \"" + bean.getName() + "\"");
						}
						if(propAttrs.getNamedItem("type") == null)
						{
							throw new ContainerException("Error: typenot found on property bean \"" + bean.getName() + "\"");
						}						
				
						name = propAttrs.getNamedItem("name").getNodeValue();
						type = propAttrs.getNamedItem("type").getNodeValue();
						value = nodePropertyValue(n2);
						
						if(propAttrs.getNamedItem("ref")!=null)
							ref = propAttrs.getNamedItem("ref").getNodeValue();
											
						ContainerBean.Property cbp = new ContainerBean.Property();
						cbp.setName(name);
						cbp.setType(type);
						cbp.setValue(value);
						cbp.setRef(ref);
						initFunc.addProperty(cbp);							
					}
				}
				
				bean.addInitFunctions(initFunc);
			}
			
			// propNodeHit records whether the child matched any known element; unmatched names
			// only produce a warning.
			if(!propNodeHit)
			{
				System.err.println("Unknown node: " + beanName + ": " + n.getNodeName());
			}
		}
		
		// A bean whose name is already registered replaces the earlier definition.
		if(mapBeans.containsKey(bean.getName()))
			System.err.println("Warning: overwriting existing bean: " + bean.getName());
		
		mapBeans.put(bean.getName(), bean);
	}
	
	
	/**
	 * Parse this node as a string list
	 * Example:
	 * &lt;stringlist trim="true|false"&gt;
	 * 		&lt;string&gt;HELLO&lt;/string&gt;
	 * 		&lt;string&gt;HELLO1&lt;/string&gt;
	 * &lt;/stringlist&gt;
	 * @param n
	 * @return 
	 */
	public List<String> parseStringList(Node n)
	{
		// Collects the text of each direct string child in order; trim set true (as judged by
		// BooleanUtil) trims each entry, otherwise " a " stays " a ". Other children are ignored,
		// and an empty stringlist gives an empty list, never null.
		List<String> list = new ArrayList<String>();
		
		Node ntrim = n.getAttributes().getNamedItem("trim");
		boolean autotrim=false;
		if(ntrim != null)
		{
			if(BooleanUtil.isTrue(ntrim.getNodeValue()))
				autotrim=true;
		}
		
		NodeList childs = n.getChildNodes();
		for(int x=0;x<childs.getLength();x++)
		{
			Node nc = childs.item(x);
			if("string".equals(nc.getNodeName()))
			{
				String v = nc.getTextContent();
				if(autotrim)
				{
					v = v.trim();
				}
				list.add(v);
			}
		}
		
		return list;
	}
	
	
	/**
	 * Return instance of a named bean
	 * @param name
	 * @return 
	 * @throws ContainerException 
	 */
	public synchronized Object getBean(String name) throws ContainerException
	{
		//Special beanName
    	if("this".equals(name))
    	{
    		return this;
    	}
		
		
		
		// The method is synchronized, and the same thread re-enters it while resolving references,
		// so dependencies are built inside the outer bean's initBean. Example: if A refers to B,
		// getBean("A") runs initBean("A"), whose property step calls getBean("B"), and B is cached
		// before A.
		if(!beansInstantiated.containsKey(name))
		{
			Object bean = initBean(name);
			beansInstantiated.put(name,bean);
		}
		

		return beansInstantiated.get(name);
	}
	
		
	/**
	 * Initializes a bean
	 * @param name
	 * @return
	 */
	protected Object initBean(String name) throws ContainerException
	{
		AppLogger.log("initBean(" + name + ")");
		// A name still marked here means the bean was requested again while being built. Example:
		// A refers to B and B to A; building A marks A, building B marks B, B then asks for A,
		// which is not cached yet, so this check throws.
		if(beansStartedInstantiating.containsKey(name))
			throw new ContainerException("Bean loop detected: " + name);
		
		beansStartedInstantiating.put(name, true);
		
		ContainerBean cb = mapBeans.get(name);
		if(cb == null)
		{
			throw new ContainerException("Bean not found: " + name);
		}
		
		String strClazz = cb.getClazz();
		Class clazz;
		try {
			clazz = Class.forName(strClazz);
		} catch(Exception ex){
			throw new ContainerException(ex);
		}

		//Prepare object
		Object obj = null;
		
		// With an object factory, the factory is created through its public no-argument
		// constructor and createObject supplies the bean; the class attribute is still loaded
		// above and is the class searched for init functions.
		if(cb.hasObjectFactory())
		{
			//ObjectFactory... create new one
			try
			{
				Class clazzFactory = Class.forName(cb.getObjectFactory());
				BeanFactory bf = (BeanFactory)clazzFactory.getConstructor().newInstance();
				obj = bf.createObject();
			} catch(Exception e){
				throw new ContainerException(e);
			}
						
		} else {
			//Normal constructor flow..
			Constructor c = cb.lookupConstructor(clazz);		
			if(c == null)
				throw new ContainerException("Constructor not found for: " + name);
			
			Object[] params = cb.constructor.asParams();		
	
			try
			{
				obj = c.newInstance(params);
			} catch(Exception e){
				throw new ContainerException(e);
			}		
		}

		//Set properties
		Map<String, ContainerBean.Property> props = cb.getSettings();		
		// Properties are applied before any init function runs, so init functions see the
		// configured values.
		for(String propName : props.keySet())
		{
			ContainerBean.Property prop = props.get(propName);
			setObjectProperty(obj,prop);
		}

		//Init-functions ..
		for(ContainerBean.InitFunction func : cb.getInitFunctions())
		{
			// Functions are looked up on the declared class, not on the object's runtime class.
			Method m = func.lookupFunction(clazz);
			if(m == null)
			{
				throw new ContainerException("Function not found for: " + name + "::" + func.getFunctionName());
			}
			try
			{
				m.invoke(obj, func.asParams());
			} catch(Exception ex) {
				ex.printStackTrace();
				throw new ContainerException(ex);
			}
		}
		
		AppLogger.log("Bean created, removing.. " + name);
		// The in-progress mark is cleared only after construction, properties and init functions
		// have all succeeded.
		beansStartedInstantiating.remove(name);

		return obj;
	}
	

	/**
	 * Set a property on an object
	 * @param obj
	 * @param prop
	 */
	public void setObjectProperty(Object obj,ContainerBean.Property prop) throws ContainerException
	{
		//Set value of property..
		Object val = null;
		// setNull marks an explicit ref="null", the only way to pass null to a setter; any other
		// null value is an error. A ref, when present, outranks both stringlist and value.
		boolean setNull = false;
		if(prop.getRef() != null)
		{
			// A dotted ref reads a property of another bean: "db.url" builds or fetches bean "db"
			// and calls its getter named "get" plus camelify("url"). Only the first dot splits, so
			// "a.b.c" asks bean "a" for property "b.c".
			if(prop.ref.indexOf('.') != -1)
			{
				String beanname = prop.ref.substring(0,prop.ref.indexOf('.'));
				String propname = prop.ref.substring(prop.ref.indexOf('.')+1);
				
				//We need to make sure the bean has started creation process before we fetch something from it
				//as this will be based on this "half-bean"
				Object o = getBean(beanname);
				String getFunc = "get" + StringUtil.camelify(propname);
				try
				{
					val = o.getClass().getMethod(getFunc).invoke(o);
				} catch(Exception e) {
					throw new ContainerException("Property \""+propname+"\" not found for bean \"" + obj.getClass().getName() + "\"");
				}
			} else {
				if("null".equals(prop.getRef()))
				{
					val=null;
					setNull=true;
				} else if(prop.getRef().startsWith("config.")) {
					String propName = prop.getRef().substring("config.".length());
					val = getProperty(propName);
				} else {
					// Any other ref is a bean name, built on demand.
					val = getBean(prop.getRef());
				}
			}
			
		} else if(prop.getStringlist() != null) {
			val = prop.getStringlist();
		} else {
			val = prop.getValue();
		}

		//Used for empty/null values:
		if(!setNull)
		{
			if(val == null)
				throw new ContainerException("Property mapping failed, value not found: " + obj.getClass() + "::" + prop.getName());
		}
		
		//now we should be able to invoke
		String setFunc = "set" + StringUtil.camelify(prop.getName());
		Method m;
		
		// Only public methods, inherited ones included, named "set" plus camelify(name) with one
		// parameter qualify; the first one getMethods returns is used and no other overload is
		// tried, because each branch below returns or throws.
		for(Method mm : obj.getClass().getMethods())
		{
			if(mm.getParameterCount() != 1)
				continue;
			
			if(!setFunc.equals(mm.getName()))
				continue;
			
			m = mm;
			
			if(setNull)
			{
				//Hack, clear value..
				try
				{
					Object[] invokeParams = new Object[1];
					invokeParams[0] = null;
					m.invoke(obj, invokeParams);
					return;
				}catch(Exception e){
					throw new ContainerException(e);
				}
				
			}
			
			//check for primitive-type mismatch..
			Parameter[] params = m.getParameters();
			// A value that fits the parameter type is passed unchanged; otherwise it is cast to
			// String and converted by ObjectUtil.castStringToType. Example: setPort(int) with
			// "8080" fails the check, since int.class does not accept String, and goes through
			// conversion; a bean or list of the wrong type fails at the cast with a
			// ContainerException.
			if(params[0].getType().isAssignableFrom(val.getClass()))
			{
				try
				{
					m.invoke(obj, val);
					return;
				}catch(Exception e){
					throw new ContainerException(e);
				}
			} else {
				try
				{
					val = ObjectUtil.castStringToType((String)val, params[0].getType());
					m.invoke(obj, val);
					return;
				}catch(Exception e){
					throw new ContainerException(e);
				}
			}
		}
		
		// Reached only when no one-parameter setter with that name exists.
		throw new ContainerException("Property mapping failed: " + obj.getClass() + "::" + prop.getName());
	}
	
	
	/**
	 * Returns the trimmed string from the settings section, or null when no such setting was
	 * parsed.
	 */
	public String getProperty(String propName)
	{
		if(settings.containsKey(propName))
			return settings.get(propName);
		else 
			return null;
	}
	
	
	/**
	 * null when the setting is absent; otherwise whatever NumberUtil.tryParseInt makes of the
	 * text.
	 */
	public Integer getPropertyInt(String propName)
	{
		String p = getProperty(propName);
		if(p==null)
			return null;
		return NumberUtil.tryParseInt(p);
	}
	
	
	/**
	 * An absent setting reads as false rather than null, unlike getPropertyInt.
	 */
	public Boolean getPropertyBool(String propName)
	{
		String p = getProperty(propName);
		if(p==null)
			return false;
			
		return BooleanUtil.isTrue(p);
	}
	
	
	/**
	 * The instance has no path, so it must be filled through parseXml(String) or
	 * parseXml(InputStream).
	 */
	public static ObjectContainer getInstance(){
		if(instance == null)
		{
			instance = new ObjectContainer();
		}
		return instance;
	}
	
	/**
	 * Get a input stream to a resource
	 * @param p
	 * @return
	 */
    public InputStream getResourceAsInput(String p)
    {
    	// A relative name resolves against this class's package first; if nothing is found it is
    	// retried under /src from the classpath root, so "conf/app.xml" and "/conf/app.xml" both
    	// fall back to "/src/conf/app.xml". Returns null when neither exists.
    	InputStream is = this.getClass().getResourceAsStream(p);
    	if(is == null)
    	{
    		if(p.startsWith("/"))
    			is = this.getClass().getResourceAsStream("/src" + p);
    		else
    			is = this.getClass().getResourceAsStream("/src/" + p);    			
    			
    	}
		return is;    	    	
    }

    public static void main(String[] args)
	{
		try
		{
		
			URL u = ObjectContainer.class.getResource("/belnorix/conf/default.xml");
			ObjectContainer c = ObjectContainer.getInstance();
			// The resource URL's path is opened with FileInputStream, so this works only when
			// default.xml is a plain file on disk, not an entry inside an archive; a missing
			// resource leaves u null and the exception is printed.
			c.parseXml(u.getPath());
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
