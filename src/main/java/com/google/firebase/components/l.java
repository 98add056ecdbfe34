package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Holds the registered components, maps each provided interface to its provider and checks that
 * every required dependency is present.
 */
public final class l extends AbstractComponentContainer {

  private final n c;
  private final List<Component<?>> a;
  private final Map<Class<?>, Lazy<?>> b = new HashMap<>();

  public l(
      Executor executor,
      Iterable<ComponentRegistrar> registrars,
      Component<?>... additionalComponents) {
    c = new n(executor);

    List<Component<?>> unprocessedComponents = new ArrayList<>();

    // The registry adds its own event bus n as the first component, providing n, Subscriber and Publisher, so
    // other components can depend on it.
    unprocessedComponents.add(
        Component.of(c, n.class, com.google.firebase.events.Subscriber.class, com.google.firebase.events.Publisher.class));
    for (ComponentRegistrar registrar : registrars) {
      unprocessedComponents.addAll(registrar.getComponents());
    }

    Collections.addAll(unprocessedComponents, additionalComponents);
    // The list is frozen after CycleDetector.detect, so the set of components never changes once construction ends.
    CycleDetector.detect(unprocessedComponents);
    this.a = Collections.unmodifiableList(unprocessedComponents);

    for (Component<?> component : a) {
      a(component);
    }
    // Dependencies are checked only after every component is registered, so list order does not
    // matter here; an unmet required one throws MissingDependencyException from the constructor.
    a();
  }

  @Override
  @SuppressWarnings("unchecked")
  public final <T> com.google.firebase.inject.Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Gives null when no component provides the interface.
    return (com.google.firebase.inject.Provider<T>) b.get(anInterface);
  }

  @Override
  public final <T> com.google.firebase.inject.Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    // No component here provides into a set.
    return Collections::emptySet;
  }

  public final Object a(Class anInterface) {
    return get(anInterface);
  }

  public final void a(boolean onlyManifestEager) {
    for (Component<?> component : a) {
      if (component.isAlwaysEager()
          || (component.isEagerInDefaultApp() && onlyManifestEager)) {
        // Requesting the first interface is enough, since all interfaces of one component share
        // one provider.
        a((Class) component.getProvidedInterfaces().iterator().next());
      }
    }
    // Queued events are delivered only after the eager components have been requested.
    c.a();
  }

  private <T> void a(final Component<T> component) {
    Lazy<T> provider =
        new Lazy<T>(
            () -> component.getFactory().create(new RestrictedComponentContainer(component, this)));

    for (Class<? super T> iface : component.getProvidedInterfaces()) {
      // A later component providing the same interface replaces the earlier mapping.
      b.put(iface, provider);
    }
  }

  private void a() {
    // Validate dependencies.
    for (Component<?> component : a) {
      for (Dependency dependency : component.getDependencies()) {
        // Dependencies whose isRequired() is false are never checked.
        if (dependency.isRequired() && !b.containsKey(dependency.getInterface())) {
          throw new MissingDependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.getInterface()));
        }
      }
    }
  }
}
