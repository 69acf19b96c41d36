/*
 * Started, never bound. Each start spawns a thread that blocks in SSHManager.connect and then
 * reports through VpnManager.broadcastState. That thread and onDestroy share the volatile
 * destroyed flag. If the session finishes opening after the service has stopped, it is closed at
 * once instead of reported.
 */
package puzzle.appservice.com.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import puzzle.appservice.com.models.Server;
import puzzle.appservice.com.utils.VpnManager;
import puzzle.appservice.com.utils.ssh.SSHManager;

/**
 * Opens the SSH session to the server in its intent, off the main thread, and reports "CONNECTED"
 * or "DISCONNECTED". Stopping the service closes the session.
 */
public class SSHManagerService extends Service {
    public static final String EXTRA_SERVER = "server";
    private static final String TAG = "SSHManagerService";
    private volatile boolean destroyed = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent would throw here. START_NOT_STICKY keeps the system from restarting the
        // service with a null intent after it is killed.
        Server server = (Server) intent.getSerializableExtra(EXTRA_SERVER);
        new Thread(() -> {
            try {
                SSHManager.connect(server);
                // onDestroy may run while connect still blocks; its closeSSH then finds no
                // session, so the new one is closed here instead.
                if (destroyed)
                    SSHManager.closeSSH();
                else
                    VpnManager.broadcastState(this, "CONNECTED");
            } catch (Exception e) {
                Log.e(TAG, "connect: ", e);
                VpnManager.broadcastState(this, "DISCONNECTED");
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set before closing, so a connect still in progress sees the flag when it returns.
        destroyed = true;
        SSHManager.closeSSH();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
