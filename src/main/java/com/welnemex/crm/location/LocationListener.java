/*
 * Callback contract through which LocationService delivers fixes or error text.
 */
package com.welnemex.crm.location;

public interface LocationListener {
    void onLocation(Location location);
    void onLocationError(String error);
}
