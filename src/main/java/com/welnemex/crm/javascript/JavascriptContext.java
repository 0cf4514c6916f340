/*
 * Exposes app functions to the page's JavaScript and pushes location results back into it. The
 * WebView calls bridge methods on its own background thread. Calls that touch the activity or the
 * permission dialog are therefore posted with runOnUiThread, install runs on a new thread, and the
 * rest call straight through to the managers. Location flows one way: startLocationService
 * registers this object on the application-wide LocationService, and each fix or error becomes a
 * guarded call to a window function through evaluate.
 */
package com.welnemex.crm.javascript;

import android.Manifest;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.welnemex.crm.Application;
import com.welnemex.crm.cache.CacheManager;
import com.welnemex.crm.location.Location;
import com.welnemex.crm.location.LocationListener;
import com.welnemex.crm.location.LocationService;
import com.welnemex.crm.log.LogManager;
import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.notification.NotificationManager;
import com.welnemex.crm.notification.PushManager;
import com.welnemex.crm.preferences.SharedPreferencesManager;
import com.welnemex.crm.upgrade.UpgradeManager;
import com.welnemex.crm.util.IconUtil;
import com.welnemex.crm.util.JsonUtil;
import com.welnemex.crm.weixin.WeixinManager;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaScript bridge the CRM pages reach as "android". Each call hands on to the app's own
 * code; what touches the WebView or the activity runs on the UI thread.
 */
public class JavascriptContext implements LocationListener {

    private static final Logger log = LoggerFactory.getLogger(JavascriptContext.class);

    private final MainActivity activity;
    private final WebView webView;

    public JavascriptContext(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public String getToken() {
        return PushManager.getToken(activity);
    }

    @JavascriptInterface
    public void setUserInfo(String json) {
        activity.setUserInfo(JsonUtil.read(json, Map.class));
    }

    @JavascriptInterface
    public void requestPermissions(String permissionsJson, final int requestCode) {
        final List<String> permissions = JsonUtil.readAsList(permissionsJson, String.class);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.requestPermissions(permissions.toArray(new String[0]), requestCode);
            }
        });
    }

    @JavascriptInterface
    public void getLocation() {
        // Only asks for both location permissions, sending them through JSON so that
        // requestPermissions can be reused. Locating is started separately, through
        // startLocationService.
        requestPermissions(JsonUtil.write(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}), MainActivity.REQUEST_CODE_LOCATION);
    }

    @JavascriptInterface
    public void setLocation(String url) {
        SharedPreferencesManager.setLocation(activity, url);
    }

    @JavascriptInterface
    public void home() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.home();
            }
        });
    }

    @JavascriptInterface
    public String setServerVersion(String serverVersion) {
        // The activity's answer is passed back to the page unchanged.
        return activity.setServerVersion(serverVersion);
    }

    @JavascriptInterface
    public void clearCache() {
        // CacheManager clears on the calling bridge thread first. Only the activity's own
        // clearCache is posted to the UI thread, so it runs afterwards.
        CacheManager.clearCache(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.clearCache();
            }
        });
    }

    @JavascriptInterface
    public void setAccept(String accept) {
        // The field is static, so the value applies to every MainActivity instance and outlives
        // this bridge.
        MainActivity.accept = accept;
    }

    @JavascriptInterface
    public void setCacheEnabled(boolean enabled) {
        CacheManager.setCacheEnabled(activity, enabled);
    }

    @JavascriptInterface
    public String getCacheStatus() {
        return JsonUtil.write(CacheManager.getCacheStatus(activity));
    }

    @JavascriptInterface
    public void setLogEnabled(boolean enabled) {
        LogManager.setLogEnabled(activity, enabled);
        // Reconfigures at once so the new setting takes effect without a restart, as
        // Application.onCreate configures at start.
        LogManager.configure(activity);
    }

    @JavascriptInterface
    public String getLogs() {
        return LogManager.getLogs(activity);
    }

    @JavascriptInterface
    public String readLog(String name) {
        return LogManager.readLog(activity, name);
    }

    @JavascriptInterface
    public void rollLogs() {
        try {
            // Any exception is logged here, so the call never throws back into the page.
            LogManager.rollLogs(activity);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @JavascriptInterface
    public String uploadLogs() {
        return LogManager.uploadLogs(activity);
    }

    @JavascriptInterface
    public void logToServer(String message) {
        activity.logToServer(message);
    }

    @JavascriptInterface
    public void install(final String url) {
        // Runs on a new thread so that the bridge call returns immediately. The page reads
        // progress separately through getInstallStatus.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpgradeManager.install(activity, url);
            }
        }).start();
    }

    @JavascriptInterface
    public String getInstallStatus() {
        return JsonUtil.write(UpgradeManager.getInstallStatus());
    }

    @JavascriptInterface
    public void loginToWx() {
        WeixinManager.loginToWx();
    }

    @JavascriptInterface
    public void changeIcon() {
        IconUtil.changeIcon(activity);
    }

    @JavascriptInterface
    public boolean isNotificationEnabled() {
        return NotificationManager.isNotificationEnabled(activity);
    }

    /**
     * Not annotated, so the page cannot call it; app code calls it. The listener is registered
     * before start, so a fix delivered right away still reaches this object.
     */
    public void startLocationService() {
        LocationService locationService = locationService();
        locationService.registerListener(this);
        locationService.start();
    }

    private LocationService locationService() {
        // Works only while the manifest's application class is com.welnemex.crm.Application;
        // otherwise the cast fails.
        return ((Application) activity.getApplication()).locationService;
    }

    /**
     * Hands the fix to the page, and stops after an accurate one, as MainActivity's own listener
     * does.
     */
    @Override
    public void onLocation(Location location) {
        // The location is written as JSON, then quoted again as a JS string literal, so the page
        // gets a string to parse. A fix with accuracy 10 appears in the script as
        // \"accuracy\":10.0.
        evaluate("window.onLocation", JSONObject.quote(JsonUtil.write(location)));
        // A fix above 200.0 (for example 500) returns early and keeps both the listener and the
        // service. A fix of 200.0 or less (for example 10) falls through and stops them.
        if (location.accuracy > 200.0) return;

        LocationService locationService = locationService();
        // The listener is removed before the service stops, so no later fix is handed to the page.
        locationService.unregisterListener(this);
        locationService.stop();
    }

    @Override
    public void onLocationError(String error) {
        // The error text is quoted as a JS string literal. The service is left running.
        evaluate("window.onLocationError", JSONObject.quote(error));
    }

    private void evaluate(final String function, final String argument) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The if-guard makes the call a no-op when the page defines no such function. The
                // function name is inserted as written, while the argument arrives already quoted.
                webView.evaluateJavascript("javascript:if (" + function + ") {" + function + "(" + argument + "); }", null);
            }
        });
    }
}
