/*
 * Receives every message sent on the bus once it has subscribed.
 */
package belnorix.event;

public interface MessageSubscriber {
    public void message(EventMessage m);
}
