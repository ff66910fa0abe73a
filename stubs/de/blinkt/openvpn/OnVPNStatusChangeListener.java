// Stands in for the VPN library's listener of profile, tunnel and traffic events.
package de.blinkt.openvpn;

public interface OnVPNStatusChangeListener {
    void onProfileLoaded(boolean success);

    void onVPNStatusChanged(String status);

    void onConnectionStatusChanged(String duration, String lastPacketReceive, String byteIn, String byteOut);
}
