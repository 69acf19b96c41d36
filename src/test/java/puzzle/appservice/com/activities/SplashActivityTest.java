/*
 * Robolectric tests that launch SplashActivity against a local Backend and check what the splash
 * leaves behind: static fields, shared preferences, views, dialogs, toasts and started intents.
 * The Backend is an HTTP server built on data read from stubs/backend/data.json, plus an SSH
 * endpoint. Each test first edits the data object, which the Backend reads on every request. It
 * then calls open, which points Constant.BASE_URL at the server, resets static flags and launches
 * the activity. The until helper advances the splash in 50 ms steps until a condition holds or a
 * wall-clock limit runs out, and tearDown stops services, the activity and the backend.
 */
package puzzle.appservice.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.Backend;
import puzzle.appservice.com.R;
import puzzle.appservice.com.Start;
import puzzle.appservice.com.models.Server;
import puzzle.appservice.com.retrofit.RetrofitInit;
import puzzle.appservice.com.services.SSHManagerService;
import puzzle.appservice.com.sslsocks.service.StunnelProcessManager;
import puzzle.appservice.com.utils.AdsManager;
import puzzle.appservice.com.utils.Constant;
import puzzle.appservice.com.utils.PrefUtils;
import puzzle.appservice.com.utils.VpnManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * JUnit builds a new instance for every test method, so each test edits a fresh copy of
     * data.json and its changes never reach another test.
     */
    private final JsonObject data = Backend.read("stubs/backend/data.json");
    /**
     * Stays null in tests that open against a URL without starting a backend, which is why
     * tearDown checks it.
     */
    private Backend backend;
    private ActivityController<SplashActivity> controller;
    private SplashActivity splash;

    /**
     * Declared only to allow the IOException that the data initializer can throw; Java rejects a
     * checked exception from a field initializer when no constructor declares it.
     */
    public SplashActivityTest() throws Exception {
    }

    /**
     * Opens the splash against baseUrl, or against a backend on data when baseUrl is null.
     */
    private void open(String baseUrl) throws Exception {
        // Port 0 lets the system pick any free port, and address() then reports the port actually
        // bound.
        if (baseUrl == null) {
            backend = new Backend(data, 0);
            baseUrl = backend.address();
        }
        // These fields are static and outlive a test in the same JVM, so the base URL,
        // RetrofitInit.retrofit and the magic flag are set before each launch rather than left
        // from the previous test.
        Constant.BASE_URL = baseUrl;
        RetrofitInit.retrofit = null;
        VpnManager.magicVpnStarted = false;
        controller = Start.launch();
        splash = controller.get();
    }

    /**
     * Steps the splash by 50 ms through Start.step until done holds or the wall-clock limit
     * passes; with seconds 10, no new step starts later than 10000 ms after the call. done is
     * checked once more after the loop, so a condition that turns true on the last step still
     * counts.
     */
    private boolean until(BooleanSupplier done, long seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            Start.step(splash, 50);
        return done.getAsBoolean();
    }

    /**
     * Gives null for a key the splash has not stored, which tests use to tell whether a step of
     * the chain has run yet.
     */
    private Object pref(String key) {
        return PrefUtils.getFromPrefs(splash, key, null);
    }

    @After
    public void tearDown() throws Exception {
        // Services stop first; the activity is then destroyed only if the test has not already
        // done so, as leavingTheSplashStopsTheMagicRetries does.
        Start.stopServices();
        if (!splash.isDestroyed())
            controller.pause().stop().destroy();
        if (backend != null)
            backend.stop();
    }

    @Test
    public void chainLogsInConnectsTheMagicItemAndOpensMainActivity() throws Exception {
        // Unedited data, so every request succeeds and the chain should run from the base URL all
        // the way to the main activity.
        open(null);
        assertTrue(until(Start::mainActivityOpened, 40));
        // start: the notification channel and the default stunnel config
        assertTrue(splash.getSystemService(NotificationManager.class).getNotificationChannel("NOTIFY_CHANNEL_2") != null);
        assertTrue(StunnelProcessManager.getConfig(splash).exists());
        // base URL: the backend's own address
        assertEquals(backend.address(), Constant.BASE_URL);
        // options: not "admob", so FairBid; stored as JSON
        assertEquals(Constant.AdEnum.AppoDeal, Constant.APP_AD_TYPE);
        assertEquals("{\"ads\":\"fairbid\"}", pref("OPTIONS"));
        // server list: the first ask had no token (401), the login stored one
        assertEquals(36, ((String) pref("TOKEN")).length());
        assertEquals(3, Constant.freeServices.size());
        assertEquals("free-nl", Constant.fastServer.getUsername());
        assertEquals("free-us", new Gson().fromJson((String) pref("lastserver"), Server.class).getUsername());
        // notifications
        assertEquals(36, ((String) pref("UUID")).length());
        assertEquals(1, Constant.notificationList.size());
        // magic: the ssh item connected
        assertTrue(VpnManager.magicVpnStarted);
        // progress: the last text typed out in full
        assertEquals("Fast, Unlimited, Safe", ((TextView) splash.findViewById(R.id.tagline_typewriter)).getText().toString());
        assertEquals(99, ((ProgressBar) splash.findViewById(R.id.splash_progressBar)).getProgress());
    }

    @Test
    public void admobAdsFindNoFillAndTheSplashGoesOn() throws Exception {
        // The Backend holds this same JsonObject and reads options on each request, so the change
        // reaches /api/options.
        data.getAsJsonObject("options").addProperty("ads", "admob");
        open(null);
        assertTrue(until(Start::mainActivityOpened, 40));
        assertEquals(Constant.AdEnum.Admob, Constant.APP_AD_TYPE);
        assertTrue(VpnManager.magicVpnStarted);
        // The AdMob stub's InterstitialAd.load always fails with no fill, so no interstitial is
        // kept and the splash reaches the main activity without one.
        assertNull(AdsManager.startupAppInterstitialAd);
    }

    @Test
    public void updateDialogOpensItsLinksAndClosingItGoesOn() throws Exception {
        // The Backend answers /api/version from data.version on each request, and this
        // last_version is what makes the splash show the update dialog.
        data.getAsJsonObject("version").addProperty("last_version", "1.5");
        open(null);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null, 10));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.txtGooglePlay).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each click is
        // checked against the one intent it started.
        assertEquals("market://details?id=puzzle.appservice.com", shadowOf(splash).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.txtDirectLink).performClick();
        assertEquals("http://localhost:8585/puzzle.apk", shadowOf(splash).getNextStartedActivity().getDataString());
        // No options are stored while the dialog is open, so the chain waits on it; closing it
        // lets the chain go on.
        assertNull(pref("OPTIONS"));
        dialog.findViewById(R.id.imgClose).performClick();
        assertTrue(until(() -> pref("OPTIONS") != null, 10));
    }

    @Test
    public void forcedUpdateCanNotBeClosed() throws Exception {
        data.getAsJsonObject("version").addProperty("last_version", "2");
        data.getAsJsonObject("version").addProperty("is_force_update", true);
        open(null);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null, 10));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With is_force_update set, the close button is hidden and the dialog cannot be cancelled,
        // so there is no way past it.
        assertEquals(View.GONE, dialog.findViewById(R.id.imgClose).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void failingBaseUrlFallsBack() throws Exception {
        backend = new Backend(data, 0);
        // With this context gone, no context matches /api/base_url, so the JDK server answers 404
        // there; /api/base_url_fallback still answers with the backend's address.
        backend.http.removeContext("/api/base_url");
        open(backend.address());
        // Options still get stored, so the chain went past the failed base URL request.
        assertTrue(until(() -> pref("OPTIONS") != null, 10));
    }

    @Test
    public void unreachableBackendShowsTryAgainAndThePressStartsOver() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // connections to it are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        open("http://127.0.0.1:" + port + "/");
        View tryAgain = splash.findViewById(R.id.btnTryAgain);
        assertTrue(until(() -> tryAgain.getVisibility() == View.VISIBLE, 10));
        assertEquals("Server is unreachable", ShadowToast.getTextOfLatestToast());
        // A backend on that same port is started before the press, so the retry reaches it.
        backend = new Backend(data, port);
        tryAgain.performClick();
        // The button hides at once on the press, before any step runs.
        assertEquals(View.GONE, tryAgain.getVisibility());
        assertTrue(until(() -> pref("OPTIONS") != null, 10));
    }

    @Test
    public void failingMagicRequestShowsTryAgain() throws Exception {
        backend = new Backend(data, 0);
        backend.http.removeContext("/api/magic");
        AtomicInteger asked = new AtomicInteger();
        // an error status at first, then no answer
        backend.http.createContext("/api/magic", exchange -> {
            // The first request gets a 500 with no body. Every later request is closed without any
            // response, so the client sees a failed call rather than a bad status.
            if (asked.getAndIncrement() == 0)
                exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        open(backend.address());
        View tryAgain = splash.findViewById(R.id.btnTryAgain);
        assertTrue(until(() -> tryAgain.getVisibility() == View.VISIBLE, 15));
        // The first try reports the status code of the 500.
        assertEquals("Response is Invalid. Code:500", ShadowToast.getTextOfLatestToast());
        tryAgain.performClick();
        assertTrue(until(() -> tryAgain.getVisibility() == View.VISIBLE, 15));
        // The second try, which gets no answer at all, reports a different message.
        assertEquals("Failed to load data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailingMagicItemIsFollowedByTheNextOnTheNextTick() throws Exception {
        // Port 1 on the first magic item makes its connection fail, so the splash must move on to
        // the next item.
        data.getAsJsonObject("magic").getAsJsonArray("items").get(0).getAsJsonObject().addProperty("port", 1);
        open(null);
        assertTrue(until(() -> VpnManager.magicVpnStarted, 50));
        // index is 2 once the first item has failed and the next one has connected.
        assertEquals(2, splash.index);
    }

    @Test
    public void leavingTheSplashStopsTheMagicRetries() throws Exception {
        data.getAsJsonObject("magic").getAsJsonArray("items").get(0).getAsJsonObject().addProperty("port", 1);
        open(null);
        // Waits until the failing first item is in play, then destroys the splash before it can go
        // on to the next item.
        assertTrue(until(() -> splash.index == 1, 10));
        controller.pause().stop().destroy();
        // 31 seconds of the splash's clock pass after destroy. index stays 1 and the main activity
        // never opens, so no retry ran once the splash was gone.
        Start.step(splash, 31000);
        assertEquals(1, splash.index);
        assertFalse(Start.mainActivityOpened());
    }

    @Test
    public void stunnelItemWritesItsConfigAndRunsStunnel() throws Exception {
        // magic_api_protocol set to stunnel makes the splash write a stunnel config for the item
        // and run stunnel.
        data.getAsJsonObject("magic").addProperty("magic_api_protocol", "stunnel");
        open(null);
        assertTrue(until(() -> VpnManager.magicVpnStarted, 20));
        String config = new String(Files.readAllBytes(StunnelProcessManager.getConfig(splash).toPath()));
        // The config text is the assertion message, so a failing run shows what was written.
        assertTrue(config, config.contains("connect = 127.0.0.1:2222"));
    }

    @Test
    public void vpnConsentStartsTheVpnOnlyWhenGiven() throws Exception {
        // Nothing listens on port 1, so the chain fetches nothing and the test drives
        // onActivityResult alone; backend stays null and tearDown skips it.
        open("http://127.0.0.1:1/");
        // The first magic item of data, whose username the started service must carry.
        Server server = new Gson().fromJson(data.getAsJsonObject("magic").getAsJsonArray("items").get(0), Server.class);
        // vpnManager is static and is set here directly, since the chain never gets this far
        // against port 1.
        SplashActivity.vpnManager = new VpnManager("ssh", server, splash);
        // Request code 1 with RESULT_CANCELED, meaning consent was refused, must start no service.
        splash.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // RESULT_OK starts SSHManagerService with the item passed as EXTRA_SERVER.
        splash.onActivityResult(1, Activity.RESULT_OK, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SSHManagerService.class.getName(), started.getComponent().getClassName());
        assertEquals("magic-1", ((Server) started.getSerializableExtra(SSHManagerService.EXTRA_SERVER)).getUsername());
    }
}
