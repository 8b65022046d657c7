/*
 * Holds the configuration of one bean: name, class name, optional factory name, auto-start flag,
 * constructor arguments, init functions and named settings. Property describes one typed value or
 * reference. BeanConstructor and InitFunction each keep an ordered Property list, and the list
 * position matches the parameter position. lookupConstructor and lookupFunction resolve these
 * lists against a Class by reflection, matching parameter count and each parameter's type through
 * typeToClass. asParams turns the same list into an argument array.
 */
package belnorix.container;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerBean {
    /**
     * Boxed Boolean, so setAutoStart(null) is accepted, and isAutoStart then returns null.
     */
    protected Boolean autoStart = false;
    protected String name;
    protected String clazz;
    protected String objectFactory;
    protected ContainerBean.BeanConstructor constructor = new ContainerBean.BeanConstructor();
    protected List<ContainerBean.InitFunction> initFunctions = new ArrayList();
    /**
     * The default ConcurrentHashMap rejects null keys and values, so setSetting with a null key or
     * prop throws NullPointerException unless setSettings has swapped in another map.
     */
    protected Map<String, ContainerBean.Property> properties = new ConcurrentHashMap();

    public ContainerBean() {
    }

    public Boolean isAutoStart() {
        return this.autoStart;
    }

    public void setAutoStart(Boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClazz() {
        return this.clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getObjectFactory() {
        return this.objectFactory;
    }

    public void setObjectFactory(String f) {
        this.objectFactory = f;
    }

    /**
     * True for any non-null factory name; the name is not resolved here.
     */
    public boolean hasObjectFactory() {
        return this.objectFactory != null;
    }

    public List<ContainerBean.InitFunction> getInitFunctions() {
        return this.initFunctions;
    }

    public void addInitFunctions(ContainerBean.InitFunction func) {
        this.initFunctions.add(func);
    }

    public void addConstructorProperty(ContainerBean.Property prop) {
        this.constructor.addProperty(prop);
    }

    /**
     * Returns the first public constructor whose parameter count and per-position types match the
     * constructor properties, or null if none does. The order of getConstructors is not fixed, so
     * when several constructors match, which one wins is unspecified.
     */
    public Constructor lookupConstructor(Class clazz) {
        Constructor[] cs = clazz.getConstructors();
        Constructor[] constructors = cs;
        int length = cs.length;

        for(int i = 0; i < length; ++i) {
            Constructor c = constructors[i];
            // With zero constructor properties, a public no-arg constructor matches: the inner
            // loop is skipped and 0 equals 0.
            if (c.getParameterCount() == this.constructor.getPropertyCount()) {
                int paramsTypeMatch = 0;
                Parameter[] params = c.getParameters();

                for(int x = 0; x < params.length; ++x) {
                    // Exact Class identity, not assignability, is checked, and typeToClass yields
                    // wrapper types. For types ["int","string"], a constructor (Integer, String)
                    // scores 2 of 2 and is returned, while (int, String) scores 1 and is skipped.
                    // An unresolvable type gives null, which never equals a parameter type.
                    if (params[x].getType() == this.constructor.getProperty(x).typeToClass()) {
                        ++paramsTypeMatch;
                    }
                }

                if (paramsTypeMatch == c.getParameterCount()) {
                    return c;
                }
            }
        }

        return null;
    }

    public Map<String, ContainerBean.Property> getSettings() {
        return this.properties;
    }

    public void setSettings(Map<String, ContainerBean.Property> properties) {
        this.properties = properties;
    }

    /**
     * Replaces any existing entry; the stderr warning does not block the overwrite.
     */
    public void setSetting(String key, ContainerBean.Property prop) {
        if (this.properties.containsKey(key)) {
            System.err.println("Warning, overwriting property: " + key);
        }

        this.properties.put(key, prop);
    }

    public static class Property {
        protected String name;
        protected String type;
        protected String value;
        protected String ref;
        protected List<String> stringlist;

        public Property() {
        }

        /**
         * Maps the short names int/integer, long, float, double and string to wrapper or String
         * classes. Any other text is treated as a class name for Class.forName, so it must be
         * fully qualified, for example java.util.List.
         */
        public Class typeToClass() {
            if ("int".equals(this.type)) {
                return Integer.class;
            } else if ("integer".equals(this.type)) {
                return Integer.class;
            } else if ("long".equals(this.type)) {
                return Long.class;
            } else if ("float".equals(this.type)) {
                return Float.class;
            } else if ("double".equals(this.type)) {
                return Double.class;
            } else if ("string".equals(this.type)) {
                return String.class;
            } else {
                // A failed lookup, including a null type, yields null instead of an exception, so
                // callers see it only as a non-matching parameter.
                try {
                    return Class.forName(this.type);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return this.type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getRef() {
            return this.ref;
        }

        public void setRef(String ref) {
            this.ref = ref;
        }

        public List<String> getStringlist() {
            return this.stringlist;
        }

        public void setStringlist(List<String> stringlist) {
            this.stringlist = stringlist;
        }
    }

    /**
     * Ordered arguments for the bean's constructor; index x supplies parameter x.
     */
    public static class BeanConstructor {
        protected List<ContainerBean.Property> properties = new ArrayList();

        public BeanConstructor() {
        }

        public ContainerBean.Property getProperty(int no) {
            return (ContainerBean.Property)this.properties.get(no);
        }

        public List<ContainerBean.Property> getProperties() {
            return this.properties;
        }

        public void addProperty(ContainerBean.Property prop) {
            this.properties.add(prop);
        }

        public Integer getPropertyCount() {
            return this.properties.size();
        }

        /**
         * Collects each property's raw string value in list order; no conversion by type is
         * applied, and ref and stringlist are ignored.
         */
        public Object[] asParams() {
            Object[] params = new Object[this.properties.size()];

            for(int x = 0; x < this.properties.size(); ++x) {
                params[x] = this.getProperty(x).getValue();
            }

            return params;
        }
    }

    /**
     * One method to call by name, with ordered arguments described the same way as constructor
     * arguments.
     */
    public static class InitFunction {
        protected List<ContainerBean.Property> properties = new ArrayList();
        protected String functionName;

        public InitFunction(String functionName) {
            this.functionName = functionName;
        }

        public String getFunctionName() {
            return this.functionName;
        }

        public void setFunctionName(String functionName) {
            this.functionName = functionName;
        }

        public ContainerBean.Property getProperty(int no) {
            return (ContainerBean.Property)this.properties.get(no);
        }

        public List<ContainerBean.Property> getProperties() {
            return this.properties;
        }

        public void addProperty(ContainerBean.Property prop) {
            this.properties.add(prop);
        }

        public Integer getPropertyCount() {
            return this.properties.size();
        }

        public Object[] asParams() {
            Object[] params = new Object[this.properties.size()];

            for(int x = 0; x < this.properties.size(); ++x) {
                params[x] = this.getProperty(x).getValue();
            }

            return params;
        }

        /**
         * Searches the class's public methods, inherited ones included, for the first method with
         * this name, the same parameter count and matching types. Returns null if there is none;
         * among overloads that match equally, getMethods order decides.
         */
        public Method lookupFunction(Class clazz) {
            Method[] methods = clazz.getMethods();
            Method[] methods1 = methods;
            int length = methods.length;

            for(int i = 0; i < length; ++i) {
                Method m = methods1[i];
                // A null functionName throws NullPointerException here once a method with the
                // right parameter count is reached.
                if (m.getParameterCount() == this.getPropertyCount() && this.functionName.equals(m.getName())) {
                    int paramsTypeMatch = 0;
                    Parameter[] params = m.getParameters();

                    for(int x = 0; x < params.length; ++x) {
                        // Same identity rule as for constructors: a method taking long is not
                        // matched by type long, because typeToClass returns Long.class.
                        if (params[x].getType() == this.getProperty(x).typeToClass()) {
                            ++paramsTypeMatch;
                        }
                    }

                    if (paramsTypeMatch == m.getParameterCount()) {
                        return m;
                    }
                }
            }

            return null;
        }
    }
}
