/*
 * Exposes OpenVPN control to a uni-app JavaScript layer, replying to each call with a JSON object
 * whose boolean "status" says whether it worked, plus a "msg" on failure. initVpn writes the
 * config text to a file in the app's files directory, creates the shared static vpn instance and
 * asks for VPN permission. startVPN reads that file back and launches the connection with optional
 * expiry and credentials. The library then calls back into the listener methods. Profile loading
 * answers the startVPN callback once, while status and traffic events go repeatedly to the
 * callback from addStatusCallback. startVPN, stopVPN and getServiceStatus depend on initVpn having
 * created vpn first.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import de.blinkt.openvpn.OboloiVPN;
import de.blinkt.openvpn.OnVPNStatusChangeListener;
import de.blinkt.openvpn.core.OpenVPNService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class OpenVPNModule extends UniModule implements OnVPNStatusChangeListener {
    /**
     * Static, so every module instance shares it; it stays null until an initVpn call saves its
     * config, and each such call replaces it.
     */
    private static OboloiVPN vpn;

    /**
     * File name under the app's files directory that carries the config from initVpn to startVPN.
     */
    private static String CONFIG_TEMP = "ovpn.txt";

    /**
     * Kept so onActivityResult can answer the initVpn call once the permission dialog closes.
     */
    private UniJSCallback configCallback = null;

    /**
     * Answered once by onProfileLoaded after launchVPN.
     */
    private UniJSCallback startVPNCallback = null;

    /**
     * Null until addStatusCallback runs; while null, status and traffic events are dropped.
     */
    private UniJSCallback statusCallback = null;

    @UniJSMethod(uiThread = false)
    public void requestIgnoreBattery(UniJSCallback ucallback){
        // isIgnoringBatteryOptimizations needs API 23 (M), so older systems get status false with
        // a message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
            boolean hasIgnored = pm != null && pm.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
            // The settings screen opens only when the app is not yet exempt. The reply is status
            // true right away and does not reflect what the user picks.
            if (!hasIgnored) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                mWXSDKInstance.getContext().startActivity(intent);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", true);
            ucallback.invoke(jsonObject);
        }else{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", false);
            jsonObject.put("msg", "低版本系统不支持!");
            ucallback.invoke(jsonObject);
        }
    }

    @UniJSMethod(uiThread = false)
    public void initVpn(JSONObject options,UniJSCallback uniJsCallback) {
        this.configCallback = uniJsCallback;
        // A missing key leaves config null, and TextUtils.isEmpty treats null and "" alike, so
        // both give "config is null!".
        String config = null;
        if(options.containsKey("config")) {
            config = options.getString("config");
        }
        if(TextUtils.isEmpty(config)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", false);
            jsonObject.put("msg", "config is null!");
            uniJsCallback.invoke(jsonObject);
        }else{
            if(!saveConfig(config)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", false);
                jsonObject.put("msg", "config save failed!");
                uniJsCallback.invoke(jsonObject);
                return;
            }
            vpn = new OboloiVPN((Activity) mUniSDKInstance.getContext());
            // prepare returns an Intent only when the user has not yet granted VPN consent. With
            // consent already given it returns null and the reply is immediate. Otherwise the
            // reply is deferred to onActivityResult under request code 1.
            Intent intent = VpnService.prepare(mWXSDKInstance.getContext());
            if(intent != null) {
                ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, 1);
            }else{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", true);
                uniJsCallback.invoke(jsonObject);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the answer to initVpn's permission request (code 1) is the VPN's.
        if(requestCode != 1 || vpn == null) {
            return;
        }
        // The grant or refusal is passed to vpn either way. A granted reply also carries the
        // service's current status and expiry.
        if(resultCode == Activity.RESULT_OK ) {
            vpn.onPermissionChanged(true);
            if(configCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", true);
                jsonObject.put("currentStatus", OpenVPNService.getStatus());
                jsonObject.put("expireAt", OpenVPNService.getExpireAt());
                configCallback.invoke(jsonObject);
            }
        }else{
            vpn.onPermissionChanged(false);
            if(configCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", false);
                jsonObject.put("msg", "VPN服务未授权!");
                configCallback.invoke(jsonObject);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void startVPN(JSONObject options,UniJSCallback uniJSCallback) {
        if(vpn == null){

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", false);
            jsonObject.put("msg", "OpenVpnPlugin not initialized!");
            uniJSCallback.invoke(jsonObject);
        }else{
            // getConfig returns "" if the file is missing or unreadable, so launchVPN can receive
            // an empty config.
            String config = getConfig();
            // Keys missing from options are passed to launchVPN as null.
            String expireAt = null;
            if(options.containsKey("expireAt")) {
                expireAt = options.getString("expireAt");
            }
            String user = null;
            if(options.containsKey("user")) {
                user = options.getString("user");
            }
            String pass = null;
            if(options.containsKey("pass")) {
                pass = options.getString("pass");
            }

            // The callback and listener are set before launchVPN so that onProfileLoaded finds
            // them.
            this.startVPNCallback = uniJSCallback;
            vpn.setOnVPNStatusChangeListener(this);
            vpn.launchVPN(config,expireAt,user,pass);
        }
    }


    @Override
    public void onProfileLoaded(boolean success) {
        if(success) {
            // Calls the same vpn.init() that stopVPN uses, then reports success.
            vpn.init();
            if(startVPNCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", true);
                startVPNCallback.invoke(jsonObject);
            }
        }else{
            if(startVPNCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", false);
                jsonObject.put("msg", "profileLoaded is fail!");
                startVPNCallback.invoke(jsonObject);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopVPN(UniJSCallback uniJSCallback) {
        if(vpn == null){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", false);
            jsonObject.put("msg", "OpenVpnPlugin not initialized!");
            uniJSCallback.invoke(jsonObject);
        }else{
            // Replies status true as soon as init returns, without waiting for any status event.
            vpn.init();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", true);
            uniJSCallback.invoke(jsonObject);
        }
    }

    @UniJSMethod(uiThread = false)
    public void addStatusCallback(UniJSCallback uniJSCallback) {
        this.statusCallback = uniJSCallback;
    }

    @Override
    public void onVPNStatusChanged(String message) {
        if(statusCallback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", true);
            // JavaScript listeners read the event kind from the key "evenType", spelled exactly as
            // written here.
            jsonObject.put("evenType", "onStatusChanged");
            jsonObject.put("message", message);
            // invokeAndKeepAlive keeps the callback usable, so one registration receives every
            // later event.
            statusCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    @Override
    public void onConnectionStatusChanged(String duration, String lastPacketReceive, String byteIn, String byteOut) {
        if(statusCallback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", true);
            jsonObject.put("evenType", "onConnectionUpdate");
            jsonObject.put("duration", duration);
            // The lastPacketReceive value is sent under the key "packetsIn".
            jsonObject.put("packetsIn", lastPacketReceive);
            jsonObject.put("byteIn", byteIn);
            jsonObject.put("byteOut", byteOut);
            statusCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    @UniJSMethod(uiThread = false)
    public String getServiceStatus() {
        // Returns "" before initVpn has created vpn.
        if(vpn == null) {
            return "";
        }
        return vpn.getServiceStatus();
    }

    /**
     * The config file in the app's files dir is replaced on each initVpn. Returns false when the
     * write fails.
     */
    private boolean saveConfig(String config) {
        File file = new File(mUniSDKInstance.getContext().getFilesDir(), CONFIG_TEMP);
        try {
            // Any earlier config is deleted before the new one is written.
            if (file.exists()) {
                file.delete();
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                bw.write(config);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getConfig() {
        File file = new File(mUniSDKInstance.getContext().getFilesDir(), CONFIG_TEMP);
        if(file.exists()) {
            try {
                // The buffer is sized from file.length() cast to int, and the whole file is read
                // into it.
                byte[] buffer = new byte[(int) file.length()];
                try (FileInputStream fis = new FileInputStream(file)) {
                    fis.read(buffer);
                }
                // StandardCharsets requires API 19 (KitKat). Older systems decode with the
                // platform default charset.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return new String(buffer, StandardCharsets.UTF_8);
                }else{
                    return new String(buffer);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the file does not exist or reading it throws.
        return "";
    }
}
