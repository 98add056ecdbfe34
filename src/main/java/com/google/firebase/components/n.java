package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Delivers events to their subscribers; events published before draining are queued. */
class n implements com.google.firebase.events.Publisher, com.google.firebase.events.Subscriber {

    /**
     * Until a() runs, b is non-null and every event is queued; afterwards b stays null and events
     * go straight to subscribers.
     */
    private final Executor c;

    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor>>
            a = new HashMap<>();

    private Queue<com.google.firebase.events.Event<?>> b = new ArrayDeque<>();

    n(Executor executor) {
        this.c = executor;
    }

    public void publish(final com.google.firebase.events.Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // The null check and the enqueue happen under one lock, matching the swap in a().
            if (b != null) {
                b.add(event);
                return;
            }
        }
        // Delivery runs outside the lock, each subscriber on its own executor; an event type with
        // no subscribers triggers nothing.
        for (final Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor> entry : b(event)) {
            entry.getValue().execute(new Runnable() {
                @Override
                public void run() {
                    ((com.google.firebase.events.EventHandler) entry.getKey()).handle(event);
                }
            });
        }
    }

    private synchronized Set<Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor>> b(
            com.google.firebase.events.Event<?> event) {

        ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor> allSubscribers =
                a.get(event.getType());

        if (allSubscribers == null) {
            return Collections.emptySet();
        }
        // ConcurrentHashMap iteration does not throw if subscribers change meanwhile.
        return allSubscribers.entrySet();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> void subscribe(Class<T> type, Executor executor,
            com.google.firebase.events.EventHandler<? super T> handler) {
        a.computeIfAbsent(type, k -> new ConcurrentHashMap<>())
                .put((com.google.firebase.events.EventHandler<Object>) handler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
        // Without an executor of its own, a handler runs on the bus's executor c.
        subscribe(type, c, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
        if (a.containsKey(type)) {
            a.get(type).remove(handler);
        }
    }

    final void a() {
        Queue<com.google.firebase.events.Event<?>> oldPending = null;
        synchronized (this) {
            if (b != null) {
                oldPending = b;
                // Setting b to null is permanent, so a second call does nothing.
                b = null;
            }
        }
        if (oldPending != null) {
            for (com.google.firebase.events.Event<?> event : oldPending) {
                // b is null now, so each queued event takes the direct delivery path.
                publish(event);
            }
        }
    }
}
