/*
 * Flow: the constructor binds to the engine at once. doVpnPermissionRequest then either opens the
 * system consent screen or goes straight to connectProfile. After the user consents, the
 * activity's result handler must call connectProfile itself for request code 101. The connection
 * callbacks are empty, so binding only keeps the service running while the activity holds it.
 * unbind ends the binding.
 */
package puzzle.appservice.com.sslsocks.gui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

/**
 * Connects a profile through the OpenVPN engine's service, given as an intent that carries the
 * profile: binds to it, asks for the VPN permission (request code 101, then connectProfile) and
 * starts it.
 */
public class OpenVPNIntegrationHandler {
    private final Activity activity;
    private final Intent engine;
    private boolean bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public OpenVPNIntegrationHandler(Activity activity, Intent engine) {
        this.activity = activity;
        this.engine = engine;
        // bindService returns false when it cannot bind. unbind then skips unbindService, which
        // throws IllegalArgumentException for a connection that was never registered.
        bound = activity.bindService(engine, connection, Context.BIND_AUTO_CREATE);
    }

    public void doVpnPermissionRequest() {
        // prepare returns null when the app already holds the VPN permission, so no screen is
        // shown.
        Intent consent = VpnService.prepare(activity);
        if (consent != null)
            activity.startActivityForResult(consent, 101);
        else
            connectProfile();
    }

    public void connectProfile() {
        activity.startService(engine);
    }

    public void unbind() {
        if (bound) {
            activity.unbindService(connection);
            bound = false;
        }
    }
}
