package com.dorrodor.highfi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import com.dorrodor.highfi.jsonmodeling.ViewData;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the news server replacement, a fresh app state for each test (the app's
 * singletons outlive one Robolectric application), and waiting for the app's background loads.
 */
public abstract class AppTest {
    protected NewsServer server;

    @Before
    public void freshApp() throws Exception {
        server = NewsServer.start();
        server.clearRequests();
        setStatic(ViewData.class, "instance", new ViewData());
        setStatic(EventBus.class, "defaultInstance", null);
        WidgetRemoteFetchService.cachedEntries = null;
        WidgetRemoteFetchService.lastWidgetId = 0;
        SettingsStore.instance = null;
        SettingsStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void releaseApp() throws Exception {
        // The next test's MyApplication sets these up again.
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        ImageLoader.getInstance().destroy();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds: the app's requests finish on other threads
     * and report back through it.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
