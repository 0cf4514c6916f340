/*
 * Stand-in for the Baidu location SDK's LocationClientOption (the SDK is not served): the options
 * the app sets. LocationClient uses the coordinate type, the scan span and the GPS switch; the
 * address, direction, notify, process, POI, cache and altitude switches have no effect here.
 */
package com.baidu.location;

public class LocationClientOption {

    /**
     * Only labels each fix: coordinates stay as Android gives them (WGS84), while the Baidu SDK
     * converts them into this system.
     */
    String coorType = "gcj02";
    int scanSpan;
    boolean openGps;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
    }

    public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void setIsNeedLocationPoiList(boolean needLocationPoiList) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }

    public void setIsNeedAltitude(boolean needAltitude) {
    }
}
