package com.welnemex.crm.javascript;

import android.webkit.WebView;

import com.welnemex.crm.Application;
import com.welnemex.crm.location.Location;
import com.welnemex.crm.location.LocationListener;
import com.welnemex.crm.location.LocationService;
import com.welnemex.crm.main.MainActivity;
import com.welnemex.crm.notification.PushManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaScript bridge the CRM pages reach as "android".
 */
public class JavascriptContext implements LocationListener {

    private static final Logger log = LoggerFactory.getLogger(JavascriptContext.class);

    private final MainActivity activity;
    private final WebView webView;

    public JavascriptContext(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public String getToken() {
        return PushManager.getToken(activity);
    }

    public void startLocationService() {
        LocationService locationService = ((Application) activity.getApplication()).locationService;
        locationService.registerListener(this);
        locationService.start();
    }

    @Override
    public void onLocation(Location location) {
    }

    @Override
    public void onLocationError(String error) {
    }
}
