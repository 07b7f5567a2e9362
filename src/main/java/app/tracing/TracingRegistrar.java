package app.tracing;

import app.tracing.c_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import r1.e_2;
import r1.j_2;

/**
 * Wraps each named component's factory so that building the component is traced under its name.
 * Unnamed components are passed through unchanged.
 */
public class TracingRegistrar implements j_2 {
  @Override
  public List<r1.c_2<?>> a(final ComponentRegistrar registrar) {
    final List<r1.c_2<?>> tracedComponents = new ArrayList<>();

    for (r1.c_2<?> component : registrar.getComponents()) {
      final String name = component.i();
      // only named components get their creation wrapped in a trace
      if (name != null) {
        final r1.c_2<?> originalComponent = component;
        component =
            component.t(container -> traceComponent(name, originalComponent, container));
      }
      tracedComponents.add(component);
    }
    return tracedComponents;
  }

  private static Object traceComponent(
      String name, r1.c_2<?> originalComponent, e_2 container) {
    try {
      // The end call sits in finally, so every started trace is closed even when the original
      // factory throws.
      c_2.b(name);
      return originalComponent.h().a(container);
    } finally {
      c_2.a();
    }
  }
}
