/*
 * Sets up app-wide state when the process starts: it registers with WeixinManager, configures
 * logging and runs LogManager.purge, then creates the one LocationService that the JavaScript
 * bridge later reaches through the public field.
 */
package com.welnemex.crm;

import com.welnemex.crm.location.LocationService;
import com.welnemex.crm.log.LogManager;
import com.welnemex.crm.weixin.WeixinManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application extends android.app.Application {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    /**
     * Created once in onCreate and shared for the life of the process. JavascriptContext reads it
     * by casting getApplication() to this class.
     */
    public LocationService locationService;

    @Override
    public void onCreate() {
        super.onCreate();
        // must run before loginToWx and WXEntryActivity
        WeixinManager.regToWx(this);

        LogManager.configure(this);
        LogManager.purge(this);
        log.warn("application created. ");

        locationService = new LocationService(getApplicationContext());
    }
}
