/*
 * Gson fills this entry from the server list or the magic answer, and no setters are offered. It
 * is Serializable so that VpnManager can pass it as an intent extra to SSHManagerService.
 */
package puzzle.appservice.com.models;

import java.io.Serializable;

/**
 * One server of the server list or of the magic answer: where to connect and with what credentials.
 */
public class Server implements Serializable {
    private String host;
    /**
     * Joined to host as host:port in the stunnel config, and used as the SSH port.
     */
    private int port;
    private String username;
    private String password;
    private boolean fast;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isFast() {
        return fast;
    }
}
