/*
 * Fills a vibing card's location text using AMap geocoding. getCity looks the formatted
 * coordinates up in UsLocationManager's cached city names and, for the card's current feed, shows
 * either that city or, when it equals the user's own city, the distance from the user. With no
 * cached city, a NORMAL card starts an asynchronous reverse-geocode and shows the body with an
 * empty location, while recent and hashtag cards show an empty location with no lookup.
 * initGeoCoderListenerIfNecessary must run before a NORMAL lookup so that geocodeSearch exists.
 */
package com.vellanex.sobrr.widget;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.vellanex.sobrr.base.widget.VibingCard;

import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.util.UsLocationManager;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;

/**
 * vibing页面的card item展示class
 */
public class CnVibingCard extends VibingCard {

    /**
     * Null until initGeoCoderListenerIfNecessary runs; getCity needs it for NORMAL cards with no cached
     * city.
     */
    private GeocodeSearch geocodeSearch;

    /**
     * Created once per card; while it is null, the next init call also creates geocodeSearch.
     */
    private GeocodeSearch.OnGeocodeSearchListener geocodeListener;

    public CnVibingCard(Context context) {
        super(context);
    }

    @Override
    protected void getCity(DBFreeFeed vibe, double latitude, double longitude) {
        // The cache key is the two formatted strings joined with no separator, so a lookup only
        // finds an entry whose key was built with this same format.
        String latString = SobrrConstants.getLocationNumberFormat().format(latitude);
        String lngString = SobrrConstants.getLocationNumberFormat().format(longitude);

        // 用于获取缩略地点信息
        String city = UsLocationManager.getInstance().getLocationCityNameMap().get(latString + lngString);
        String myCity = UsLocationManager.getInstance().getCurrentCity();

        // A vibe that is no longer the card's currentFeed is ignored, so a late lookup does not
        // overwrite a card that now shows another feed.
        if (vibe.equals(currentFeed)) {
            if (city != null) {
                // 显示距离
                if (city.equals(myCity)) {
                    // A feed in the user's own city shows the getDistanceFromMe text in place of
                    // the city name.
                    city = UsLocationManager.getInstance().getDistanceFromMe(latitude, longitude);
                }
                switch (showingType) {
                    case NORMAL:
                        sendMessageToDisplayFeedBody(vibe.getBody(), city);
                        break;
                    case RECENT_VIBING:
                    case HASHTAG_VIBING:
                        sendMessageToDisplayFeedBody(vibe.getBody(), city);
                        break;
                    default:
                        break;
                }
            } else {
                switch (showingType) {
                    case NORMAL:
                        LatLonPoint point = new LatLonPoint(latitude, longitude);
                        // 查询范围500米
                        RegeocodeQuery query = new RegeocodeQuery(point, 500F, "autonavi");

                        // The geocode result arrives later through VibingCardGeocodeListener;
                        // until then the body is shown with an empty location.
                        geocodeSearch.getFromLocationAsyn(query);
                        sendMessageToDisplayFeedBody(vibe.getBody(), "");
                        break;
                    case RECENT_VIBING:
                    case HASHTAG_VIBING:
                        // Recent and hashtag cards set the text directly with an empty location
                        // and start no lookup.
                        initVibingBodyText(vibe.getBody(), "");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void initGeoCoderListenerIfNecessary() {
        // The listener and the search are created together on the first call only; later calls
        // change nothing.
        if (geocodeListener == null) {
            geocodeListener = new VibingCardGeocodeListener(this);

            if (geocodeSearch == null) {
                geocodeSearch = new GeocodeSearch(currentContext);
                geocodeSearch.setOnGeocodeSearchListener(geocodeListener);
            }
        }
    }

    /**
     * Both static getters return currentFeedBody, and both setters go through initVibingBodyText.
     */
    public static String getCardText(CnVibingCard card) {
        return card.currentFeedBody;
    }

    public static void setCardText(CnVibingCard card, String text, String locationText) {
        card.initVibingBodyText(text, locationText);
    }

    public static String getCardLabel(CnVibingCard card) {
        return card.currentFeedBody;
    }

    public static void setCardLabel(CnVibingCard card, String label, String location) {
        card.initVibingBodyText(label, location);
    }
}
