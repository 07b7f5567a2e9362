/*
 * Tests how crash-report pieces behave before and after their native component exists, and how
 * details of the running processes are gathered. A component runtime lists the native handler and
 * the rollouts receiver through a lazy registrar that gives nothing until `arrived` is set. The
 * deferred wrappers are taken from the runtime before that, so each test first checks their empty
 * answers, then calls arrive() and checks what reaches the native side. Every call that reaches
 * Native is appended to the shared `calls` list, so its order is what the tests compare.
 */
package app.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.util.Log;

import com.dorrodor.highfi.AppTest;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.Dependency;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import metadata.UserMetadata;
import model.CrashReport.Session.Event.Application.ProcessDetails;
import model.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends AppTest {
    /**
     * Cleared with each new test instance; an empty list means no call reached the native
     * component.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Read by lateRegistrar each time the runtime asks it for a registrar; while false it supplies
     * none.
     */
    private boolean arrived;

    /** The native component, found by the component runtime only once it has "arrived". */
    class Native implements NativeCrashHandler, RolloutsMetadataReceiver {
        /**
         * Always true, so a true answer after arrival (the second half of the first test) shows
         * the wrapper forwards the call rather than answering itself.
         */
        public boolean hasCrashDataForCurrentSession() {
            return true;
        }

        /**
         * Only "s1" has data, the id the first test asks about.
         */
        public boolean hasCrashDataForSession(String id) {
            return id.equals("s1");
        }

        /**
         * Returns null, unlike the wrapper's answer before arrival (an object whose session file
         * is null), so the two asserts on getSessionFiles tell forwarding from the fallback.
         */
        public SessionFiles getSessionFiles(String id) {
            calls.add("files " + id);
            return null;
        }

        /**
         * The session data is left out of the record; only id, start and time are compared.
         */
        public void openSession(String id, String start, long time, SessionData data) {
            calls.add("open " + id + " " + start + " " + time);
        }

        /**
         * Records only whether the metadata was non-null, which is all the rollouts test checks.
         */
        public void setRolloutsMetadata(RolloutsMetadata metadata) {
            calls.add("rollouts " + (metadata != null));
        }
    }

    /**
     * A Provider called at each discovery: it returns null until arrived, then a registrar with
     * one Native instance published as Native and as both interfaces, so both deferred
     * dependencies resolve to the same object and write to the same `calls`.
     */
    private final Provider<ComponentRegistrar> lateRegistrar = () -> arrived
            ? () -> List.of(Component.of(new Native(), Native.class, NativeCrashHandler.class, RolloutsMetadataReceiver.class))
            : null;
    /**
     * Runnable::run makes the runtime's executor run work inline, so whatever arrival triggers has
     * already happened when arrive() returns and the next assert runs.
     */
    private final ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
            .addLazyComponentRegistrars(List.of(lateRegistrar))
            .addComponent(Component.builder(DeferredNativeCrashHandler.class).add(Dependency.deferred(NativeCrashHandler.class))
                    .factory(c -> new DeferredNativeCrashHandler(c.getDeferred(NativeCrashHandler.class))).build())
            .addComponent(Component.builder(RolloutsRegistrar.class).add(Dependency.deferred(RolloutsMetadataReceiver.class))
                    .factory(c -> new RolloutsRegistrar(c.getDeferred(RolloutsMetadataReceiver.class))).build())
            .build();

    /**
     * The flag must be set before discoverComponents; otherwise the registrar still gives null and
     * nothing is found.
     */
    private void arrive() {
        arrived = true;
        runtime.discoverComponents();
    }

    @Test
    public void deferredHandlerAnswersEmptyUntilTheNativeComponentArrives() {
        // Taken before arrival, so it starts with nothing to delegate to.
        DeferredNativeCrashHandler handler = runtime.get(DeferredNativeCrashHandler.class);
        assertFalse(handler.hasCrashDataForCurrentSession());
        assertFalse(handler.hasCrashDataForSession("s1"));
        assertNull(handler.getSessionFiles("s1").getSessionFile());
        // Made before arrival and expected to be held, since `calls` stays empty.
        handler.openSession("s1", "early", 5, new SessionData());
        assertEquals(List.of(), calls);

        arrive();
        // Arrival replays the held openSession with its original arguments.
        assertEquals(List.of("open s1 early 5"), calls);
        assertTrue(handler.hasCrashDataForCurrentSession());
        assertTrue(handler.hasCrashDataForSession("s1"));
        assertNull(handler.getSessionFiles("s1"));
        handler.openSession("s2", "late", 6, new SessionData());
        // After arrival each call goes straight through, in the order made.
        assertEquals(List.of("open s1 early 5", "files s1", "open s2 late 6"), calls);
    }

    @Test
    public void rolloutsMetadataReachesTheComponentOnArrivalAndNullOnlyWarns() {
        RolloutsRegistrar registrar = runtime.get(RolloutsRegistrar.class);
        // A null UserMetadata does not throw; it logs one warning under the "CrashReport" tag.
        registrar.registerRolloutsListener(null);
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("CrashReport").get(0);
        assertEquals(Log.WARN, warning.type);
        assertEquals("Didn't successfully register with UserMetadata for rollouts listener", warning.msg);
        registrar.registerRolloutsListener(new UserMetadata());
        // A real registration before arrival still forwards nothing.
        assertEquals(List.of(), calls);
        arrive();
        // On arrival the receiver gets non-null rollouts metadata exactly once.
        assertEquals(List.of("rollouts true"), calls);
    }

    @Test
    public void processDetailsListSameUidProcessesAndMarkTheDefault() {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        info.processName = app.getPackageName(); // as Android's package parser sets it; Robolectric leaves null
        int pid = Process.myPid();
        // Three processes: a ":sync" one with the app's uid, one from another uid, and the main
        // process with this pid.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(
                process(info.processName + ":sync", pid + 1, info.uid), process("other.app", pid + 2, info.uid + 1),
                process(info.processName, pid, info.uid)));
        List<String> found = new ArrayList<>();
        for (ProcessDetails p : ProcessInfoHelper.INSTANCE.getSameUidProcesses(app)) {
            found.add(p.getProcessName() + " " + (p.getPid() - pid) + " " + p.getImportance() + " " + p.isDefaultProcess());
        }
        // The other-uid process is dropped, list order is kept, pids are shown as offsets from
        // this one, importance is IMPORTANCE_SERVICE (300), and only the process whose name equals
        // the application's process name is default.
        assertEquals(List.of(info.processName + ":sync 1 300 false", info.processName + " 0 300 true"), found);
        // The current process is found in the list by its pid.
        assertTrue(ProcessInfoHelper.INSTANCE.getCurrentProcess(app).isDefaultProcess());

        // Not listed by the activity manager: built from the pid and the platform's process name.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of());
        ProcessDetails current = ProcessInfoHelper.INSTANCE.getCurrentProcess(app);
        assertEquals(Process.myProcessName() + " " + pid, current.getProcessName() + " " + current.getPid());
        // The entry built without the list is not marked default here.
        assertFalse(current.isDefaultProcess());
    }

    /**
     * The constructor takes no uid or importance, so both are set after it; the package list is
     * left null.
     */
    private static RunningAppProcessInfo process(String name, int pid, int uid) {
        RunningAppProcessInfo p = new RunningAppProcessInfo(name, pid, null);
        p.uid = uid;
        p.importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
        return p;
    }
}
