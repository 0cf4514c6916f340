/*
 * Holds the Baidu coordinate type strings, the bd09ll one being what LocationService uses by
 * default, plus a public non-final float array.
 */
package com.welnemex.crm.location;

public class Utils {

    /**
     * 百度 bd09经纬度坐标
     */
    public static final String CoorType_BD09LL = "bd09ll";

    /**
     * 百度 BD09墨卡托坐标
     */
    public static final String CoorType_BD09MC = "bd09";

    /**
     * 国测局 gcj02经纬度坐标
     */
    public static final String CoorType_GCJ02 = "gcj02";

    public static float[] EARTH_WEIGHT = {0.1f, 0.2f, 0.4f, 0.6f, 0.8f};

}
