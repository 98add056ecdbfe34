package com.google.firebase.components;

import com.google.android.gms.common.internal.z;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Delivers events to their subscribers; events published before draining are queued. */
class n implements com.google.firebase.a.c_2, com.google.firebase.a.d_2 {

    /**
     * Until a() runs, b is non-null and every event is queued; afterwards b stays null and events
     * go straight to subscribers.
     */
    private final Executor c;

    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>>
            a = new HashMap<>();

    private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();

    n(Executor executor) {
        this.c = executor;
    }

    public void a(final com.google.firebase.a.a_2<?> event) {
        z.a(event);
        synchronized (this) {
            // The null check and the enqueue happen under one lock, matching the swap in a().
            if (b != null) {
                b.add(event);
                return;
            }
        }
        // Delivery runs outside the lock, each subscriber on its own executor; an event type with
        // no subscribers triggers nothing.
        for (final Map.Entry<com.google.firebase.a.b_2<Object>, Executor> entry : b(event)) {
            entry.getValue().execute(new Runnable() {
                @Override
                public void run() {
                    ((com.google.firebase.a.b_2) entry.getKey()).a(event);
                }
            });
        }
    }

    private synchronized Set<Map.Entry<com.google.firebase.a.b_2<Object>, Executor>> b(
            com.google.firebase.a.a_2<?> event) {

        ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor> allSubscribers =
                a.get(event.a());

        if (allSubscribers == null) {
            return Collections.emptySet();
        }
        // ConcurrentHashMap iteration does not throw if subscribers change meanwhile.
        return allSubscribers.entrySet();
    }

    final void a() {
        Queue<com.google.firebase.a.a_2<?>> oldPending = null;
        synchronized (this) {
            if (b != null) {
                oldPending = b;
                // Setting b to null is permanent, so a second call does nothing.
                b = null;
            }
        }
        if (oldPending != null) {
            for (com.google.firebase.a.a_2<?> event : oldPending) {
                // b is null now, so each queued event takes the direct delivery path.
                a(event);
            }
        }
    }
}
