package com.vellanex.sobrr.widget;

import android.content.Context;

import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.util.UsLocationManager;

/**
 * The Us vibe card: city names come from util/UsLocationManager (Android's Geocoder).
 */
public class UsVibeCard extends VibingCard {

    /**
     * Set from the super constructor through initGeoCoderListenerIfNecessary, so it has no
     * initializer of its own (one would overwrite it afterwards).
     */
    private UsLocationManager usLocationManager;

    public UsVibeCard(Context context) {
        super(context);
    }

    @Override
    protected void initGeoCoderListenerIfNecessary() {
        // The geocoder lives in the shared location manager; nothing to listen to here.
        if (usLocationManager == null) {
            usLocationManager = UsLocationManager.getInstance();
        }
    }

    /**
     * Runs on a background thread. The cached city is used when there is one, otherwise it is
     * looked up now (blocking). A city equal to my own shows the distance instead. The body is
     * redrawn only if the card still shows this feed and a location was found.
     */
    @Override
    protected void getCity(DBFreeFeed f, final double latitude, final double longitude) {
        if (usLocationManager == null) {
            usLocationManager = UsLocationManager.getInstance();
        }
        String lat = SobrrConstants.getLocationNumberFormat().format(latitude);
        String lng = SobrrConstants.getLocationNumberFormat().format(longitude);

        String city = usLocationManager.getLocationCityNameMap().get(lat + lng);
        if (city == null) {
            city = usLocationManager.getCityImmediately(latitude, longitude);
        }
        if (city == null || city.equals("")) {
            return;
        }
        if (city.equals(usLocationManager.getCurrentCity())) {
            city = usLocationManager.getDistanceFromMe(latitude, longitude);
        }

        if (f == currentFeed && !city.equals("")) {
            // Goes through the card's handler, so the body is set on the UI thread.
            sendMessageToDisplayFeedBody(f.getBody(), city);
        }
    }
}
