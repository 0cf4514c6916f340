/*
 * Stand-in for the Baidu location SDK's BDLocation (the SDK is not served): one fix, built by
 * LocationClient from an Android location. There is no address lookup, so the address parts stay
 * null.
 */
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeCriteriaException = 62;

    int locType;
    String locTypeDescription;
    double longitude;
    double latitude;
    double altitude;
    String time;
    float radius;
    float speed;
    String coorType;

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getTime() {
        return time;
    }

    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    public String getCoorType() {
        return coorType;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getLocationDescribe() {
        return null;
    }
}
