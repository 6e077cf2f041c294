package com.vellanex.sobrr.widget;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.vellanex.sobrr.base.widget.VibingCard;

import unnamed.AppUtils;
import unnamed.LocationHelper;
import unnamed.Vibe;
import unnamed.VibingCardGeocodeListener;
import unnamed.VibingManager;

/**
 * vibing页面的card item展示class
 */
public class CnVibingCard extends VibingCard {

    /**
     * Null until initGeocodeSearch runs; showLocationText needs it for NORMAL cards with no cached
     * city.
     */
    private GeocodeSearch geocodeSearch;

    private GeocodeSearch.OnGeocodeSearchListener geocodeListener;

    private VibingManager vibingManager;

    public CnVibingCard(Context context, final VibingManager vibingManager) {
        super(context);

        this.vibingManager = vibingManager;
    }

    @Override
    protected void showLocationText(Vibe vibe, double latitude, double longitude) {
        // The cache key is formatted latitude followed directly by formatted longitude, with no
        // separator: "31.23" and "121.47" give "31.23121.47".
        String latString = AppUtils.getLocationNumberFormat().format(latitude);
        String lngString = AppUtils.getLocationNumberFormat().format(longitude);

        // 用于获取缩略地点信息
        String city = (String) LocationHelper.getInstance().getLocationCityNameMap().get(latString + lngString);
        String myCity = LocationHelper.getInstance().getCurrentCity();

        // Only the card's current vibe is drawn; calls for any other vibe change nothing.
        if (vibe.equals(currentVibe)) {
            if (city != null) {
                // 显示距离
                if (city.equals(myCity)) {
                    city = LocationHelper.getInstance().getDistanceFromMe(latitude, longitude);
                }
                switch (cardType) {
                    case NORMAL:
                        showBodyAndLocation(vibe.getBody(), city);
                        break;
                    case RECENT_VIBING:
                    case HASHTAG_VIBING:
                        showBodyAndLocation(vibe.getBody(), city);
                        break;
                    default:
                        break;
                }
            } else {
                // No cached city: NORMAL cards start an async reverse geocode and show an empty
                // location until the listener answers. Recent and hashtag cards just show an empty
                // location and send no query.
                switch (cardType) {
                    case NORMAL:
                        LatLonPoint point = new LatLonPoint(latitude, longitude);
                        // 查询范围500米
                        RegeocodeQuery query = new RegeocodeQuery(point, 500F, "autonavi");

                        geocodeSearch.getFromLocationAsyn(query);
                        showBodyAndLocation(vibe.getBody(), "");
                        break;
                    case RECENT_VIBING:
                    case HASHTAG_VIBING:
                        updateBodyAndLocation(vibe.getBody(), "");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void initGeocodeSearch() {
        // Listener and search are created once and reused. geocodeSearch is created only on the
        // same call that creates the listener.
        if (geocodeListener == null) {
            geocodeListener = new VibingCardGeocodeListener(this);

            if (geocodeSearch == null) {
                geocodeSearch = new GeocodeSearch(cardContext);
                geocodeSearch.setOnGeocodeSearchListener(geocodeListener);
            }
        }
    }

    /**
     * Both static getters return cardText, and both setters go through updateBodyAndLocation.
     */
    public static String getCardText(CnVibingCard card) {
        return card.cardText;
    }

    public static void setCardText(CnVibingCard card, String text, String locationText) {
        card.updateBodyAndLocation(text, locationText);
    }

    public static String getCardLabel(CnVibingCard card) {
        return card.cardText;
    }

    public static void setCardLabel(CnVibingCard card, String label, String location) {
        card.updateBodyAndLocation(label, location);
    }
}
