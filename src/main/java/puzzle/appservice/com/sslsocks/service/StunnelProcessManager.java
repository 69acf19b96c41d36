package puzzle.appservice.com.sslsocks.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import puzzle.appservice.com.models.Server;

/**
 * The stunnel executable, shipped as a native library of the app, and its client config in the
 * app's files.
 */
public class StunnelProcessManager {
    private static final String TAG = "StunnelProcessManager";
    private static final String EXECUTABLE = "libstunnel.so";
    private static final String CONFIG = "stunnel.conf";
    /**
     * foreground keeps stunnel attached, so its output reaches StunnelIntentService and its exit
     * ends the run. The empty pid means no pid file is written. client makes stunnel open the TLS
     * side toward the server.
     */
    private static final String GLOBAL_OPTIONS = "foreground = yes\npid =\nclient = yes\n";
    /**
     * Plain connections are accepted here on loopback only, so apps on other hosts can't reach the
     * tunnel.
     */
    private static final String LOCAL_ADDRESS = "127.0.0.1:2080";

    public static File getExecutable(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, EXECUTABLE);
    }

    public static File getConfig(Context context) {
        return new File(context.getFilesDir(), CONFIG);
    }

    public static boolean checkStunnel(Context context) {
        File stunnel = getExecutable(context);
        // canExecute is false both when the file is missing and when it lacks the execute bit.
        if (stunnel.canExecute())
            return true;
        Log.e(TAG, "stunnel can't be run: " + stunnel);
        return false;
    }

    /**
     * Writes the default config, with no server yet, when there is none.
     */
    public static void setupConfig(Context context) {
        // Leaves an existing config untouched, including one that already names a server.
        if (!getConfig(context).exists())
            write(context, GLOBAL_OPTIONS);
    }

    /**
     * Rewrites the config to tunnel the local address to the server.
     */
    public static void changeConfigContent(Context context, Server server) {
        // The server's host and port go in unchecked; a null server throws here.
        write(context, GLOBAL_OPTIONS + "[vpn]\naccept = " + LOCAL_ADDRESS + "\nconnect = " + server.getHost() + ":" + server.getPort() + "\n");
    }

    private static void write(Context context, String content) {
        // FileWriter truncates the file, so each write replaces it. A failure is only logged,
        // which may leave a partial file.
        try (FileWriter writer = new FileWriter(getConfig(context))) {
            writer.write(content);
        } catch (IOException e) {
            Log.e(TAG, "write: ", e);
        }
    }
}
