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
class EventBus implements com.google.firebase.events.Publisher, com.google.firebase.events.Subscriber {

    /**
     * Until enablePublishingAndFlushPending() runs, pendingEvents is non-null and every event is queued; afterwards it stays null and events
     * go straight to subscribers.
     */
    private final Executor defaultExecutor;

    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor>>
            handlerMap = new HashMap<>();

    private Queue<com.google.firebase.events.Event<?>> pendingEvents = new ArrayDeque<>();

    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    public void publish(final com.google.firebase.events.Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // The null check and the enqueue happen under one lock, matching the swap in enablePublishingAndFlushPending().
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }
        // Delivery runs outside the lock, each subscriber on its own executor; an event type with
        // no subscribers triggers nothing.
        for (final Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(new Runnable() {
                @Override
                public void run() {
                    ((com.google.firebase.events.EventHandler) entry.getKey()).handle(event);
                }
            });
        }
    }

    private synchronized Set<Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor>> getHandlers(
            com.google.firebase.events.Event<?> event) {

        ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor> allSubscribers =
                handlerMap.get(event.getType());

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
        handlerMap.computeIfAbsent(type, k -> new ConcurrentHashMap<>())
                .put((com.google.firebase.events.EventHandler<Object>) handler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
        // Without an executor of its own, a handler runs on the bus's default executor.
        subscribe(type, defaultExecutor, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
        if (handlerMap.containsKey(type)) {
            handlerMap.get(type).remove(handler);
        }
    }

    final void enablePublishingAndFlushPending() {
        Queue<com.google.firebase.events.Event<?>> oldPending = null;
        synchronized (this) {
            if (pendingEvents != null) {
                oldPending = pendingEvents;
                // Setting pendingEvents to null is permanent, so a second call does nothing.
                pendingEvents = null;
            }
        }
        if (oldPending != null) {
            for (com.google.firebase.events.Event<?> event : oldPending) {
                // pendingEvents is null now, so each queued event takes the direct delivery path.
                publish(event);
            }
        }
    }
}
