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
public final class ComponentRuntime extends AbstractComponentContainer {

  private final EventBus eventBus;
  private final List<Component<?>> components;
  private final Map<Class<?>, Lazy<?>> lazyInstanceMap = new HashMap<>();

  public ComponentRuntime(
      Executor executor,
      Iterable<ComponentRegistrar> registrars,
      Component<?>... additionalComponents) {
    eventBus = new EventBus(executor);

    List<Component<?>> unprocessedComponents = new ArrayList<>();

    // The registry adds its own event bus as the first component, providing EventBus, Subscriber and Publisher, so
    // other components can depend on it.
    unprocessedComponents.add(
        Component.of(eventBus, EventBus.class, com.google.firebase.events.Subscriber.class, com.google.firebase.events.Publisher.class));
    for (ComponentRegistrar registrar : registrars) {
      unprocessedComponents.addAll(registrar.getComponents());
    }

    Collections.addAll(unprocessedComponents, additionalComponents);
    // The list is frozen after CycleDetector.detect, so the set of components never changes once construction ends.
    CycleDetector.detect(unprocessedComponents);
    this.components = Collections.unmodifiableList(unprocessedComponents);

    for (Component<?> component : components) {
      register(component);
    }
    // Dependencies are checked only after every component is registered, so list order does not
    // matter here; an unmet required one throws MissingDependencyException from the constructor.
    validateDependencies();
  }

  @Override
  @SuppressWarnings("unchecked")
  public final <T> com.google.firebase.inject.Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Gives null when no component provides the interface.
    return (com.google.firebase.inject.Provider<T>) lazyInstanceMap.get(anInterface);
  }

  @Override
  public final <T> com.google.firebase.inject.Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    // No component here provides into a set.
    return Collections::emptySet;
  }

  public final void initializeEagerComponents(boolean onlyManifestEager) {
    for (Component<?> component : components) {
      if (component.isAlwaysEager()
          || (component.isEagerInDefaultApp() && onlyManifestEager)) {
        // Requesting the first interface is enough, since all interfaces of one component share
        // one provider.
        get(component.getProvidedInterfaces().iterator().next());
      }
    }
    // Queued events are delivered only after the eager components have been requested.
    eventBus.enablePublishingAndFlushPending();
  }

  private <T> void register(final Component<T> component) {
    Lazy<T> provider =
        new Lazy<T>(
            () -> component.getFactory().create(new RestrictedComponentContainer(component, this)));

    for (Class<? super T> iface : component.getProvidedInterfaces()) {
      // A later component providing the same interface replaces the earlier mapping.
      lazyInstanceMap.put(iface, provider);
    }
  }

  private void validateDependencies() {
    for (Component<?> component : components) {
      for (Dependency dependency : component.getDependencies()) {
        // Dependencies whose isRequired() is false are never checked.
        if (dependency.isRequired() && !lazyInstanceMap.containsKey(dependency.getInterface())) {
          throw new MissingDependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.getInterface()));
        }
      }
    }
  }
}
