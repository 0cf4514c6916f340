/*
 * Plain value object for one position fix, filled by LocationService from a Baidu result. equals
 * compares all nine fields, with the doubles compared through Double.compare, so NaN equals NaN
 * and 0.0 differs from -0.0. hashCode hashes the same nine fields, keeping the two consistent. The
 * fields are public and mutable, so changing one after the object is stored as a hash key moves it
 * to a different bucket.
 */
package com.welnemex.crm.location;

import java.util.Date;
import java.util.Objects;

public class Location {
    public String name;
    public double longitude;
    public double latitude;
    public double altitude;
    public Date time;
    /**
     * Filled from the radius the SDK reports for the fix.
     */
    public double accuracy;
    public double speed;
    /**
     * Holds the coordinate type string of the fix, such as bd09ll under the default option.
     */
    public String type;
    public String locTypeDescription;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;
        return Double.compare(location.longitude, longitude) == 0 &&
                Double.compare(location.latitude, latitude) == 0 &&
                Double.compare(location.altitude, altitude) == 0 &&
                Double.compare(location.accuracy, accuracy) == 0 &&
                Double.compare(location.speed, speed) == 0 &&
                Objects.equals(name, location.name) &&
                Objects.equals(time, location.time) &&
                Objects.equals(type, location.type) &&
                Objects.equals(locTypeDescription, location.locTypeDescription);
    }

    @Override
    public int hashCode() {

        return Objects.hash(name, longitude, latitude, altitude, time, accuracy, speed, type, locTypeDescription);
    }

    @Override
    public String toString() {
        return "Location{" +
                "name='" + name + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", altitude=" + altitude +
                ", time=" + time +
                ", accuracy=" + accuracy +
                ", speed=" + speed +
                ", type='" + type + '\'' +
                ", locTypeDescription='" + locTypeDescription + '\'' +
                '}';
    }
}
