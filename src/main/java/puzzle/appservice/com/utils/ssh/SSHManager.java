/*
 * Holds at most one static session. connect does the slow handshake outside the lock and swaps
 * sessions only inside it, so closeSSH from another thread never waits on a network connect. The
 * earlier session is disconnected only once the new one is up.
 */
package puzzle.appservice.com.utils.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import puzzle.appservice.com.models.Server;

/**
 * The SSH session to a server, opened with its user name and password.
 */
public class SSHManager {
    /**
     * Milliseconds, passed to the session's connect.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static Session session;

    /**
     * Opens the session, in place of any earlier one; blocks until it is up and throws when it
     * can't be.
     */
    public static void connect(Server server) throws JSchException {
        Session opened = new JSch().getSession(server.getUsername(), server.getHost(), server.getPort());
        opened.setPassword(server.getPassword());
        opened.setConfig("StrictHostKeyChecking", "no");
        // Throws JSchException on timeout, refusal or a rejected password, which leaves the
        // current session untouched.
        opened.connect(CONNECT_TIMEOUT);
        synchronized (SSHManager.class) {
            // Runs under the class lock that the synchronized static closeSSH also takes, so a
            // swap and a close can't interleave.
            closeSSH();
            session = opened;
        }
    }

    public static synchronized void closeSSH() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }
}
