/*
 * Delivers event messages to every subscriber, synchronously on the sender's thread, through a
 * shared, lazily created instance. Subscribing and sending lock the subscriber list. Unsubscribing
 * only records the subscriber, and the removal happens at the start of the next send, before
 * delivery.
 */
package belnorix.event;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import belnorix.util.AppLogger;

public class MessageBus {
    protected static MessageBus instance = null;
    protected List<MessageSubscriber> subscribers;
    /**
     * Subscribers waiting to be removed by the next sendMessage.
     */
    protected List<MessageSubscriber> todoUnsub = new ArrayList<>();

    public MessageBus() {
        this.subscribers = new LinkedList<>();
    }

    public void subscribe(MessageSubscriber sub) {
        synchronized (this.subscribers) {
            // Duplicates are refused with a logged error, so each subscriber gets a message once.
            if (this.subscribers.contains(sub)) {
                AppLogger.error("Error: already object subscribed");
                return;
            }
            this.subscribers.add(sub);
        }
    }

    public void unsubscribe(MessageSubscriber sub) {
        synchronized (subscribers) {
            this.todoUnsub.add(sub);
        }
    }

    public void sendMessage(String msg) {
        EventMessage m = new EventMessage(msg);
        sendMessage(m);
    }

    /**
     * The value is stored under the property "value".
     */
    public void sendMessage(String msg, Object value) {
        EventMessage m = new EventMessage(msg);
        m.setProp("value", value);
        sendMessage(m);
    }

    public void sendMessage(EventMessage m) {
        // The lock is held through delivery, so another thread's subscribe or send waits until
        // every subscriber has handled this message.
        synchronized (this.subscribers) {
            if (this.todoUnsub.size() > 0) {
                this.subscribers.removeAll(this.todoUnsub);
                this.todoUnsub.clear();
            }
            // A copy, so a subscriber may subscribe another while it handles the message.
            for (MessageSubscriber s : new ArrayList<>(this.subscribers)) {
                s.message(m);
            }
        }
    }

    public static synchronized MessageBus getInstance() {
        if (instance == null) {
            instance = new MessageBus();
        }
        return instance;
    }

}
