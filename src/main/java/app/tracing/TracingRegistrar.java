/*
 * Rewrites a registrar's components so that each named one builds its instance inside a trace
 * pushed under its name, while unnamed ones pass through unchanged and the original order is kept.
 */
package app.tracing;

import com.google.firebase.tracing.FirebaseTrace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

public class TracingRegistrar implements ComponentRegistrarProcessor {
  @Override
  public List<Component<?>> processRegistrar(final ComponentRegistrar registrar) {
    final List<Component<?>> tracedComponents = new ArrayList<>();

    for (Component<?> component : registrar.getComponents()) {
      final String name = component.getName();
      // only named components get their creation wrapped in a trace
      if (name != null) {
        // component is reassigned below, so the lambda captures this final copy and calls the
        // original factory rather than the wrapped one.
        final Component<?> originalComponent = component;
        component =
            ((Component<Object>) component).withFactory(container -> traceComponent(name, originalComponent, container));
      }
      tracedComponents.add(component);
    }
    return tracedComponents;
  }

  private static Object traceComponent(
      String name, Component<?> originalComponent, ComponentContainer container) {
    try {
      // The pop runs in finally, so push and pop stay paired even when the factory throws.
      FirebaseTrace.pushTrace(name);
      return originalComponent.getFactory().create(container);
    } finally {
      FirebaseTrace.popTrace();
    }
  }
}
