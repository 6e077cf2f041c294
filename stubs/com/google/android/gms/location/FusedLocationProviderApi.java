// Stand-in for Google Play services' fused location provider (com.google.android.gms.location.FusedLocationProviderApi).
// The last location is the one a test or a try set with setMockLocation, else the newest last known
// location of the platform's LocationManager providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private volatile Location mockLocation;

    FusedLocationProviderApi() {
    }

    /** Set a location for every later getLastLocation; null goes back to the platform's. */
    public void setMockLocation(Location location) {
        mockLocation = location == null ? null : new Location(location);
    }

    public Location getLastLocation(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            return null;
        }
        Location mock = mockLocation;
        if (mock != null) {
            return new Location(mock);
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                location = null;
            } catch (IllegalArgumentException e) {
                location = null;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
