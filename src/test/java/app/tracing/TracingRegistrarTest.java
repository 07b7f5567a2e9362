/*
 * Tests that TracingRegistrar wraps each named component's factory in a trace section and passes
 * unnamed ones through unchanged. Each factory records the trace sections open while it runs, and
 * one throws, so the test can check sections close even on failure.
 */
package app.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.dorrodor.highfi.AppTest;
import com.google.firebase.components.Component;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TracingRegistrarTest extends AppTest {
    private final List<String> sections = new ArrayList<>();

    /**
     * A null name makes an unnamed component; a null `made` makes the factory throw after
     * recording.
     */
    private <T> Component<T> component(Class<T> type, String name, T made) {
        return Component.builder(type).name(name).factory(c -> {
            sections.add(ShadowTrace.getCurrentSections().toString());
            if (made == null) throw new IllegalStateException("factory failed");
            return made;
        }).build();
    }

    @Test
    public void namedFactoriesRunInsideATraceSectionAndUnnamedPassUnchanged() {
        Component<String> unnamed = component(String.class, null, "plain");
        List<Component<?>> out = new TracingRegistrar().processRegistrar(() -> List.of(
                component(Integer.class, "counter", 7), unnamed, component(Long.class, "broken", null)));

        assertSame(unnamed, out.get(1));
        // The factories ignore their container argument, so null is enough here.
        assertEquals(7, out.get(0).getFactory().create(null));
        assertEquals("plain", out.get(1).getFactory().create(null));
        // A failing factory still closes its section.
        assertThrows(IllegalStateException.class, () -> out.get(2).getFactory().create(null));
        // Each named factory ran with only its own section open; the unnamed one ran with none.
        assertEquals(List.of("[counter]", "[]", "[broken]"), sections);
        assertEquals(List.of(), List.copyOf(ShadowTrace.getCurrentSections()));
        // Both named sections were closed, the failing one too, and nothing stays open.
        assertEquals(List.of("counter", "broken"), List.copyOf(ShadowTrace.getPreviousSections()));
    }
}
