/*
 * A JUnit test run under Robolectric and entered through main. main stores the data path in a
 * system property for the test to read and exits with 0 only when the test passes. The test builds
 * Backend from that data on port 8585, launches the splash, and then loops. Each step advances the
 * main looper by the real time that has passed and plays the system's part for services and
 * activity results. The screen summary is printed whenever it changes. Running services sit in a
 * static map keyed by class name, shared by step and stopServices.
 */
package puzzle.appservice.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import puzzle.appservice.com.activities.SplashActivity;

/**
 * The start: runs the backend stand-in on this machine and opens SplashActivity in Robolectric as the
 * system would, printing what the screen shows as it changes, until MainActivity opens or the splash
 * stops on Try Again or a forced update. An update dialog that can be closed is closed, as a user would.
 * <p>
 * mvn -q test-compile exec:exec [-Ddata=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The activity the splash opened last, or null.
     */
    public static Intent opened;

    public static void main(String[] args) {
        // The default path is relative to the working directory and is used when no argument is
        // given.
        System.setProperty("data", args.length > 0 ? args[0] : "stubs/backend/data.json");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 8585 is the one BASE_URL points at, so the splash's first call reaches this
        // backend.
        Backend backend = new Backend(Backend.read(System.getProperty("data")), 8585);
        SplashActivity splash = launch().get();
        // Registered only after setup, so states broadcast during launch are not printed.
        LocalBroadcastManager.getInstance(splash).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("connectionState: " + intent.getStringExtra("state"));
            }
        }, new IntentFilter("connectionState"));
        String shown = screen(splash);
        System.out.println(shown);
        // There is no timeout: the loop ends only when MainActivity opens, an update dialog
        // without a close button shows, or Try Again appears.
        while (!mainActivityOpened()) {
            step(splash, 10);
            String screen = screen(splash);
            if (!screen.equals(shown))
                System.out.println(shown = screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean updateShown = dialog != null && dialog.isShowing();
            // A visible close button marks an update that can be skipped; clicking it lets the
            // start-up chain go on.
            if (updateShown && dialog.findViewById(R.id.imgClose).getVisibility() == View.VISIBLE) {
                System.out.println("(closing the update dialog)");
                dialog.findViewById(R.id.imgClose).performClick();
            } else if (updateShown || splash.findViewById(R.id.btnTryAgain).getVisibility() == View.VISIBLE) {
                break;
            }
        }
        stopServices();
        backend.stop();
    }

    public static boolean mainActivityOpened() {
        // Checks the class name of the noted intent. An intent without a component, such as a link
        // opened by its data, never counts.
        return opened != null && opened.getComponent() != null && opened.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    /**
     * Installs the app's stunnel executable (Debian's stunnel4) and opens SplashActivity.
     */
    public static ActivityController<SplashActivity> launch() throws Exception {
        // Reset so that an activity noted by an earlier launch doesn't count.
        opened = null;
        File libraries = Files.createTempDirectory("lib").toFile();
        // The link's name is the one StunnelProcessManager.getExecutable looks up, so the app runs
        // the host's binary. createSymbolicLink throws where the file system has no symbolic
        // links.
        Files.createSymbolicLink(Path.of(libraries.getPath(), "libstunnel.so"), Path.of("/usr/bin/stunnel4"));
        // Set before setup, so the splash already sees this directory.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libraries.getPath();
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /**
     * Destroys the services still running, as the system does when the app ends.
     */
    public static void stopServices() {
        // destroy runs each service's onDestroy, which ends stunnel or closes the SSH session.
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /**
     * Lets millis of real time pass on the main looper too, playing the system meanwhile: services
     * the app starts or stops are created or destroyed, the VPN consent is answered with OK, and the
     * activity the splash opens is noted in opened.
     */
    public static void step(Activity activity, long millis) throws InterruptedException {
        long last = System.nanoTime();
        // The looper advances by real elapsed time, not by a fixed 10 ms per round. A sleep that
        // takes 13 ms idles it 13 ms, so the app's posted delays keep pace with worker threads
        // that run in real time.
        for (long end = last + millis * 1_000_000; last < end; ) {
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            Intent intent;
            // Stops are handled before starts, so a service stopped and started again within one
            // round ends up freshly created.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
                // A stop for a service that was never started here is ignored.
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null)
                    service.destroy();
            }
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> service = serviceClass(intent);
                System.out.println("service started: " + service.getSimpleName());
                // The key is the class name, so the map keeps one controller per service class;
                // startCommand passes flags 0 and start id 1.
                services.put(service.getName(), Robolectric.buildService(service, intent).create().startCommand(0, 1));
            }
            // Only one activity-for-result is taken per round; any others wait for the next round.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Request code 1 is VpnManager's consent request, and answering OK lets the activity's
            // result go on to start the VPN. Any other started activity is noted as the screen the
            // splash opened.
            if (started != null && started.requestCode == 1)
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
            else if (started != null)
                opened = started.intent;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The app's explicit intents name the service class in their component, so it is
            // loaded by that name.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the screen shows: the tagline, the progress, Try Again, the update dialog, the activity
     * that opened.
     */
    public static String screen(SplashActivity splash) {
        // Example: splash: "Hello" 40% [Try Again].
        String screen = "splash: \"" + ((TextView) splash.findViewById(R.id.tagline_typewriter)).getText() + "\" "
                + ((ProgressBar) splash.findViewById(R.id.splash_progressBar)).getProgress() + "%";
        if (splash.findViewById(R.id.btnTryAgain).getVisibility() == View.VISIBLE)
            screen += " [Try Again]";
        // The latest dialog from any source counts, and it is described only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            screen += " | update dialog: " + (dialog.findViewById(R.id.imgClose).getVisibility() == View.VISIBLE ? "[x] " : "")
                    + "[" + ((TextView) dialog.findViewById(R.id.txtGooglePlay)).getText() + "] ["
                    + ((TextView) dialog.findViewById(R.id.txtDirectLink)).getText() + "]";
        // Intents with no component, such as a link, are shown by their data string.
        if (opened != null)
            screen += " | opened: " + (opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getDataString());
        return screen;
    }
}
