/*
 * Runs the startup screen as a chain of network calls, each started from the previous call's
 * success callback. The chain goes base URL (with a fallback), version check, options, free server
 * list (getting a token on 401), then notifications and the encrypted "magic" server list. The
 * magic list may make the screen try VPN servers one by one before ads are loaded and the timed
 * redirect to MainActivity runs. Progress text and bar values mark each stage. Any failure shows
 * the try-again button, which restarts the chain from getBaseUrl. Static Constant and VpnManager
 * fields carry results to the rest of the app.
 */
package puzzle.appservice.com.activities;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fyber.fairbid.ads.Interstitial;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.OpenVPNThread;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import puzzle.appservice.com.MainActivity;
import puzzle.appservice.com.R;
import puzzle.appservice.com.enums.ProtocolEnums;
import puzzle.appservice.com.models.requests.ApplicationVersionRequest;
import puzzle.appservice.com.models.requests.LoginRequest;
import puzzle.appservice.com.models.requests.NotificationRequest;
import puzzle.appservice.com.models.requests.OptionRequest;
import puzzle.appservice.com.models.requests.ServerRequest;
import puzzle.appservice.com.models.response.ApplicationVersion;
import puzzle.appservice.com.models.response.BaseApi;
import puzzle.appservice.com.models.response.LoginResponse;
import puzzle.appservice.com.models.response.MagicResponse;
import puzzle.appservice.com.models.response.NotificationResponse;
import puzzle.appservice.com.models.response.OptionResponse;
import puzzle.appservice.com.models.response.ServerResponse;
import puzzle.appservice.com.retrofit.APIInterface;
import puzzle.appservice.com.retrofit.RetrofitInit;
import puzzle.appservice.com.services.SSHManagerService;
import puzzle.appservice.com.sslsocks.gui.OpenVPNIntegrationHandler;
import puzzle.appservice.com.sslsocks.service.StunnelIntentService;
import puzzle.appservice.com.sslsocks.service.StunnelProcessManager;
import puzzle.appservice.com.utils.AES256Manager;
import puzzle.appservice.com.utils.AdsManager;
import puzzle.appservice.com.utils.Constant;
import puzzle.appservice.com.utils.FairBidInterface;
import puzzle.appservice.com.utils.FairBidManager;
import puzzle.appservice.com.utils.PrefUtils;
import puzzle.appservice.com.utils.TypewriterView;
import puzzle.appservice.com.utils.VpnManager;
import puzzle.appservice.com.utils.ssh.SSHManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Opens MainActivity only once both isAnimationEnd and isNetworkRequestCompleted are true, and
 * screenIsOver keeps that launch to a single time.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Activity reference kept as a field so anonymous callbacks can pass it as a Context without
     * writing SplashActivity.this.
     */
    SplashActivity mContext = SplashActivity.this;
    ImageView imgLogo;
    Button btnTryAgain;
    TextView txtSplash, txtVersion;
    ProgressBar progressBar;
    /**
     * Both flags must be true before any redirect. isNetworkRequestCompleted is set after
     * notifications load, and isAnimationEnd is set in afterLoadOptions.
     */
    boolean isAnimationEnd = false, isNetworkRequestCompleted = false;
    /**
     * Built once from the compiled-in base URL. It is replaced whenever a base URL response is
     * received, so later calls go to the returned server.
     */
    APIInterface apiInterface = RetrofitInit.intialize(Constant.BASE_URL).create(APIInterface.class);
    private long elapsedTime = 0;
    private OpenVPNIntegrationHandler openVPNIntegrationHandler = null;
    /**
     * Static so onActivityResult can reach the manager created by the latest magic connection
     * attempt when request code 1 returns.
     */
    public static VpnManager vpnManager;

    /**
     * Listens for local "connectionState" broadcasts. The registration is made in onResume and
     * removed in onDestroy.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing "state" extra makes equals throw on null. The catch below swallows it,
                // so such a broadcast is ignored.
                if (intent.getStringExtra("state").equals("DISCONNECTED")) {
                    if (VpnManager.magicVpnStarted) {
                        VpnManager.magicVpnStarted = false;
                    }

                }
                // The first successful connection ends the 30-second retry loop in getMagic and
                // continues the startup chain through afterLoadOptions.
                if (intent.getStringExtra("state").equals("CONNECTED")) {
                    VpnManager.magicVpnStarted = true;
                    magicRetryTimer.cancel();

                    //disconnect after a set time
                    Timer disconnectTimer = new Timer();
                    // Scheduled for 120000 ms (2 * 60 * 1000). It tears the tunnel down only if it
                    // is still up, so a connection already dropped by other code is left alone.
                    disconnectTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            //disconnect vpn connection after 2 mins
                            if (VpnManager.magicVpnStarted) {
                                OpenVPNThread.stop();
                                VpnManager.magicVpnStarted = false;
                                // The helper service to stop is picked by comparing
                                // VpnManager.protocol with the lower-cased Stunnel enum name. Any
                                // other value is treated as SSH.
                                if (VpnManager.protocol.equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                                    Intent stunnelIntent = new Intent(SplashActivity.this, StunnelIntentService.class);
                                    stopService(stunnelIntent);
                                } else {
                                    //for other protocols we stop the ssh service
                                    Intent sshIntent = new Intent(SplashActivity.this, SSHManagerService.class);
                                    stopService(sshIntent);
                                    SSHManager.closeSSH();
                                }
                            }
                            // Cancelling inside its own task ends the Timer's background thread
                            // once the single run is done.
                            disconnectTimer.cancel();
                        }
                    }, 2 * 60 * 1000);

                    // Runs right after the timer is scheduled, not after the disconnect, so ads
                    // and redirect go ahead while the temporary connection is still up.
                    afterLoadOptions();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Created fresh by each checkAndRedirect call. Ad callbacks cancel it while an ad is on
     * screen, so the timed redirect cannot fire under the ad.
     */
    Timer redirectToHome;
    private TypewriterView taglineTypewriter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Cleared on every launch so loadAds treats pings as not yet fetched. That lets the
        // startup ad load when a magic VPN connection is active.
        Constant.PING_FETCHED = false;
        // Stunnel setup and the notification channel run before any network call so services
        // started later find both ready.
        initStunnel();
        initViews();
        // Starts the network chain. Every later step is triggered from a callback of this call or
        // of one that follows it.
        getBaseUrl();
        listener();
        setProgressLevel("Start to load app", 5);
        FairBidManager.init(this);
    }

    /**
     * Prepares stunnel through StunnelProcessManager and, on API 26 and up, registers the channel
     * with id "NOTIFY_CHANNEL_2".
     */
    private void initStunnel() {
        StunnelProcessManager.checkStunnel(this);
        StunnelProcessManager.setupConfig(this);

        // create the channel for the API level 26 that uses the Notification object later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.notification_channel);
            String description = getString(R.string.notification_desc);

            NotificationChannel channel = new NotificationChannel("NOTIFY_CHANNEL_2", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // A null manager only skips channel creation, and startup continues.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The retry button restarts the whole chain from the base URL lookup, not from the step that
     * failed.
     */
    private void listener() {
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnTryAgain.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                getBaseUrl();
            }
        });
    }

    /**
     * Shared end point of getMagic and the CONNECTED broadcast. It loads ads first, marks the
     * animation as ended, then starts the redirect timer.
     */
    void afterLoadOptions() {
        setProgressLevel("Processing", 65);
        loadAds();
        isAnimationEnd = true;
        checkAndRedirect();
    }


    /**
     * The tagline typewriter and progress bar found here are used by setProgressLevel, so this
     * must run before the first progress update.
     */
    private void initViews() {
        imgLogo = findViewById(R.id.img_logo);
        taglineTypewriter = findViewById(R.id.tagline_typewriter);
        btnTryAgain = findViewById(R.id.btnTryAgain);
        txtVersion = findViewById(R.id.txtVersion);
        progressBar = findViewById(R.id.splash_progressBar);


    }

    /**
     * Primary base URL lookup. A success stores the server in Constant.BASE_URL, rebuilds Retrofit
     * against it and moves on to the version check. Any error goes to the fallback lookup instead
     * of the try-again button.
     */
    private void getBaseUrl() {
        Log.d(TAG, "getBaseUrl() called");
        setProgressLevel("Get Basic Configuration", 15);
        apiInterface.GET_BASE_URL().enqueue(new Callback<BaseApi>() {
            @Override
            public void onResponse(@NonNull Call<BaseApi> call, @NonNull Response<BaseApi> response) {
                try {
                    // This log reads the body before isSuccessful is checked. A null body on an
                    // error response therefore throws here and reaches the fallback through the
                    // catch.
                    Log.d(TAG, "SUCCESSFULL " + response.body().getServer());
                    Log.d(TAG, "SUCCESSFULL " + response.isSuccessful());
                    if (response.isSuccessful()) {
                        Constant.BASE_URL = response.body().getServer();
                        apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);
                        checkApplicationVersion();
                    } else getBaseUrlFallBack();


                } catch (Exception e) {
                    Log.e(TAG, "onResponse: GET_BASE_URL", e);
                    getBaseUrlFallBack();
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseApi> call, @NonNull Throwable t) {
                Log.e(TAG, "onFailure: GET_BASE_URL", t);
                getBaseUrlFallBack();
            }
        });
    }

    /**
     * Second base URL lookup, made with a client rebuilt on the current Constant.BASE_URL. Unlike
     * the primary, its errors end in the try-again button and a toast.
     */
    private void getBaseUrlFallBack() {
        Log.d(TAG, "getBaseUrlFallBack() called");
        apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);
        apiInterface.GET_BASE_URL_FALL_BACK().enqueue(new Callback<BaseApi>() {
            @Override
            public void onResponse(@NonNull Call<BaseApi> call, @NonNull Response<BaseApi> response) {
                try {
                    if (response.isSuccessful()) {
                        Constant.BASE_URL = response.body().getServer();
                        apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);
                        checkApplicationVersion();


                    } else {
                        showTryAgain();
                        Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    showTryAgain();
                    Log.e(TAG, "onResponse Catch: ", e);
                    Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(@NonNull Call<BaseApi> call, @NonNull Throwable t) {
                showTryAgain();
                Log.e(TAG, "onFailure: ", t);
                Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Logs in with the app's fixed credentials and saves the token under "TOKEN". It is reached
     * only after a 401 from the server list, and it then requests that list again.
     */
    private void getApplicationToken() {
        Log.d(TAG, "getApplicationToken() called");
        apiInterface.GET_APPLICATION_TOKEN(new LoginRequest(Constant.APPLICATION_USERNAME, Constant.APPLICATION_PASSWORD)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                try {

                    if (response.isSuccessful()) {
                        PrefUtils.saveToPrefs(SplashActivity.this.getApplicationContext(), "TOKEN", response.body().getData().getToken());
                        checkUserSubscription();

                    } else {
                        showTryAgain();
                        Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    showTryAgain();
                    Log.e(TAG, "onResponse Catch: ", e);
                    Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                showTryAgain();
                Log.e(TAG, "onFailure: ", t);
                Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Fetches the system settings and keeps them in Constant.options and in prefs under "OPTIONS"
     * as JSON. It then continues to the server list.
     */
    private void getOption() {
        setProgressLevel("Getting Extra Options", 35);
        Log.d(TAG, "getOption() called");
        Log.d(TAG, "BASE URL IS " + Constant.BASE_URL);
        apiInterface.GET_OPTION(new OptionRequest()).enqueue(new Callback<OptionResponse>() {
            @Override
            public void onResponse(@NonNull Call<OptionResponse> call, @NonNull Response<OptionResponse> response) {
                try {
                    if (response.isSuccessful()) {

                        Constant.options = response.body().getData().getSystem_settings();

                        // Only the exact string "admob" selects AdMob. Any other value, including
                        // differently cased text, selects the FairBid path named AppoDeal.
                        if (Constant.options.getAds().equals("admob")) {
                            Constant.APP_AD_TYPE = Constant.AdEnum.Admob;
                        } else {
                            Constant.APP_AD_TYPE = Constant.AdEnum.AppoDeal;

                        }
                        PrefUtils.saveToPrefs(SplashActivity.this.getApplicationContext(), "OPTIONS", new Gson().toJson(Constant.options));
                        checkUserSubscription();


                    } else {
                        showTryAgain();
                        Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    showTryAgain();
                    Log.e(TAG, "onResponse Catch: ", e);
                    Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<OptionResponse> call, Throwable t) {
                showTryAgain();
                Log.e(TAG, "onFailure: " + t.getMessage());
                Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the free server type is requested here, so free servers are all this screen loads.
     */
    private void checkUserSubscription() {
        setProgressLevel("Checking Subscription", 45);
        getServerList(Constant.SERVER_TYPE.FREE.getValue(), false);

    }

    /**
     * Loads the encrypted magic server list. If it has items and its iran flag is set, the screen
     * tries to connect through them. Otherwise it goes straight to afterLoadOptions.
     */
    private void getMagic() {
        try {


            // Falls back to a placeholder token when none is stored yet.
            String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "YOUR_DEFAULT_TOKEN");
            setProgressLevel("Loading Magics", 45);
            apiInterface.GET_MAGIC(new ServerRequest(
                    token, 0, Constant.appTitleForApi
            )).enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    // A missing body counts as failure whatever the HTTP code is, because the
                    // encrypted payload lives inside the body.
                    if (response.body() == null) {
                        showTryAgain();
                        Toast.makeText(mContext, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The payload is decrypted with AES256Manager and then parsed by Gson. An
                    // exception here happens inside the callback, so the outer catch of getMagic
                    // does not see it.
                    MagicResponse magicResponse = new Gson().fromJson(AES256Manager.decryption(response.body().getDataEncrypted(), mContext), MagicResponse.class);
                    Constant.AADS_IS_ENABLED = magicResponse.get_aads();
                    if (magicResponse.getItems().size() > 0) {
                        Constant.AADS_IS_ENABLED = magicResponse.get_aads();
                        if (magicResponse.getMagic_api_iran()) {

                            // try the next magic server every 30 seconds until one connects
                            magicRetryTimer = new Timer();
                            // First attempt runs at once (delay 0), then one every 30000 ms. With
                            // 3 items, items 0, 1 and 2 are tried at 0, 30 and 60 seconds. At 90
                            // seconds index equals 3, so the loop stops and the chain continues
                            // without a connection.
                            magicRetryTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Timer tasks run on a background thread. Services and
                                    // VpnManager are touched here on the UI thread.
                                    SplashActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (index == magicResponse.getItems().size()) {
                                                magicRetryTimer.cancel();
                                                afterLoadOptions();
                                                return;
                                            }

                                            // Stops the previous attempt's stunnel or SSH service
                                            // before a new server is tried, so only one tunnel is
                                            // being set up at a time.
                                            if (VpnManager.protocol.equals(ProtocolEnums.Stunnel.name().toLowerCase())) {

                                                Intent stunnelIntent = new Intent(SplashActivity.this, StunnelIntentService.class);
                                                stopService(stunnelIntent);
                                            } else {
                                                //for other protocols we stop the ssh service
                                                Intent sshIntent = new Intent(SplashActivity.this, SSHManagerService.class);
                                                stopService(sshIntent);
                                                SSHManager.closeSSH();
                                            }


                                            // For stunnel, the config is rewritten for the current
                                            // item before the VpnManager is built and connect is
                                            // called.
                                            if (magicResponse.getMagic_api_protocol().equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                                                StunnelProcessManager.changeConfigContent(getApplicationContext(), magicResponse.getItems().get(index));
                                            }
                                            vpnManager = new VpnManager(magicResponse.getMagic_api_protocol(), magicResponse.getItems().get(index), SplashActivity.this);
                                            vpnManager.connect();

                                            // index is a field, so it is not reset by a retry from
                                            // the try-again button.
                                            index++;
                                        }
                                    });
                                }
                            }, 0, 30000);
                        } else
                            afterLoadOptions();

                    } else
                        afterLoadOptions();

                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    showTryAgain();
                    Toast.makeText(mContext, "Failed to load data", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            System.out.println("EXCEPTION OCCURRED");
        }

    }

    /**
     * Position of the next magic item to try. It is shared with the timer task in getMagic.
     */
    int index =0;
    /**
     * Requests servers of the given type and decrypts the payload into the response data. For the
     * free type it fills Constant.freeServices and Constant.fastServer, then starts notifications
     * and the background ping step. A 401 takes the token path.
     */
    private void getServerList(int type, boolean isEnd) {
        setProgressLevel("Loading Servers", 45);
        Log.d(TAG, "getServerList() called with: type = [" + type + "], isEnd = [" + isEnd + "] , address = [" + RetrofitInit.retrofit.baseUrl().toString() + "] base = [" + Constant.BASE_URL + "] ");

        String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "YOUR_DEFAULT_TOKEN");
        apiInterface.GET_SERVERS(new ServerRequest(token, type)).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                try {
                    if (response.isSuccessful()) {

                        System.out.println("SERVER DATA IS ");
                        System.out.println("BEFORE: ");
                        System.out.println(response.body().getData());

                        System.out.println("AFTER:");
                        // The payload is decrypted twice, once for this log and once in the line
                        // below that replaces the response data.
                        System.out.println(new Gson().fromJson(AES256Manager.decryption(response.body().getDataEncrypted(), mContext), ServerResponse.Data.class).getItems());
                        response.body().setData(new Gson().fromJson(AES256Manager.decryption(response.body().getDataEncrypted(), mContext), ServerResponse.Data.class));
                        if (type == Constant.SERVER_TYPE.FREE.getValue()) {
                            Constant.freeServices = response.body().getData().getItems();
                            // Each server marked fast overwrites the previous one, so the last
                            // fast entry in list order wins. With no fast entry, fastServer keeps
                            // its old value.
                            for (int i = 0; i < Constant.freeServices.size(); i++)
                                if (Constant.freeServices.get(i).isFast())
                                    Constant.fastServer = Constant.freeServices.get(i);
                        }

                        getNotifications();


                        // Runs on the AsyncTask executor so the prefs write in getPings stays off
                        // the UI thread.
                        AsyncTask.execute(() -> {getPings();});


                    } else if (response.code() == 401) {
                        // An expired or missing token gets a new login. The new login then calls
                        // checkUserSubscription, which repeats this request.
                        getApplicationToken();
                    } else {
                        showTryAgain();
                        Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    showTryAgain();
                    Log.e(TAG, "onResponse Catch: ", e);
                    Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                showTryAgain();
                Log.e(TAG, "onFailure: ", t);
                Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it. It swaps the progress bar for
     * the retry button.
     */
    private void showTryAgain() {
        SplashActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnTryAgain.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                taglineTypewriter.setText("Error!");
            }
        });
    }


    /**
     * Stores the last entry of freeServices as JSON under "lastserver". An empty list stores
     * nothing.
     */
    private void getPings() {

        System.out.println("GET SIZE IS " + Constant.freeServices.size());
        if (Constant.freeServices.isEmpty())
            return;
        PrefUtils.saveToPrefs(mContext, "lastserver", new Gson().toJson(Constant.freeServices.get(Constant.freeServices.size() - 1)));

    }

    /**
     * Sends the token and a per-install UUID. On success it marks the network part as done and
     * starts getMagic 2 seconds later.
     */
    private void getNotifications() {

        String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "YOUR_DEFAULT_TOKEN");

        String uuid = (String) PrefUtils.getFromPrefs(mContext, "UUID", "");
        // A missing UUID is made once and saved, so later launches send the same one.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            PrefUtils.saveToPrefs(getApplicationContext(), "UUID", uuid);
        }
        apiInterface.GET_NOTIFICATIONS(new NotificationRequest(token, uuid)).enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        Constant.notificationList = response.body().getData().getItems();
                        // This is the only place the flag becomes true. Without it, no redirect
                        // path opens MainActivity.
                        isNetworkRequestCompleted = true;

                        // The no-argument Handler binds to the looper of the thread running this
                        // callback. Retrofit delivers callbacks on the main thread on Android, so
                        // getMagic is also started from the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getMagic();
                            }
                        }, 2000);

                    } else {
                        showTryAgain();
                        Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    showTryAgain();
                    Log.e(TAG, "onResponse Catch: ", e);
                    Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                showTryAgain();
                Log.e(TAG, "onFailure: ", t);
                Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * adType 0 means no startup ad has been shown in this round, and 2 means the FairBid startup
     * ad was shown. skipAds true lets the timer redirect without waiting for an ad. screenIsOver
     * becomes true once MainActivity has been started.
     */
    int adType = 0;
    boolean skipAds = true;
    boolean screenIsOver = false;

    /**
     * Each call resets adType and skipAds and schedules an 8-second check. It also requests the
     * startup ad, whose callbacks may redirect earlier or block this check.
     */
    void checkAndRedirect() {
        adType = 0;
        setProgressLevel("Finalizing", 90);
        // Switches to the final tagline 3 seconds in. Progress 99 makes setProgressLevel animate
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setProgressLevel("Fast, Unlimited, Safe", 99);
            }
        }, 3 * 1000);
        skipAds = true;
        redirectToHome = new Timer();
        redirectToHome.schedule(new TimerTask() {
            @Override
            public void run() {
                SplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        redirectToHome.cancel();
                        // If the flags are not all set when the timer fires, nothing is
                        // rescheduled here. A later path must then trigger the redirect.
                        if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                            if (skipAds) {
                                screenIsOver = true;
                                skipAds = false;
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                finish();
                            } else {
                                // skipAds is false when an ad callback took over. Calling again
                                // resets skipAds to true and starts another 8-second check and
                                // another ad request.
                                checkAndRedirect();
                            }
                        }
                    }
                });
            }
        }, 8 * 1000);
        showStartupAds();
    }


    /**
     * Loads ads for the chosen network unless the user is subscribed. The startup ad is loaded
     * only when pings are not fetched and a magic VPN connection is active.
     */
    void loadAds() {
        setProgressLevel("Loading Final Data", 75);
        if (Constant.USER_IS_SUBSCRIBE)
            return;


        if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal) {
            // Preloads the before-connect FairBid interstitial. Every callback is empty, so the
            // result is not used on this screen.
            FairBidManager.loadInterstitial(FairBidManager.beforeConnectPlacementId, new FairBidInterface() {
                @Override
                public void onRequestStart() {
                    System.out.println("FAIRBID: ON REQ SENT FROM LINE 259");
                }

                @Override
                public void onAvailable() {

                }

                @Override
                public void onUnavailable() {

                }

                @Override
                public void onShow() {

                }

                @Override
                public void onShowFailure() {

                }

                @Override
                public void onClick() {

                }

                @Override
                public void onHide() {

                }
            }, null);
        }

        if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob) {
            AdsManager.initializeAdmob(mContext);
            AdsManager.loadHomeBanner(mContext);
            AdsManager.loadBeforeConnectAd(mContext);

        }

        // Both guards must pass for the splash startup ad to load. With no magic VPN connection,
        // only the other ads above are loaded.
        if (Constant.PING_FETCHED)
            return;
        if (!VpnManager.magicVpnStarted)
            return;
        AdsManager.loadStartupAdFromSplash(mContext);

    }


    /**
     * Shows the startup ad only while a magic VPN connection is active. Its dismissal or show
     * failure opens MainActivity, and showing it cancels the timed redirect.
     */
    private void showStartupAds() {
        if (!VpnManager.magicVpnStarted)
            return;
        if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal)
            FairBidManager.loadInterstitial(FairBidManager.startupPlacementId, new FairBidInterface() {
                @Override
                public void onRequestStart() {

                }

                @Override
                public void onAvailable() {

                    // Shows the ad at most once per round, because adType moves from 0 to 2 here,
                    // and only while the screen is still open.
                    if (adType == 0 && Interstitial.isAvailable(FairBidManager.startupPlacementId) && !screenIsOver) {
                        adType = 2;
                        skipAds = false;
                        AdsManager.startupAdsShowedInSplash = true;
                        Interstitial.show(FairBidManager.startupPlacementId, SplashActivity.this);
                    }

                }

                @Override
                public void onUnavailable() {

                }

                @Override
                public void onShow() {
                    // Stops the 8-second redirect so MainActivity does not open over the ad.
                    // onHide or onShowFailure then performs the redirect.
                    redirectToHome.cancel();

                }

                @Override
                public void onShowFailure() {

                    // Failing to show redirects at once under the same three-flag guard as the
                    // timer, so the user is not left waiting.
                    if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                        skipAds = false;
                        screenIsOver = true;
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }
                }

                @Override
                public void onClick() {

                }

                @Override
                public void onHide() {
                    // Closing the ad is the usual way out once the timer has been cancelled in
                    // onShow.
                    if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {

                        screenIsOver = true;
                        skipAds = false;
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }
                }
            }, null);
        if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob) {
            // Acts only if an AdMob startup ad is already loaded. Otherwise the timer alone
            // handles the redirect.
            if (AdsManager.startupAppInterstitialAd != null && !screenIsOver) {
                AdsManager.startupAppInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                            skipAds = false;
                            screenIsOver = true;
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Like the FairBid path, showing the ad cancels the timed redirect and
                        // clears skipAds, so only dismissal or failure leads on.
                        redirectToHome.cancel();
                        super.onAdShowedFullScreenContent();
                        AdsManager.startupAdsShowedInSplash = true;
                        skipAds = false;
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                            skipAds = false;
                            screenIsOver = true;
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            finish();
                        }
                    }
                });
                // The callback is attached first, so every show event reaches the handlers above.
                AdsManager.showStartupAdFromSplash(mContext);
            }
        }
    }


    /**
     * Compares the server's last version with a fixed 1. For example "1.2" parses to 1.2 and shows
     * the update dialog, while "1" or "0.9" goes straight to options. A non-numeric value or a
     * null body throws and shows the retry button.
     */
    private void checkApplicationVersion() {
        setProgressLevel("Checking Application Version", 25);
        apiInterface.CHECK_APPLICATION_VERSION(new ApplicationVersionRequest("android")).enqueue(new Callback<ApplicationVersion>() {
            @Override
            public void onResponse(Call<ApplicationVersion> call, Response<ApplicationVersion> response) {
                try {
                    if (Float.parseFloat(response.body().getApplicationVersionData().getLast_version()) > Float.parseFloat("1")) {
                        showDialog(response.body().getApplicationVersionData().isIs_force_update(), response.body().getApplicationVersionData().getDl_url());
                    } else {
                        getOption();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "EXCEPTION CAUGHT");
                    showTryAgain();
                }
            }

            @Override
            public void onFailure(Call<ApplicationVersion> call, Throwable t) {
                Log.d(TAG, "ON FAILURE CALLED");
                showTryAgain();
            }
        });
    }


    /**
     * Full-screen update dialog. Dismissing it in any way continues the startup chain with
     * getOption.
     */
    public void showDialog(boolean isForceUpdate, String directLinkDownload) {
        final Dialog dialog = new Dialog(SplashActivity.this, R.style.Theme_D1NoTitleDim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_application);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView imgClose = dialog.findViewById(R.id.imgClose);
        TextView txtGooglePlay = dialog.findViewById(R.id.txtGooglePlay);
        TextView txtDirectLink = dialog.findViewById(R.id.txtDirectLink);

        // A forced update hides the close icon and blocks back-press cancel, so the dialog stays
        // up and the chain does not continue.
        if (isForceUpdate) {
            imgClose.setVisibility(View.GONE);
            dialog.setCancelable(false);
        } else
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every dismissal, so an optional update never stops startup.
                getOption();
            }
        });
        txtDirectLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(directLinkDownload));
                startActivity(i);
            }
        });

        txtGooglePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows a stage label and sets the bar value. Values used are 5, 15, 25, 35, 45, 65, 75, 90
     * and 99. Only 99 animates the text through the typewriter, and every other value replaces it
     * at once.
     */
    public void setProgressLevel(String text, int progress) {
        if (progress == 99) {
            // The text is cleared first so the typewriter types the final tagline from empty
            // instead of adding to the last stage label.
            taglineTypewriter.
                    setText("");
            taglineTypewriter.
                    pause(300).
                    type(text).
                    pause().
                    run(() -> {
                    });
        } else {
            taglineTypewriter.setText(text);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Request code 1 starts the VPN on the latest magic VpnManager once permission is granted.
     * Codes 100 and 101 go to the OpenVPN handler only when one is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                vpnManager.startVpn();
            }
        }

        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (openVPNIntegrationHandler != null) {
                    openVPNIntegrationHandler.doVpnPermissionRequest();
                }
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (openVPNIntegrationHandler != null) {
                    openVPNIntegrationHandler.connectProfile();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("HOOKVPN", "RECEIVER HAS BEEN REGISTERED");
        StunnelIntentService.checkStatus(this);
        // Unregistering first keeps a single registration when onResume runs more than once.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));

    }

    /**
     * Unbinds the handler, removes the receiver and cancels both timers, so no redirect or magic
     * retry fires after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != openVPNIntegrationHandler)
            openVPNIntegrationHandler.unbind();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (redirectToHome != null)
            redirectToHome.cancel();
        if (magicRetryTimer != null)
            magicRetryTimer.cancel();
    }

    /**
     * Set in getMagic and cancelled by the first CONNECTED broadcast, by running out of items, or
     * in onDestroy.
     */
    Timer magicRetryTimer;
}
