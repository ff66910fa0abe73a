package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

/** The module's static vpn lives on through the sandbox: the case before any initVpn sorts first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpenVPNModuleTest {
    private static final String CONFIG = "client\nremote vpn.example.com 1194\n";

    /**
     * Acts as both the JS callback and the record of what it got; a payload that is not a
     * JSONObject fails with ClassCastException.
     */
    static class Calls extends ArrayList<JSONObject> implements UniJSCallback {
        boolean keptAlive;

        public void invoke(Object data) {
            add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            keptAlive = true;
            add((JSONObject) data);
        }

        /**
         * Asserts that exactly one result came back, and returns it.
         */
        JSONObject only() {
            assertEquals(1, size());
            return get(0);
        }
    }

    private Activity activity;

    private OpenVPNModule module;

    @Before
    public void setUp() {
        // ShadowVpnService keeps its prepare result between tests: each starts already granted.
        ShadowVpnService.setPrepareResult(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new OpenVPNModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void takeTunnelDown() {
        // The status outlives the test in static state, and leaving it CONNECTED would change
        // where the next test starts.
        if ("CONNECTED".equals(module.getServiceStatus())) {
            module.stopVPN(new Calls());
        }
    }

    private Calls initVpn(String config) {
        Calls calls = new Calls();
        JSONObject options = new JSONObject();
        options.put("config", config);
        module.initVpn(options, calls);
        return calls;
    }

    /**
     * Passes only expireAt, so user and pass stay absent; CONFIG still loads because it has no
     * auth-user-pass.
     */
    private JSONObject startVPN(String expireAt) {
        Calls calls = new Calls();
        JSONObject options = new JSONObject();
        options.put("expireAt", expireAt);
        module.startVPN(options, calls);
        return calls.only();
    }

    private static void assertFailed(String msg, JSONObject result) {
        assertEquals(false, result.get("status"));
        assertEquals(msg, result.get("msg"));
    }

    @Test
    public void beforeInitVpnStartStopAndStatusAreRefused() {
        assertFailed("OpenVpnPlugin not initialized!", startVPN(null));
        Calls stopped = new Calls();
        module.stopVPN(stopped);
        assertFailed("OpenVpnPlugin not initialized!", stopped.only());
        // Before init, the expected status is an empty string, not null.
        assertEquals("", module.getServiceStatus());
        // Only shows that a permission answer with no init behind it does not throw.
        module.onActivityResult(1, Activity.RESULT_OK, null);
    }

    @Test
    public void initVpnAskingPermissionReportsTheAnswer() {
        // A non-null prepare result means permission is still needed, so initVpn must ask for it.
        ShadowVpnService.setPrepareResult(new Intent());
        Calls refused = initVpn(CONFIG);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The answer under code 2 is ignored; only the code-1 answer reaches the refused callback.
        module.onActivityResult(2, Activity.RESULT_OK, null);
        module.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFailed("VPN服务未授权!", refused.only());
        startVPN(null);
        assertEquals("DISCONNECTED", module.getServiceStatus());

        initVpn(CONFIG);
        module.onActivityResult(1, Activity.RESULT_OK, null);
        // Connecting stores 2027-01-01 in OpenVPNService's static expireAt, which the later grant
        // reports.
        startVPN("2027-01-01");
        // This second initVpn runs while connected, and its grant is expected to report the
        // current status and the stored expireAt.
        Calls granted = initVpn(CONFIG);
        module.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(true, granted.only().get("status"));
        assertEquals("CONNECTED", granted.only().get("currentStatus"));
        assertEquals("2027-01-01", granted.only().get("expireAt"));
    }

    @Test
    public void initVpnRejectsAnEmptyConfig() {
        assertFailed("config is null!", initVpn("").only());
    }

    @Test
    public void initVpnWithPermissionHandsTheLatestConfigToStartVPN() {
        // The config client\n has no remote line, so the next start reports that the profile
        // failed to load.
        assertEquals(true, initVpn("client\n").only().get("status"));
        assertFailed("profileLoaded is fail!", startVPN(null));
        // This later config replaces the earlier one for the next startVPN.
        initVpn(CONFIG);
        assertEquals(true, startVPN(null).get("status"));
        assertEquals("CONNECTED", module.getServiceStatus());
    }

    @Test
    public void requestIgnoreBatteryAsksOnlyWhenNotExempt() {
        String pkg = activity.getPackageName();
        Calls calls = new Calls();
        module.requestIgnoreBattery(calls);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + pkg, asked.getDataString());

        // Once the package is exempt, no settings screen opens, yet both calls report success.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        module.requestIgnoreBattery(calls);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(true, calls.get(0).get("status"));
        assertEquals(true, calls.get(1).get("status"));
    }

    @Test
    public void statusCallbackHearsTheTunnelGoUpAndDown() {
        Calls events = new Calls();
        module.addStatusCallback(events);
        initVpn(CONFIG);
        startVPN(null);
        // Advancing the clock 65 seconds makes formatElapsedTime give 01:05 at takedown.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        module.stopVPN(new Calls());

        assertTrue(events.keptAlive);
        assertEquals(3, events.size());
        // The events come in order: CONNECTED, then DISCONNECTED, then the traffic update sent
        // when the tunnel goes down.
        assertEquals("onStatusChanged", events.get(0).get("evenType"));
        assertEquals("CONNECTED", events.get(0).get("message"));
        assertEquals("DISCONNECTED", events.get(1).get("message"));
        assertEquals("onConnectionUpdate", events.get(2).get("evenType"));
        assertEquals("01:05", events.get(2).get("duration"));
        assertEquals("0", events.get(2).get("byteOut"));
    }

    @Test
    public void stopVPNTakesTheTunnelDown() {
        initVpn(CONFIG);
        startVPN(null);
        Calls stopped = new Calls();
        module.stopVPN(stopped);
        assertEquals(true, stopped.only().get("status"));
        assertEquals("DISCONNECTED", module.getServiceStatus());
    }
}
