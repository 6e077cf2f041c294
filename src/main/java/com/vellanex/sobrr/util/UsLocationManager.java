/*
 * Supplies the user's location, distance texts and city names from the Google Play services fused
 * location client and the platform Geocoder. startLocationClient connects the shared client.
 * onConnected then resolves the current city and tells NetworkUtil to update the location.
 * getCurrentLocation refreshes a stored last fix while connected and falls back to it otherwise.
 * City names are cached in a synchronized map keyed by formatted latitude text followed by
 * longitude text. getCity fills that map on a background thread, while getCityImmediately and
 * getCurrentCountry block the caller on the geocoder.
 */
package com.vellanex.sobrr.util;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.util.LanguageUtil;
import com.vellanex.sobrr.base.util.LocationManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UsLocationManager extends LocationManager implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static UsLocationManager instance;

    /**
     * Created on first call, then the same instance is returned.
     */
    public static UsLocationManager getInstance() {
        if (instance == null) {
            instance = new UsLocationManager();
        }
        return instance;
    }

    /**
     * Static, so one client is shared by every instance of this class.
     */
    private static GoogleApiClient mLocationClient;
    /**
     * The unit and status texts are read once, when the class loads.
     */
    private static final String Nearby = SobrrConstants
            .getSobrrString(R.string.nearby);
    private static final String Mile = SobrrConstants.getSobrrString(R.string.mile);
    private static final String Kilometre = SobrrConstants
            .getSobrrString(R.string.kilometre);
    private static final String UnknownLocation = SobrrConstants
            .getSobrrString(R.string.unknown_location);
    /**
     * Last fix obtained while connected, reused when the client is null or disconnected.
     */
    private Location priorLocation;

    public UsLocationManager() {
    }

    /**
     * Last distance text built. It is kept between calls and only replaced when a new value is
     * computed.
     */
    private String priorPosition = "";
    /**
     * Synchronized because getCity writes it from background threads while callers read it through
     * getLocationCityNameMap.
     */
    private Map<String, String> locationCityNameMap = Collections
            .synchronizedMap(new HashMap<String, String>());
    private String currentCity = "";
    private Geocoder geocoder = new Geocoder(SobrrActionUtil.getSobrrAppInstance());


    public void startLocationClient() {
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(SobrrActionUtil.getSobrrAppInstance())
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
        }
        // Resets the inherited flag before every connect, including reconnects of an existing
        // client.
        alreadyUpdatedLocation = false;
        mLocationClient.connect();
    }

    public void stopLocationClient() {
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

    /**
     * A missing own location, or a target with either coordinate exactly 0.0, gives infinity and
     * so an empty result. US and UK use miles and all other countries use kilometres. Below 0.1
     * units the Nearby text is used. Otherwise the value is rounded to one decimal, so 3.46
     * becomes "3.5" and is pluralised.
     */
    public String getDistanceFromMe(double latitude, double longitude) {
        double dis = getDistanceFloatFromMe(latitude, longitude);
        if (Double.isInfinite(dis)) {
            priorPosition = UnknownLocation;
        } else {
            String unit = "";
            if (LanguageUtil.getCurrentCountry().equals("US")
                    || LanguageUtil.getCurrentCountry().equals("UK")) {
                dis = meterToMiles(dis);
                unit = Mile;
            } else {
                dis = meterToKilometres(dis);
                unit = Kilometre;
            }
            if (dis < 0.1) {
                priorPosition = Nearby;
            } else {
                DecimalFormat format = new DecimalFormat("#.#");
                String _s = format.format(dis);
                // On NaN text, a previous distance text is kept and returned. The unknown text is
                // stored only when nothing was stored before, and it then yields an empty result.
                if (_s.equals("NaN")) {
                    _s = UnknownLocation;
                    if (priorPosition.equals("")) {
                        priorPosition = _s;
                    }
                } else {
                    if (unit.equals(Mile)) {
                        // Miles go through the plural helper, with a count of 1 only when the text
                        // is exactly "1". Kilometres are never pluralised.
                        priorPosition = _s
                                + " "
                                + SobrrConstants.changeToPluralFormIfNecessary(
                                        (_s.equals("1") ? 1L : 2L),unit);
                    } else {
                        priorPosition = _s + " " + unit;
                    }
                }
            }
        }
        // Any text containing the unknown-location wording is returned as an empty string.
        return priorPosition.contains(UnknownLocation) ? "" : priorPosition;
    }

    /**
     * This function returns if the location of current user is valid
     */
    public boolean currentLocationIsAvailable() {
        return getCurrentLocation() != null;
    }

    /**
     * This function returns the latitude and longitude of current user's
     * location
     * 
     * @return double[0] : latitude double[1] : longitude
     */
    public double[] getCurrentLatLng() {
        Location location = getCurrentLocation();
        // Returns {0, 0} without a location, which getDistanceFloatFromMe itself treats as no
        // location.
        return location != null ? new double[] { location.getLatitude(),
                location.getLongitude() } : new double[] { 0, 0 };
    }


    /**
     * Returns at once and never hands back a name. Callers read the result later from
     * getLocationCityNameMap under the same lat + lng key. A key already present is not looked up
     * again.
     */
    public void getCity(final double latitude, final double longitude) {

        if (geocoder != null) {
            final String lat = SobrrConstants.getLocationNumberFormat().format(latitude);
            final String lng = SobrrConstants.getLocationNumberFormat().format(longitude);
            if (!locationCityNameMap.containsKey(lat + lng)) {

                new Thread() {
                    public void run() {
                        Looper.prepare();
                        List<Address> listAddresses;
                        try {
                            listAddresses = geocoder.getFromLocation(latitude,
                                    longitude, 1);
                            if (listAddresses != null
                                    && listAddresses.size() > 0) {
                                String cityname = listAddresses.get(0)
                                        .getLocality();
                                // A null or "null" locality stores nothing, so a later call tries
                                // again. An empty address list stores "" so that the point is not
                                // retried. An IOException stores nothing.
                                if (cityname != null
                                        && !cityname.equals("null")) {
                                    locationCityNameMap.put((lat + lng),
                                            cityname);
                                }
                            } else {
                                locationCityNameMap.put((lat + lng), "");
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Looper.myLooper().quit();
                        Looper.loop();
                    };
                }.start();
            }
        }

    }

    /**
     * Blocks on the geocoder and does not consult the cache. A found city is also written to the
     * cache. Every failure returns "" without caching it.
     */
    public String getCityImmediately(final double _latitude,
            final double _longitude) {
        if (geocoder != null) {
            List<Address> listAddresses = null;
            try {
                listAddresses = geocoder
                        .getFromLocation(_latitude, _longitude, 1);
                if (listAddresses != null && listAddresses.size() > 0) {
                    String cityname = listAddresses.get(0).getLocality();
                    if (cityname != null && !cityname.equals("null")) {
                        String lat = SobrrConstants.getLocationNumberFormat().format(
                                _latitude);
                        String lng = SobrrConstants.getLocationNumberFormat()
                                .format(_longitude);
                        locationCityNameMap.put((lat + lng), cityname);
                        return cityname;

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";

    }

    public Map<String, String> getLocationCityNameMap() {
        return locationCityNameMap;
    }

    /**
     * While connected, it asks the fused API for the last location, which can be null, and stores
     * it. Otherwise it returns the stored fix, which may be null.
     */
    public Location getCurrentLocation() {
        if (mLocationClient == null) {
            Log.d("Location manager", "client is null");
        } else {
            if (!mLocationClient.isConnected()) {
                Log.d("Location manager", "is disconnected");
            }

        }
        if (mLocationClient != null && mLocationClient.isConnected()) {
            priorLocation =LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            return priorLocation;
        } else {
            return priorLocation != null ? priorLocation : null;
        }
    }

    /**
     * Blocking. Returns the ISO3 code of the first address's country, or null when there is no
     * location, no address or an IOException.
     */
    public String getCurrentCountry() {
        Address address = null;
        Location location = getCurrentLocation();
        if (location != null) {

            try {
                List<Address> addresses = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    address = addresses.get(0);
                    String countryCode = address.getCountryCode();
                    // Locale maps a two-letter code to its three-letter form, for example US to
                    // USA.
                    return countryCode != null ? new Locale("", countryCode).getISO3Country() : null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Blocks on the geocoder. Without a location, the previous city is kept. A failed lookup sets
     * it to "".
     */
    private void updateCurrentCity() {
        Location location = getCurrentLocation();
        if (location != null) {
            currentCity =  getCityImmediately(location.getLatitude(), location.getLongitude());

        }
    }

    public String getCurrentCity() {
        return currentCity;
    }

    /**
     * Returns metres from Location.distanceTo. Positive infinity marks a missing own location or a
     * zero coordinate, and getDistanceFromMe checks for it.
     */
    protected double getDistanceFloatFromMe(double latitude, double longitude) {
        Location otherPoint = new Location("");
        otherPoint.setLatitude(latitude);
        otherPoint.setLongitude(longitude);
        Location myLocation = getCurrentLocation();
        return (myLocation != null && latitude != 0.0 && longitude != 0.0) ? myLocation
                .distanceTo(otherPoint) : Double.POSITIVE_INFINITY;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("Location Client", "failure to open location service");

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("Location Client", "location service opened");
        LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        // The city lookup runs on this callback's thread and finishes before
        // NetworkUtil.updateLocation is called.
        updateCurrentCity();
        NetworkUtil.updateLocation();

    }

}
