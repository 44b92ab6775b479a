/*
 * Drives AndroidUserData and its helpers under Robolectric, setting device facts through shadows
 * and checking what reaches the callback. Collection is asynchronous, so collect waits on a queue.
 * The tests cover where each field comes from and its fallbacks, one collection shared by all
 * callers, a caller arriving just as collection ends, on-demand RAM and headphone reads, and the
 * root and emulator signs.
 */
package com.belrolin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.belrolin.analytics.utilities.EmulatorDetector;
import com.belrolin.analytics.utilities.RootChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndroidUserDataTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TelephonyManager telephonyManager = activity.getSystemService(TelephonyManager.class);

    /**
     * Installs the memory info that the code under test reads from ActivityManager; only availMem
     * is set.
     */
    private void setFreeRam(long availMem) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = availMem;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
    }

    /**
     * The callback fills a queue so that this thread can wait for a delivery made on another
     * thread; poll gives null after 10 seconds if nothing arrives.
     */
    private UserData collect(AndroidUserData androidUserData) throws InterruptedException {
        BlockingQueue<UserData> received = new LinkedBlockingQueue<>();
        androidUserData.getAllData(received::add);
        return received.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getAllDataDeliversDeviceFacts() throws Exception {
        ShadowBuild.setBrand("Brand");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setSystemOnChipModel("SoC 9");
        ShadowBuild.setSystemOnChipManufacturer("Vendor");
        // Root has 100 blocks, 20 free and 10 available; data has 200, 50 and 40. The sizes
        // expected below sum both directories at 4096-byte blocks: total 100 + 200 = 300 blocks,
        // and free comes from the available counts, 10 + 40 = 50, not from the free counts, 20 +
        // 50 = 70.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 20, 10);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200, 50, 40);
        shadowOf(telephonyManager).setNetworkOperatorName("Carrier");
        // Free RAM is 123456789 when the object is built and 1 afterwards, and freeRamOnStartup
        // must equal the first value.
        setFreeRam(123456789L);
        AndroidUserData androidUserData = new AndroidUserData(activity, "Mali-G78");
        setFreeRam(1L);

        UserData data = collect(androidUserData);

        assertEquals("Brand", data.brandName);
        assertEquals("Maker", data.manufacturerName);
        assertEquals("35", data.apiVersion);
        assertFalse(data.isRooted);
        assertFalse(data.isEmulator);
        assertEquals("SoC 9", data.cpuName);
        // With a system-on-chip model set, name and vendor come from Build and the source is
        // marked "s"; compare the "l" fallback tested below.
        assertEquals("s", data.cpuNameSource);
        assertEquals("Vendor", data.cpuVendor);
        assertTrue(data.maxCpuFrequency >= data.minCpuFrequency && data.minCpuFrequency >= 0);
        assertEquals(300 * 4096L, data.mainStorageTotalSize);
        assertEquals(50 * 4096L, data.mainStorageFreeSize);
        // No external storage is registered with the shadows, so both extended sizes are expected
        // to be 0.
        assertEquals(0, data.extendedStorageTotalSize);
        assertEquals(0, data.extendedStorageFreeSize);
        assertEquals("Carrier", data.connectionCarrierName);
        assertFalse(data.isHeadphonesPlugged);
        assertEquals(TimeZone.getDefault().getID(), data.timeZoneId);
        assertEquals(123456789L, data.freeRamOnStartup);
    }

    @Test
    public void everyCallerIsAnsweredOnceFromOneCollection() throws Exception {
        AndroidUserData androidUserData = new AndroidUserData(activity, "");
        BlockingQueue<UserData> first = new LinkedBlockingQueue<>();
        BlockingQueue<UserData> queued = new LinkedBlockingQueue<>();
        BlockingQueue<UserData> later = new LinkedBlockingQueue<>();

        // A null callback still starts the collection, and the two callers that queue while it
        // runs must get the same object.
        androidUserData.getAllData(null);
        androidUserData.getAllData(first::add);
        androidUserData.getAllData(queued::add);
        UserData data = first.poll(10, TimeUnit.SECONDS);
        assertNotNull(data);
        assertSame(data, queued.poll(10, TimeUnit.SECONDS));

        // After collection has ended, a new caller is answered from the kept result without
        // waiting, so poll needs no timeout. The empty queues show that no earlier caller was
        // answered twice.
        androidUserData.getAllData(later::add);
        assertSame(data, later.poll());
        assertTrue(first.isEmpty() && queued.isEmpty());
    }

    @Test
    public void callerQueuedAsCollectionEndsIsStillAnswered() throws Exception {
        AndroidUserData androidUserData = new AndroidUserData(activity, "");
        CountDownLatch firstAnswered = new CountDownLatch(1);
        BlockingQueue<UserData> queued = new LinkedBlockingQueue<>();
        // ShadowLog.stream is shared by every test, so it is swapped here and restored in the
        // finally block.
        PrintStream previousStream = ShadowLog.stream;
        // Holds the second caller where it logs, after reading the status and before queueing,
        // until the worker has answered the first caller.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                try {
                    // Only the "still in progress" line blocks. The 200 ms sleep gives the worker
                    // time to finish, so the second caller queues after collection has ended.
                    if (line.contains("still in progress") && firstAnswered.await(1, TimeUnit.SECONDS)) {
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        try {
            androidUserData.getAllData(data -> firstAnswered.countDown());
            androidUserData.getAllData(queued::add);
            assertNotNull(queued.poll(10, TimeUnit.SECONDS));
        } finally {
            ShadowLog.stream = previousStream;
        }
    }

    @Test
    public void ramAndHeadphonesAreReadOnRequest() {
        setFreeRam(42L);
        AndroidUserData androidUserData = new AndroidUserData(activity, "");
        assertEquals(42L, androidUserData.getRamFreeSize());
        assertFalse(androidUserData.isHeadphonesConnected());

        // Adding a wired-headphones output after construction changes the result, so the headphone
        // state is read on each call and not kept.
        shadowOf(activity.getSystemService(AudioManager.class)).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()));
        assertTrue(androidUserData.isHeadphonesConnected());
    }

    @Test
    public void emptyOrUnknownSocModelFallsBackToCpuData() {
        // An empty model and an unknown model both count as missing. The name then comes from
        // CpuData, which depends on the machine, so only non-null is checked.
        for (String socModel : new String[] {"", Build.UNKNOWN}) {
            ShadowBuild.setSystemOnChipModel(socModel);
            CpuDataProvider cpuProvider = new CpuDataProvider(activity);
            cpuProvider.initialize();

            assertEquals("l", cpuProvider.getCpuNameSource());
            assertNotNull(cpuProvider.getCpuName());
        }
    }

    @Test
    public void carrierFallsBackToSimOperatorThenEmpty() throws Exception {
        // An empty network operator name falls back to the SIM operator name; with both empty the
        // carrier is "" rather than null.
        shadowOf(telephonyManager).setNetworkOperatorName("");
        shadowOf(telephonyManager).setSimOperatorName("Sim Carrier");
        assertEquals("Sim Carrier", collect(new AndroidUserData(activity, "")).connectionCarrierName);

        shadowOf(telephonyManager).setSimOperatorName("");
        assertEquals("", collect(new AndroidUserData(activity, "")).connectionCarrierName);
    }

    @Test
    public void rootAndEmulatorSigns() {
        ShadowBuild.setTags("release-keys");
        assertFalse(RootChecker.isRootedDevice());
        ShadowBuild.setTags("test-keys");
        assertTrue(RootChecker.isRootedDevice());

        // With the default shadow Build, Mali-G78 shows no sign. Each later case turns on one sign
        // only, which is why the operator is reset before the fingerprint case.
        assertFalse(EmulatorDetector.isEmulator(activity, "Mali-G78"));
        assertTrue(EmulatorDetector.isEmulator(activity, "Google SwiftShader"));
        shadowOf(telephonyManager).setNetworkOperatorName("Android");
        assertTrue(EmulatorDetector.isEmulator(activity, "Mali-G78"));
        shadowOf(telephonyManager).setNetworkOperatorName("Carrier");
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64");
        assertTrue(EmulatorDetector.isEmulator(activity, "Mali-G78"));
    }
}
