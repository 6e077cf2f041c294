/*
 * Handles reverse-geocode results for one CnVibingCard. On a successful answer it stores the city
 * in UsLocationManager's shared city map and then redraws the card's text with that city. The
 * cache key is built in the same format UsVibeCard reads from that map. Forward-geocode results
 * are ignored.
 */
package com.vellanex.sobrr.widget;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.util.UsLocationManager;

/**
 * Takes the city of a CnVibingCard's reverse geocode: caches it under the card's location key and
 * shows it beside the card's text.
 */
public class VibingCardGeocodeListener implements GeocodeSearch.OnGeocodeSearchListener {

    private static final int SUCCESS = 1000;

    private final CnVibingCard card;

    public VibingCardGeocodeListener(CnVibingCard card) {
        this.card = card;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // A failing result code, or a result without an address, leaves both the cache and the
        // card unchanged.
        if (rCode != SUCCESS || result == null || result.getRegeocodeAddress() == null) {
            return;
        }
        String city = result.getRegeocodeAddress().getCity();
        LatLonPoint point = result.getRegeocodeQuery().getPoint();
        // Both coordinates are formatted with the shared location format and joined with no
        // separator, the same key UsVibeCard looks up.
        String key = SobrrConstants.getLocationNumberFormat().format(point.getLatitude())
                + SobrrConstants.getLocationNumberFormat().format(point.getLongitude());
        UsLocationManager.getInstance().getLocationCityNameMap().put(key, city);
        // The card's current text is read back and passed in again, so only the city beside it
        // changes.
        CnVibingCard.setCardText(card, CnVibingCard.getCardText(card), city);
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }
}
