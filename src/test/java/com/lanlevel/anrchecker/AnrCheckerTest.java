/*
 * Runs a real AnrChecker against Robolectric's main looper and reads its decisions from the
 * callbacks and from the "AnrChecker" log lines. waitFor either idles the looper while it polls,
 * so probes run, or leaves it alone, so the check times out. stopChecker ends each test's loop so
 * that it does not outlive the test. The tests cover a hung main thread, a late answer treated as
 * a false ANR, a pause during a check, stop and restart timing, the test ANR, trace shaping, log
 * levels and the callback proxy's thread.
 */
package com.lanlevel.anrchecker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The test thread is the main thread: idling its looper is a healthy main thread, not idling it
 * is a hung one.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrCheckerTest {
    /**
     * logCount matches these strings exactly against the checker's log messages.
     */
    private static final String PASSED = "Anr check passed";
    private static final String STOPPED = "Test loop in state: Stopped";

    private final BlockingQueue<String> possibleAnrTraces = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> falseAnrTraces = new LinkedBlockingQueue<>();
    private AnrChecker checker;

    // The game calls in from its own thread, which has no Looper, so the callbacks reach the
    // queues directly from the loop thread.
    private AnrChecker startChecker(int checkTimeout, int healthTimeout) throws Exception {
        // creation.get blocks until the constructor has run on the thread that has no Looper.
        FutureTask<AnrChecker> creation = new FutureTask<>(() -> new AnrChecker(20, checkTimeout, healthTimeout,
                0, false, false, false, 100, possibleAnrTraces::add, falseAnrTraces::add));
        new Thread(creation).start();
        checker = creation.get();
        checker.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        checker.start();
        return checker;
    }

    @After
    public void stopChecker() throws Exception {
        if (checker != null) {
            // The main thread is idled while waiting so that a pending probe can run and the
            // current cycle can end; stop takes effect only then.
            checker.stop();
            waitFor(AnrCheckerTest::isLoopStopped, true);
        }
    }

    /**
     * Only the latest "Test loop in state" message counts, so a Stopped followed by a Running is
     * not taken as stopped.
     */
    private static boolean isLoopStopped() {
        String lastState = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnrChecker")) {
            lastState = item.msg.startsWith("Test loop in state") ? item.msg : lastState;
        }
        return lastState.equals(STOPPED);
    }

    private static long logCount(String message) {
        return ShadowLog.getLogsForTag("AnrChecker").stream().filter(item -> message.equals(item.msg)).count();
    }

    /**
     * Fails after 10 seconds. With healthyMainThread the looper is idled on each pass so posted
     * probes run; false leaves them queued, as a hung main thread would.
     */
    private static void waitFor(BooleanSupplier condition, boolean healthyMainThread) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            if (healthyMainThread) {
                shadowOf(getMainLooper()).idle();
            }
            Thread.sleep(2);
        }
    }

    // Returns once the loop has posted its next probe, which the main thread has not run.
    private static void awaitProbe() throws InterruptedException {
        waitFor(() -> !shadowOf(getMainLooper()).isIdle(), false);
    }

    @Test
    public void hungMainThreadIsReportedAndItsTraceSavedOnce() throws Exception {
        startChecker(50, 50);
        // The main thread is this test thread, blocked in poll, so its trace names this test
        // method.
        String trace = possibleAnrTraces.poll(10, TimeUnit.SECONDS);
        assertTrue(trace, trace.contains("hungMainThreadIsReportedAndItsTraceSavedOnce"));

        waitFor(() -> logCount("Anr check failed in timeout 50 ms.") > 0, false);
        checker.stop();
        waitFor(AnrCheckerTest::isLoopStopped, false);

        // The saved trace starts with a line break and is handed out once; the second read returns
        // "".
        String saved = checker.getCashedStackTrace();
        assertTrue(saved, saved.startsWith("\n") && saved.contains("hungMainThreadIsReportedAndItsTraceSavedOnce"));
        assertEquals("", checker.getCashedStackTrace());
    }

    @Test
    public void mainThreadAnsweringWithinHealthTimeoutIsFalseAnr() throws Exception {
        // Check timeout 50 ms, health timeout 1000 ms. The looper is not idled until the possible
        // ANR arrives and is idled afterwards, so the probe runs within the health window and the
        // same trace comes back as a false ANR, with no trace saved.
        startChecker(50, 1000);
        String trace = possibleAnrTraces.poll(10, TimeUnit.SECONDS);
        waitFor(() -> !falseAnrTraces.isEmpty(), true);

        assertEquals(trace, falseAnrTraces.poll());
        assertTrue(logCount(PASSED) > 0);
        checker.stop();
        waitFor(AnrCheckerTest::isLoopStopped, true);
        assertEquals("", checker.getCashedStackTrace());
    }

    @Test
    public void timeoutWhileAppPausedCountsAsPass() throws Exception {
        // Creates ProcessLifecycleOwner so that the checker's observer has a lifecycle to join.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        startChecker(1000, 50);
        waitFor(() -> logCount(PASSED) > 0, true);
        long passed = logCount(PASSED);

        // The main thread stays busy while the app goes to the background during a check.
        awaitProbe();
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        // The looper is not idled, so the 1000 ms check can pass only because of the pause, and no
        // possible ANR may be reported.
        waitFor(() -> logCount(PASSED) > passed, false);

        assertTrue(possibleAnrTraces.isEmpty());
    }

    @Test
    public void stopTakesEffectAtCycleEndAndStartResumesOrResubmits() throws Exception {
        startChecker(1000, 50);
        waitFor(() -> logCount(PASSED) > 0, true);

        // Stop and start within one cycle: the loop never stops.
        awaitProbe();
        // Calling stop and then start while a probe is pending keeps the loop from ever reaching
        // Stopped, and it goes on passing for at least two more cycles.
        checker.stop();
        checker.start();
        long passed = logCount(PASSED);
        waitFor(() -> logCount(PASSED) > passed + 1, true);
        assertEquals(0, logCount(STOPPED));

        checker.stop();
        waitFor(AnrCheckerTest::isLoopStopped, true);
        long passedWhenStopped = logCount(PASSED);
        // Once the loop has stopped, idling for about 100 ms must bring no further passes.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertEquals(passedWhenStopped, logCount(PASSED));

        // Starting again after a full stop resumes the checks.
        checker.start();
        waitFor(() -> logCount(PASSED) > passedWhenStopped, true);
    }

    @Test
    public void generatedTestAnrHangsMainThreadUntilCheckerStops() throws Exception {
        startChecker(50, 50);
        waitFor(() -> logCount(PASSED) > 0, true);
        // Stops the checker from another thread once the ANR is reported, because the main thread
        // stays hung until the loop leaves Running.
        FutureTask<String> stopOnReport = new FutureTask<>(() -> {
            String trace = possibleAnrTraces.take();
            checker.stop();
            return trace;
        });
        new Thread(stopOnReport).start();

        checker.generateTestAnr();
        // Runs the posted lock on this thread. idle returns only after the other thread's stop
        // lets it go, and the reported trace shows the lock loop.
        shadowOf(getMainLooper()).idle();

        String trace = stopOnReport.get(10, TimeUnit.SECONDS);
        assertTrue(trace, trace.contains("TestAnrGenerator.lockMainThread"));
    }

    @Test
    public void traceFollowsMaxLinesAndAllThreadsSettings() throws Exception {
        startChecker(50, 50);
        // With a limit of 2 lines, the trace holds the main thread's header (its name and state)
        // and one frame.
        checker.setStackTraceMaxLinesNumber(2);
        // A trace taken before a setting changed may still be queued, so the second one is read.
        possibleAnrTraces.poll(10, TimeUnit.SECONDS);
        String mainThreadTrace = possibleAnrTraces.poll(10, TimeUnit.SECONDS);
        assertEquals(2, mainThreadTrace.split("\n").length);
        assertTrue(mainThreadTrace.startsWith(Thread.currentThread().getName()));

        checker.setStackTraceMaxLinesNumber(1000);
        checker.setLogAllThreads(true);
        possibleAnrTraces.clear();
        possibleAnrTraces.poll(10, TimeUnit.SECONDS);
        String allThreadsTrace = possibleAnrTraces.poll(10, TimeUnit.SECONDS);
        // All threads include the loop's own thread, whose trace shows TestLoop.run.
        assertTrue(allThreadsTrace, allThreadsTrace.contains("TestLoop.run"));
    }

    @Test
    public void logLevelZeroIsDebugAndAnyOtherProduction() {
        // Any level other than 0 is Production: "Created" is written for both checkers, while the
        // Debug-level test ANR message is not.
        for (int logLevel : new int[] {1, 7}) {
            new AnrChecker(20, 50, 50, logLevel, false, false, false, 100, null, null).generateTestAnr();
        }
        assertEquals(2, logCount("Created"));
        assertEquals(0, logCount("Test ANR generation started"));

        new AnrChecker(20, 50, 50, 0, false, false, false, 100, null, null).generateTestAnr();
        assertEquals(1, logCount("Test ANR generation started"));
    }

    @Test
    public void callbackProxyDeliversOnTheThreadThatCreatedIt() throws Exception {
        List<String> deliveredOn = new ArrayList<>();
        // Created on this test thread, which has the main Looper, so a report from another thread
        // is posted and runs on this thread only when the looper is idled.
        CallbackProxy proxy = new CallbackProxy(trace -> deliveredOn.add(Thread.currentThread().getName()),
                CallbackProxy.HandlerMode.SaveThread);
        Thread reporter = new Thread(() -> proxy.OnCallback("trace"));
        reporter.start();
        reporter.join();
        assertTrue(deliveredOn.isEmpty());

        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(Thread.currentThread().getName()), deliveredOn);
    }
}
