/*
 * Abstract base for location providers: subclasses supply the current position, distances, city
 * and country. The base class adds metre-conversion helpers and a flag that records whether the
 * current location has already been sent to the backend.
 */
package com.vellanex.sobrr.base.util;

public abstract class LocationManager {
    protected abstract double getDistanceFloatFromMe(double latitude, double longitude);
    public abstract boolean currentLocationIsAvailable();
    public abstract String getDistanceFromMe(double latitude, double longitude);
    public abstract void startLocationClient();
    public abstract void stopLocationClient();
    public abstract double[] getCurrentLatLng();
    public abstract String getCurrentCity();
    public abstract String getCurrentCountry();

    /**
     * Starts false, set by setAlreadyUpdatedLocationToBackend and cleared by
     * resetUpdateLocationTag.
     */
    protected boolean alreadyUpdatedLocation = false;

    protected static double meterToKilometres(double meter) {
        return 0.001 * meter;
    }

    /**
     * For example, 1609.344 metres gives about 1.0 mile.
     */
    protected static double meterToMiles(double meter) {
        return 0.000621371192 * meter;
    }

    public void setAlreadyUpdatedLocationToBackend() {
        alreadyUpdatedLocation = true;
    }

    protected void resetUpdateLocationTag() {
        alreadyUpdatedLocation = false;
    }

    protected boolean isAlreadyUpdatedLocationToBackend() {
        return  alreadyUpdatedLocation;
    }
}
