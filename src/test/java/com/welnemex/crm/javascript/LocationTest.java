/*
 * Drives the location path from the page's request to the page's callbacks. pageAsksAndUserGrants
 * starts the app, grants both permissions and has the bridge request them. userGrants then
 * delivers the permission result, which starts the application's LocationService. Fixes are
 * injected through the LocationManager shadow and detected as scripts recorded by
 * RecordingWebView, so the tests check the exact text evaluated in the page.
 */
package com.welnemex.crm.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.welnemex.crm.Application;
import com.welnemex.crm.AppStarter;
import com.welnemex.crm.RecordingWebView;
import com.welnemex.crm.main.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page asks for a fix; after the permission the bridge starts the location service and
 * hands fixes and errors to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private MainActivity pageAsksAndUserGrants() {
        MainActivity activity = AppStarter.start();
        // Granting on the application shadow makes the system report both permissions as held. The
        // permission result still has to be delivered by userGrants.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity.javascriptContext.getLocation();
        // One idle is enough to run the requestPermissions call the bridge posted to the UI
        // thread.
        AppStarter.idleUntil(() -> true);
        assertEquals(MainActivity.REQUEST_CODE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        return activity;
    }

    private void userGrants(MainActivity activity) {
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE_LOCATION, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    private Location fix(float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void fixesReachThePageAndAnAccurateOneStopsTheService() {
        MainActivity activity = pageAsksAndUserGrants();
        userGrants(activity);
        Application application = (Application) activity.getApplication();
        assertTrue(application.locationService.isStarted());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Accuracy 500 is above the bridge's 200.0 limit, so the fix reaches the page and the
        // service keeps running.
        shadowOf(locationManager).simulateLocation(fix(500));
        AppStarter.idleUntil(() -> RecordingWebView.evaluated("window.onLocation("));
        // The JSON is quoted again as a JS string, so the key's quotes appear escaped in the
        // recorded script.
        assertTrue(RecordingWebView.evaluated("\\\"latitude\\\":31.2304"));
        assertTrue(application.locationService.isStarted());

        // Moves the main looper's clock on three seconds before the second fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Accuracy 10 is within 200.0, so after this fix the bridge unregisters itself and stops
        // the service.
        shadowOf(locationManager).simulateLocation(fix(10));
        AppStarter.idleUntil(() -> RecordingWebView.evaluated("\\\"accuracy\\\":10.0"));
        assertFalse(application.locationService.isStarted());
        assertTrue(application.locationService.setLocationOption(application.locationService.getDefaultLocationClientOption()));
    }

    @Test
    public void noEnabledProviderIsAnErrorForThePage() {
        MainActivity activity = pageAsksAndUserGrants();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Providers are switched off before the grant, so starting the service reports the error
        // through onLocationError.
        shadowOf(locationManager).setLocationEnabled(false);
        userGrants(activity);

        AppStarter.idleUntil(() -> RecordingWebView.evaluated("window.onLocationError(\"Error 62: no location provider is enabled\")"));
    }
}
