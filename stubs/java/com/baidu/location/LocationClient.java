/*
 * Stand-in for the Baidu location SDK's LocationClient (the SDK is not served; a location device):
 * start() takes fixes from Android's LocationManager, GPS (when the option opens it) and network,
 * at the option's scan span, and hands each to the registered listeners as a BDLocation. With no
 * provider enabled it hands them an error (locType 62) instead.
 */
package com.baidu.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationClient {

    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private BDLocation lastKnownLocation;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location fix) {
            BDLocation location = new BDLocation();
            boolean gps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
            location.locType = gps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
            location.locTypeDescription = gps ? "GPS location successful" : "Network location successful";
            location.longitude = fix.getLongitude();
            location.latitude = fix.getLatitude();
            location.altitude = fix.getAltitude();
            location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fix.getTime()));
            location.radius = fix.getAccuracy();
            location.speed = fix.getSpeed();
            location.coorType = option.coorType;
            lastKnownLocation = location;
            dispatch(location);
        }
    };

    private void dispatch(BDLocation location) {
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        // A scan span of 0 asks Android for updates as often as the provider gives them, where the
        // Baidu SDK takes 0 to mean a single fix.
        if (option.openGps) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, androidListener, Looper.getMainLooper());
        }
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.scanSpan, 0, androidListener, Looper.getMainLooper());
        started = true;
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !(option.openGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            BDLocation error = new BDLocation();
            error.locType = BDLocation.TypeCriteriaException;
            error.locTypeDescription = "no location provider is enabled";
            dispatch(error);
        }
    }

    public void stop() {
        locationManager.removeUpdates(androidListener);
        started = false;
    }

    /**
     * There is no hot spot detection here.
     */
    public boolean requestHotSpotState() {
        return false;
    }

    public BDLocation getLastKnownLocation() {
        return lastKnownLocation;
    }
}
