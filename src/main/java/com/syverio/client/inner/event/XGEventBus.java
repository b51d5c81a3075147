/*
 * Single shared bus reached through instance(). register adds a subscriber at most once, and post
 * hands the event to the subscribers in registration order; an Exception from one subscriber is
 * logged so the rest still get the event.
 */
package com.syverio.client.inner.event;

import com.syverio.client.api.utils.XGLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's in-process event bus: each posted event goes to every registered subscriber, on the
 * posting thread.
 */
public class XGEventBus {

    public interface Subscriber {
        void onEvent(Object event);
    }

    private static final XGEventBus INSTANCE = new XGEventBus();

    /**
     * Copy-on-write, so post loops over a snapshot and a register call made during a delivery
     * cannot break that loop.
     */
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();

    public static XGEventBus instance() {
        return INSTANCE;
    }

    public void register(Subscriber subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void post(Object event) {
        for (Subscriber subscriber : subscribers) {
            try {
                subscriber.onEvent(event);
            } catch (Exception e) {
                XGLog.e("event subscriber failed", e);
            }
        }
    }
}
