/*
 * Drives the module's JS-facing calls in the order a page would use them, against a Robolectric
 * activity: the battery exemption, then initVpn with the config file named by the vpn.config
 * system property, then a simulated permission grant. After that it registers for status events,
 * starts and stops the VPN, and prints the status after each step. Every result goes to one
 * callback, which prints it.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part: drives the module as a page's JS does and prints what the page gets. No test. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final UniJSCallback PRINT = new UniJSCallback() {
        public void invoke(Object data) {
            System.out.println("callback: " + data);
        }

        // Status events arrive here once addStatusCallback has registered this callback.
        public void invokeAndKeepAlive(Object data) {
            System.out.println("status callback: " + data);
        }
    };

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OpenVPNModule module = new OpenVPNModule();
        // Both instance fields point at the same page, as the runtime sets them before any call.
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);

        module.requestIgnoreBattery(PRINT);

        JSONObject init = new JSONObject();
        // Paths.get throws when vpn.config is unset, so initVpn never runs.
        init.put("config", new String(Files.readAllBytes(Paths.get(System.getProperty("vpn.config"))), "UTF-8"));
        module.initVpn(init, PRINT);
        // The user grants the VPN permission that the module asked for.
        if (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // Request code 1 is the one the module's permission request carries, as the tests
            // check.
            module.onActivityResult(1, Activity.RESULT_OK, null);
        }

        module.addStatusCallback(PRINT);
        JSONObject start = new JSONObject();
        start.put("user", System.getProperty("vpn.user"));
        start.put("pass", System.getProperty("vpn.pass"));
        start.put("expireAt", System.getProperty("vpn.expireAt"));
        module.startVPN(start, PRINT);
        System.out.println("status: " + module.getServiceStatus());
        module.stopVPN(PRINT);
        System.out.println("status: " + module.getServiceStatus());
    }
}
