// Stands in for the VPN library's entry point. It loads a profile from .ovpn text and switches
// OpenVPNService's state, but opens no tunnel: no device or VPN server is behind it.
package de.blinkt.openvpn;

import android.app.Activity;
import android.net.VpnService;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import de.blinkt.openvpn.core.OpenVPNService;

public class OboloiVPN {
    public static final String CONNECTED = "CONNECTED";

    public static final String DISCONNECTED = "DISCONNECTED";

    private static long connectedAt;

    private final Activity activity;

    private Boolean permitted;

    private boolean profileLoaded;

    private OnVPNStatusChangeListener listener;

    public OboloiVPN(Activity activity) {
        this.activity = activity;
    }

    public void onPermissionChanged(boolean granted) {
        permitted = granted;
    }

    public void setOnVPNStatusChangeListener(OnVPNStatusChangeListener listener) {
        this.listener = listener;
    }

    public void launchVPN(String config, String expireAt, String user, String pass) {
        OpenVPNService.setExpireAt(expireAt);
        profileLoaded = hasOption(config, "remote")
                && (!hasOption(config, "auth-user-pass") || !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass));
        if (listener != null) {
            listener.onProfileLoaded(profileLoaded);
        }
    }

    /** Takes the tunnel down when it is up; else brings it up, given a loaded profile and permission. */
    public void init() {
        if (CONNECTED.equals(OpenVPNService.getStatus())) {
            OpenVPNService.setStatus(DISCONNECTED);
            if (listener != null) {
                listener.onVPNStatusChanged(DISCONNECTED);
                long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
                // No packets pass through this stand-in.
                listener.onConnectionStatusChanged(DateUtils.formatElapsedTime(seconds), "0", "0", "0");
            }
        } else if (profileLoaded && (permitted != null ? permitted : VpnService.prepare(activity) == null)) {
            connectedAt = SystemClock.elapsedRealtime();
            OpenVPNService.setStatus(CONNECTED);
            if (listener != null) {
                listener.onVPNStatusChanged(CONNECTED);
            }
        }
    }

    public String getServiceStatus() {
        return OpenVPNService.getStatus();
    }

    private static boolean hasOption(String config, String name) {
        for (String line : config.split("\n")) {
            if (line.trim().split("\\s+")[0].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
