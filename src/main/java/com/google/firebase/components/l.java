package com.google.firebase.components;

import com.google.android.gms.common.internal.z;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Holds the registered components, maps each provided interface to its provider and checks that
 * every required dependency is present.
 */
public final class l implements b_2 {

  private final n c;
  private final List<a_2<?>> a;
  private final Map<Class<?>, p<?>> b = new HashMap<>();

  public l(
      Executor executor,
      Iterable<e_2> registrars,
      a_2<?>... additionalComponents) {
    c = new n(executor);

    List<a_2<?>> unprocessedComponents = new ArrayList<>();

    // The registry adds its own event bus n as the first component, providing n, d_2 and c_2, so
    // other components can depend on it.
    unprocessedComponents.add(
        a_2.a(c, n.class, com.google.firebase.a.d_2.class, com.google.firebase.a.c_2.class));
    for (e_2 registrar : registrars) {
      unprocessedComponents.addAll(registrar.getComponents());
    }

    Collections.addAll(unprocessedComponents, additionalComponents);
    // The list is frozen after m.a, so the set of components never changes once construction ends.
    this.a = Collections.unmodifiableList(m.a(unprocessedComponents));

    for (a_2<?> component : a) {
      a(component);
    }
    // Dependencies are checked only after every component is registered, so list order does not
    // matter here; an unmet required one throws i from the constructor.
    a();
  }

  @Override
  @SuppressWarnings("unchecked")
  public final <T> com.google.firebase.b.a_2<T> b(Class<T> anInterface) {
    z.a(anInterface, "Null interface requested.");
    // Gives null when no component provides the interface.
    return (com.google.firebase.b.a_2<T>) b.get(anInterface);
  }

  @Override
  public final Object a(Class anInterface) {
    return c_2.a(this, anInterface);
  }

  public final void a(boolean onlyManifestEager) {
    for (a_2<?> component : a) {
      if (component.e()
          || (component.f() && onlyManifestEager)) {
        // Requesting the first interface is enough, since all interfaces of one component share
        // one provider.
        a((Class) component.a().iterator().next());
      }
    }
    // Queued events are delivered only after the eager components have been requested.
    c.a();
  }

  private <T> void a(final a_2<T> component) {
    p<T> provider =
        new p<T>(
            component.c(), new r(component, this));

    for (Class<? super T> iface : component.a()) {
      // A later component providing the same interface replaces the earlier mapping.
      b.put(iface, provider);
    }
  }

  private void a() {
    // Validate dependencies.
    for (a_2<?> component : a) {
      for (f dependency : component.b()) {
        // Dependencies whose b() is false are never checked.
        if (dependency.b() && !b.containsKey(dependency.a())) {
          throw new i(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.a()));
        }
      }
    }
  }
}
