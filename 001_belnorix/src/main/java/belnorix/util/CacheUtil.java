/*
 * Process-wide key/value cache in which each entry has its own lifetime in seconds. The static
 * methods forward to one lazily created instance whose methods are all synchronized. Expiry is
 * checked lazily: a read removes an expired entry, and cleanup sweeps every entry.
 */
package belnorix.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtil {
    protected static CacheUtil instance = null;
    protected Map<String, CacheObject> map;

    public CacheUtil() {
        // ConcurrentHashMap throws NullPointerException for a null key or value, so setCache with
        // a null key or value fails.
        map = new ConcurrentHashMap<String, CacheObject>();
    }

    public static void setCache(String key, Object val, int timeoutSec) {
        getInstance()._setCache(key, val, timeoutSec);
    }

    public static Object getCache(String key) {
        return getInstance()._getCache(key);
    }

    public static void removeCache(String key) {
        getInstance()._removeCache(key);
    }

    public static void cleanup() {
        getInstance()._cleanup();
    }

    /**
     * startTime is set by the CacheObject constructor, so storing a key again restarts its
     * lifetime.
     */
    public synchronized void _setCache(String key, Object val, int timeoutSec) {
        CacheObject co = new CacheObject();
        co.timeoutSec = timeoutSec;
        co.value = val;
        map.put(key, co);
    }

    public synchronized Object _getCache(String key) {
        if(!map.containsKey(key)) return null;
        CacheObject co = map.get(key);
        // The entry is left in the map; _cleanup removes it once its startTime is in the past.
        if(co.timeoutSec <= 0) return null; // invalid object
        long now = System.currentTimeMillis();
        // Example: timeoutSec 5 stored at time t ms is still returned at t+5000 and removed at
        // t+5001.
        if(co.startTime + (co.timeoutSec * 1000) < now) {
            // this one has expired, remove this one and return null
            map.remove(key);
            return null;
        }
        return co.value;
    }

    public synchronized void _removeCache(String key) {
        if(map.containsKey(key)) map.remove(key);
    }

    public synchronized void _cleanup() {
        long now = System.currentTimeMillis();
        // Removing keys while iterating this live view is allowed for ConcurrentHashMap and raises
        // no ConcurrentModificationException.
        Set<String> keys = map.keySet();
        for(String key : keys) {
            CacheObject co = map.get(key);
            if(co.startTime + (co.timeoutSec * 1000) < now) {
                // this one has expired, remove it
                map.remove(key);
            }
        }
    }

    protected class CacheObject {
        public int timeoutSec = -1;
        public long startTime = -1;
        public Object value = null;

        public CacheObject() {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized CacheUtil getInstance() {
        if(instance == null) {
            instance = new CacheUtil();
        }
        return instance;
    }
}
