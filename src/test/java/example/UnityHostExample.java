package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.belrolin.analytics.AndroidUserData;
import com.belrolin.analytics.UserData;
import com.lanlevel.anrchecker.AnrChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Unity game, which loads both libraries on a device and is not here: it does
 * the game's part under Robolectric. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Prints the libraries' log lines to the console.
        ShadowLog.stream = System.out;
        // The game's merged manifest starts ProcessLifecycleOwner on a device.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CountDownLatch received = new CountDownLatch(1);
        new AndroidUserData(activity, "Mali-G78").getAllData(userData -> {
            // Prints every public UserData field through reflection, so new fields show up without
            // changes here.
            for (Field field : UserData.class.getFields()) {
                try {
                    System.out.println("UserData." + field.getName() + " = " + field.get(userData));
                } catch (IllegalAccessException ignored) {
                }
            }
            received.countDown();
        });
        // The result of await is not checked: after 10 seconds the run goes on without user data.
        received.await(10, TimeUnit.SECONDS);

        // Log level 0 is Debug, so every checker message is printed.
        AnrChecker checker = new AnrChecker(100, 200, 200, 0, false, false, false, 12,
                stackTrace -> System.out.println("Possible ANR:\n" + stackTrace),
                stackTrace -> System.out.println("False ANR:\n" + stackTrace));
        checker.setContext(activity);
        checker.start();
        // The main thread stays healthy for one second, so the checks pass.
        runMainThread(1000);

        // The game stops the checker a while after the test ANR; until then the main thread hangs.
        new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            checker.stop();
        }).start();
        // Must come before runMainThread, which runs the posted lock and then hangs until the
        // other thread stops the checker at about 1500 ms.
        checker.generateTestAnr();
        runMainThread(2500);

        // Reading the saved trace clears it.
        System.out.println("Saved trace:" + checker.getCashedStackTrace());
    }

    // A healthy main thread: runs what is posted to it for the given time.
    private static void runMainThread(long millis) throws InterruptedException {
        // Posted work runs only inside this loop; between calls the main thread looks hung.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

}
