/*
 * IntentService runs onHandleIntent on its worker thread. That thread blocks reading stunnel's
 * output until the process exits. The static process handle is shared by onDestroy and
 * checkStatus, and each start overwrites it with the newest stunnel. CONNECTED is sent for every
 * matching line, so it can arrive more than once per run.
 */
package puzzle.appservice.com.sslsocks.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import puzzle.appservice.com.utils.VpnManager;

/**
 * Runs stunnel on the config of StunnelProcessManager: reports "CONNECTED" once stunnel has read it
 * and "DISCONNECTED" when stunnel ends. Stopping the service ends stunnel.
 */
public class StunnelIntentService extends IntentService {
    private static final String TAG = "StunnelIntentService";
    private static Process process;

    public StunnelIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Stderr is merged into stdout, so the single reader sees stunnel's log lines and
            // neither pipe fills up unread.
            Process stunnel = new ProcessBuilder(StunnelProcessManager.getExecutable(this).getPath(),
                    StunnelProcessManager.getConfig(this).getPath()).redirectErrorStream(true).start();
            process = stunnel;
            BufferedReader output = new BufferedReader(new InputStreamReader(stunnel.getInputStream()));
            // readLine returns null only when stunnel closes its output, which normally happens
            // when it exits.
            for (String line; (line = output.readLine()) != null; ) {
                Log.d(TAG, line);
                if (line.contains("Configuration successful"))
                    VpnManager.broadcastState(this, "CONNECTED");
            }
        } catch (IOException e) {
            Log.e(TAG, "onHandleIntent: ", e);
        }
        // Reached both when the start fails and when stunnel ends, so every run finishes with
        // DISCONNECTED.
        VpnManager.broadcastState(this, "DISCONNECTED");
    }

    @Override
    public void onDestroy() {
        // Ending the process closes its output, which lets the worker thread's readLine return.
        if (process != null)
            process.destroy();
        super.onDestroy();
    }

    /**
     * Reports "DISCONNECTED" when the stunnel started last has ended.
     */
    public static void checkStatus(Context context) {
        // Sends nothing before the first start or while stunnel is still running.
        if (process != null && !process.isAlive())
            VpnManager.broadcastState(context, "DISCONNECTED");
    }
}
