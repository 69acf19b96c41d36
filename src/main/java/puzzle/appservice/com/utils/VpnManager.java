/*
 * Each attempt records its protocol in a static field, so the most recently constructed manager
 * decides what any instance's startVpn starts. connect and the activity's result for request code
 * 1 both lead to startVpn. broadcastState is the shared reporting path of the SSH and stunnel
 * services. Receivers must register with LocalBroadcastManager for the connectionState action and
 * read the state extra.
 */
package puzzle.appservice.com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import puzzle.appservice.com.enums.ProtocolEnums;
import puzzle.appservice.com.models.Server;
import puzzle.appservice.com.services.SSHManagerService;
import puzzle.appservice.com.sslsocks.service.StunnelIntentService;

/**
 * One connection attempt to a server with a protocol: asks for the VPN permission, then starts the
 * protocol's service, which reports "CONNECTED" or "DISCONNECTED" on the local "connectionState"
 * action.
 */
public class VpnManager {
    public static boolean magicVpnStarted = false;
    /**
     * The protocol of the latest attempt; empty before the first.
     */
    public static String protocol = "";
    private final Server server;
    private final Activity activity;

    public VpnManager(String protocol, Server server, Activity activity) {
        // Static, so constructing a newer instance changes what an older instance's startVpn
        // starts.
        VpnManager.protocol = protocol;
        this.server = server;
        this.activity = activity;
    }

    /**
     * Asks for the VPN permission (answered in the activity's onActivityResult with request code 1)
     * or, when it is already given, starts the VPN.
     */
    public void connect() {
        Intent consent = VpnService.prepare(activity);
        if (consent != null)
            activity.startActivityForResult(consent, 1);
        else
            startVpn();
    }

    public void startVpn() {
        // Only the exact string "stunnel" picks stunnel. Any other protocol, including the empty
        // default, goes to SSH. The stunnel service gets no server; it runs the config file, so
        // StunnelProcessManager.changeConfigContent must have written this server there first.
        if (protocol.equals(ProtocolEnums.Stunnel.name().toLowerCase()))
            activity.startService(new Intent(activity, StunnelIntentService.class));
        else
            activity.startService(new Intent(activity, SSHManagerService.class).putExtra(SSHManagerService.EXTRA_SERVER, server));
    }

    public static void broadcastState(Context context, String state) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connectionState").putExtra("state", state));
    }
}
