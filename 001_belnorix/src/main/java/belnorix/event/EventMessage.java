/*
 * An event carrying a message string and an optional map of named properties, which a sender fills
 * with setProp and subscribers read with hasProp and getProp.
 */
package belnorix.event;

import java.util.HashMap;
import java.util.Map;

public class EventMessage {
    protected String message;
    /**
     * Stays null until the first setProp, so a message without properties allocates no map.
     */
    protected Map<String, Object> props = null;

    public EventMessage() {
    }

    public EventMessage(String msg) {
        this.message = msg;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean hasProp(String p) {
        if (this.props == null) {
            return false;
        }
        return this.props.containsKey(p);
    }

    public void setProp(String k, Object v) {
        if (this.props == null) {
            this.props = new HashMap<>();
        }
        this.props.put(k, v);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value; hasProp tells
     * the two apart.
     */
    public Object getProp(String p) {
        if (this.props == null) {
            return null;
        }
        return this.props.get(p);
    }
}
