/*
 * Keeps named lists of callbacks and answers a lookup by asking each callback of that name, in the
 * order added, until one returns non-null. A single shared instance is built when the class loads,
 * and lookupString wraps it for text results.
 */
package belnorix.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LookupChain {

    public interface LookupCallback {
        public Object lookup(Object val);
    }

    protected static LookupChain instance = null;

    static {
        instance = new LookupChain();
    }

    /**
     * Maps a lookup name to its callbacks; a name's list is created on its first addLookup.
     */
    protected Map<String, List<LookupCallback>> lookupCallbacks = new ConcurrentHashMap<>();

    public void addLookup(String lookupName, LookupCallback c) {
        if (!this.lookupCallbacks.containsKey(lookupName)) {
            this.lookupCallbacks.put(lookupName, new ArrayList<>());
        }
        this.lookupCallbacks.get(lookupName).add(c);
    }

    /**
     * Returns null both when no callback is registered under the name and when every callback
     * returns null. With two callbacks answering null and "x", the result is "x" and any later
     * callbacks are not called.
     */
    public Object lookup(String filterName, Object val) {
        List<LookupCallback> list = this.lookupCallbacks.get(filterName);
        if (list == null) {
            return null;
        }
        for (int x = 0; x < list.size(); x++) {
            Object v2 = list.get(x).lookup(val);
            if (v2 != null) {
                return v2;
            }
        }
        return null;
    }

    /** The first answer of the named lookup as text, null without one. */
    public static String lookupString(String filterName, String val) {
        Object o = instance.lookup(filterName, val);
        return o == null ? null : o.toString();
    }

    public static LookupChain getInstance() {
        return instance;
    }

}
