// Stand-in for the OpenVPN engine, which can't be had here: no OpenVPN connection runs, so there is
// nothing to stop.
package de.blinkt.openvpn.core;

public class OpenVPNThread {
    public static void stop() {
    }
}
