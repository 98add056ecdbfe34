/*
 * Builds a ComponentRuntime from two registrars. One provides Engine and an eager Listener that
 * subscribes to String events; the other provides Car, which needs Engine. It checks that a
 * dependency resolves across registrars to one shared instance. An event published before eager
 * start should reach the listener once that listener is created. A runtime whose required
 * dependency has no provider should fail to build.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** ComponentRuntime (the component registry) with its EventBus, fed by two registrars. */
public class ComponentRuntimeTest {

    static class Engine {
    }

    static class Car {
        final Engine engine;

        Car(Engine engine) {
            this.engine = engine;
        }
    }

    /** An eager component that records every String event it is handed. */
    static class Listener {
        final List<String> heard = new ArrayList<>();
    }

    private final List<Listener> created = new ArrayList<>();

    /**
     * The Listener factory subscribes with Runnable::run as executor. Each delivery then runs on
     * the publishing thread, so heard can be read right after publish.
     */
    private final ComponentRegistrar engines = () -> Arrays.asList(
            Component.builder(Engine.class).factory(c -> new Engine()).build(),
            Component.builder(Listener.class).add(Dependency.required(Subscriber.class)).alwaysEager()
                    .factory(c -> {
                        Listener listener = new Listener();
                        c.get(Subscriber.class).subscribe(String.class, Runnable::run,
                                e -> listener.heard.add(e.getPayload()));
                        created.add(listener);
                        return listener;
                    }).build());

    private final ComponentRegistrar cars = () -> Collections.singletonList(
            Component.builder(Car.class).add(Dependency.required(Engine.class))
                    .factory(c -> new Car(c.get(Engine.class))).build());

    @Test
    public void providesComponentsAcrossRegistrarsAndDeliversQueuedEvents() {
        // Runnable::run as the runtime's executor keeps its own dispatch on the calling thread as
        // well.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Arrays.asList(engines, cars));

        Car car = runtime.get(Car.class);
        // The Car's engine is expected to be the same object a direct lookup returns, so Engine is
        // one shared instance.
        assertSame(runtime.get(Engine.class), car.engine);
        assertSame(car, runtime.getProvider(Car.class).get());

        runtime.get(Publisher.class).publish(new Event<>(String.class, "early"));
        // Publishing before eager start creates no Listener. The event has to wait for a
        // subscriber.
        assertTrue(created.isEmpty());

        runtime.initializeEagerComponents(false);
        assertEquals(1, created.size());
        // The held "early" event is expected to arrive once initializeEagerComponents has created
        // the Listener and it has subscribed.
        assertEquals(Collections.singletonList("early"), created.get(0).heard);

        runtime.get(Publisher.class).publish(new Event<>(String.class, "late"));
        assertEquals(Arrays.asList("early", "late"), created.get(0).heard);
    }

    @Test(expected = MissingDependencyException.class)
    public void missingRequiredDependencyFailsConstruction() {
        // Only cars is registered, so Car's required Engine has no provider and construction is
        // expected to throw.
        new ComponentRuntime(Runnable::run, Collections.singletonList(cars));
    }
}
