// Stands in for the VPN library's service: it keeps the tunnel's state and opens no tunnel.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.OboloiVPN;

public class OpenVPNService {
    private static String status = OboloiVPN.DISCONNECTED;

    private static String expireAt;

    public static String getStatus() {
        return status;
    }

    public static void setStatus(String status) {
        OpenVPNService.status = status;
    }

    /** The expireAt of the latest launch, or null before any. */
    public static String getExpireAt() {
        return expireAt;
    }

    public static void setExpireAt(String expireAt) {
        OpenVPNService.expireAt = expireAt;
    }
}
