/*
 * Wraps a Baidu LocationClient and fans its results out to registered LocationListener objects.
 * The constructor builds the client with the default options and attaches the internal listener;
 * start and stop then control the client under a lock. Each result is either reported as an error,
 * for the listed locType codes, or converted to a Location and passed to every listener. Listeners
 * are called over a copy of the synchronized list, so one may unregister during a callback, and an
 * exception from one listener does not stop the rest.
 */
package com.welnemex.crm.location;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.welnemex.crm.util.DateUtil;
import com.welnemex.crm.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BD_09_LL 百度 bd09经纬度坐标
 * BD_09 百度 BD09墨卡托坐标
 * GCJ_02 国测局gcj02经纬度坐标
 */
public class LocationService {

    private static final Logger log = LoggerFactory.getLogger(LocationService.class);

    /**
     * The null check in the constructor always passes for a new instance. baiduLocationListener is
     * usable there because field initializers run before the constructor body.
     */
    private LocationClient client = null;
    /**
     * mOption is the lazily built default. DIYoption is the last option passed to
     * setLocationOption, or the blank one getOption creates.
     */
    private LocationClientOption mOption,DIYoption;
    private Object objLock = new Object();
    private List<LocationListener> listeners = Collections.synchronizedList(new ArrayList<LocationListener>());

    public LocationService(Context locationContext) {
        synchronized (objLock) {
            if(client == null){
                client = new LocationClient(locationContext);
                client.setLocOption(getDefaultLocationClientOption());
                client.registerLocationListener( baiduLocationListener );
            }
        }
    }

    /**
     * Uses equals for the duplicate check, and returns false for a listener that is already
     * present.
     */
    public boolean registerListener(LocationListener listener){
        if(listeners.contains(listener)){
            return false;
        }
        return listeners.add(listener);
    }

    public boolean unregisterListener(LocationListener listener){
        return listeners.remove(listener);
    }

    private BDAbstractLocationListener baiduLocationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(final BDLocation location) {
            LocationService.log.info("baidu location: {}", JsonUtil.write(location));
            if(location == null){
                return;
            }
            try {
                // Baidu location error types
                switch(location.getLocType()){
                    case 62:
                    case 63:
                    case 67:
                    case 68:
                    case 162:
                    case 167:
                    case 505:
                        LocationService.log.error("location error. locType: {}, locTypeDescription: {}", location.getLocType(), location.getLocTypeDescription());
                        // Error text follows the pattern "Error <locType>: <description>", which
                        // is passed to each listener's onLocationError.
                        onLocationError("Error " + location.getLocType() + ": " + location.getLocTypeDescription());
                        break;
                    default:
                        onLocation(location);
                }
            } catch (Throwable e) {
                // onLocation already catches each listener's exceptions, so this mainly catches
                // failures while building the Location itself.
                onLocationError("Failed to send location: " + JsonUtil.write(e));
                LocationService.log.info("", e);
            }
        }

        private void onLocationError(String error) {
            LocationService.log.warn("on location error: {}, listeners: {}", error, listeners);
            // Iterating a copy lets listeners register or unregister during the callback without
            // disturbing the loop.
            for (LocationListener listener: new ArrayList<LocationListener>(listeners)) {
                try {
                    listener.onLocationError(error);
                } catch (Throwable e) {
                    LocationService.log.error("", e);
                }
            }
        }

        private void onLocation(BDLocation location) {
            // A fix at exactly 0,0 is treated as no fix and dropped silently; listeners get no
            // error for it.
            if(location.getLongitude() == 0 && location.getLatitude() == 0){
                return;
            }
            Location loc = new Location();
            // trimToEmpty turns null parts into "": city "A", district "B", street "C" and
            // description "D" give "ABC D", and all-null parts give a single space.
            loc.name = StringUtils.trimToEmpty(location.getCity())
                    + StringUtils.trimToEmpty(location.getDistrict())
                    + StringUtils.trimToEmpty(location.getStreet())
                    + " " + StringUtils.trimToEmpty(location.getLocationDescribe());
            loc.longitude = location.getLongitude();
            loc.latitude = location.getLatitude();
            loc.altitude = location.getAltitude();
            loc.time = DateUtil.parse(location.getTime());
            loc.accuracy = location.getRadius();
            loc.speed = location.getSpeed();
            loc.type = location.getCoorType();
            loc.locTypeDescription = location.getLocTypeDescription();
            LocationService.log.info("location: {}, listeners: {}", loc, listeners);
            for (LocationListener listener: new ArrayList<LocationListener>(listeners)) {
                try {
                    listener.onLocation(loc);
                } catch (Throwable e) {
                    LocationService.log.error("", e);
                }
            }
        }
    };

    /**
     * A null option returns false and changes nothing. Otherwise a running client is stopped and
     * not restarted, so the caller must call start again.
     */
    public boolean setLocationOption(LocationClientOption option){
        boolean isSuccess = false;
        if(option != null){
            if(client.isStarted()) {
                client.stop();
            }
            DIYoption = option;
            client.setLocOption(option);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * The default option is built once and the same instance is returned each time, so changing it
     * changes what later users of it get.
     */
    public LocationClientOption getDefaultLocationClientOption(){
        if(mOption == null){
            mOption = new LocationClientOption();
            mOption.setCoorType(Utils.CoorType_BD09LL); // 设置坐标类型。
            mOption.setScanSpan(3000); // 设置发起定位请求的间隔，int类型，单位ms
            mOption.setIsNeedAddress(true); // 设置定位结果是否包含地址信息。
            mOption.setIsNeedLocationDescribe(true); // 设置定位结果是否包含地址描述
            mOption.setNeedDeviceDirect(false); // 设置是否需要设备方向结果
            mOption.setLocationNotify(false); // 设置是否当gps有效时按照1s/1次频率输出GPS结果
            mOption.setIgnoreKillProcess(true); // 设置是否在stop的时候不杀死定位进程
            mOption.setIsNeedLocationDescribe(true); // 设置是否需要位置描述信息
            mOption.setIsNeedLocationPoiList(true); // 设置是否需要返回位置POI信息
            mOption.SetIgnoreCacheException(false); // 设置是否忽略缓存异常
            mOption.setOpenGps(true); // 设置是否开启gps。
            mOption.setIsNeedAltitude(false); // 设置定位结果是否包含海拔数据，只对gps定位结果有效
        }
        return mOption;
    }

    /**
     * Returns the custom option, or a fresh blank one that is not applied to the client until it
     * is passed to setLocationOption.
     */
    public LocationClientOption getOption(){
        if(DIYoption == null){
            DIYoption = new LocationClientOption();
        }
        return DIYoption;
    }


    /**
     * Does nothing if the client is already started.
     */
    public void start() {
        synchronized (objLock) {
            log.warn("starting ...");
            if(client != null && !client.isStarted()){
                client.start();
                log.warn("client.start() called. ");
            }
            log.warn("started. ");
        }
    }

    /**
     * Calls stop even when the client is not started, and errors from it are logged and swallowed.
     */
    public void stop() {
        synchronized (objLock) {
            log.warn("stopping ...");
            if (client != null) {
                try {
                    client.stop();
                } catch (Throwable e) {
                    log.error("", e);
                }
                log.warn("client.stop() called. ");
            }
            log.warn("stopped. ");
        }
    }

    /**
     * These forward straight to the client without taking objLock.
     */
    public boolean isStarted(){
        return client.isStarted();
    }

    public boolean requestHotSpotState(){
        return client.requestHotSpotState();
    }

    public BDLocation getLastKnownLocation(){
        return client.getLastKnownLocation();
    }

}
