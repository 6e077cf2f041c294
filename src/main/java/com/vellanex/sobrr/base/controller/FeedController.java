package com.vellanex.sobrr.base.controller;

import android.os.Handler;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.event.PostVibingEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.LocationManager;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.SobrrSharedPreferences;
import com.vellanex.sobrr.base.util.UrlUtil;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of vibes for the vibe tab, fetched page by page with the stored filter
 * (SobrrSharedPreferences.getVibingFilterParams). The host is driven through its handler:
 * message 1 when a fetch starts, message 2 when it ends (the host then shows the next card or an
 * empty card).
 */
public abstract class FeedController {
    public static final int MSG_START_LOADING = 1;
    public static final int MSG_FINISH_LOADING = 2;

    protected Handler mHanlder;

    private LinkedList<DBFreeFeed> feeds = new LinkedList<DBFreeFeed>();
    /**
     * Ids already shown on the card; a later page never queues them again.
     */
    private Set<Long> displayedFeedIds = new HashSet<Long>();
    private String cursor = "";
    private boolean loading = false;
    /**
     * Raised by every clear, so a reply to a request made before it is dropped.
     */
    private int generation = 0;

    public abstract void setHandler(Handler handler);

    /**
     * Called for each fetched feed, so the flavour can look up its city ahead of display.
     */
    protected abstract void getLocationInfoText(DBFreeFeed feed);

    /**
     * Takes the next queued feed out of the queue. An empty queue starts a fetch of the next page and returns
     * null; the host gets message 2 when it ends.
     */
    public DBFreeFeed getNextFeed() {
        DBFreeFeed feed = feeds.poll();
        if (feed == null) {
            fetchFeeds();
        } else {
            displayedFeedIds.add(feed.getRemote_id());
        }
        return feed;
    }

    public int getCount() {
        return feeds.size();
    }

    /**
     * The feed leaves the queue and is remembered as seen.
     */
    public void setFeedDisplayed(Long feedId) {
        if (feedId == null) {
            return;
        }
        displayedFeedIds.add(feedId);
        for (int i = 0; i < feeds.size(); i++) {
            if (feedId.equals(feeds.get(i).getRemote_id())) {
                feeds.remove(i);
                break;
            }
        }
    }

    /**
     * Drops the queued feeds, forgets the shown ones and starts again from the first page on the next getNextFeed.
     */
    public void clearFeeds() {
        generation++;
        feeds.clear();
        displayedFeedIds.clear();
        cursor = "";
        loading = false;
    }

    /**
     * Drops the queued feeds and fetches the first page again at once, with the current filter.
     */
    public void resetAllFeeds() {
        clearFeeds();
        fetchFeeds();
    }

    private void fetchFeeds() {
        if (loading) {
            return;
        }
        loading = true;
        notifyHost(MSG_START_LOADING);

        final int requestGeneration = generation;
        Set<String> filterParams = SobrrSharedPreferences.getVibingFilterParams();
        double[] latLng = new double[] { 0, 0 };
        LocationManager locationManager = SobrrActionUtil.getLocationManager();
        if (locationManager != null && locationManager.currentLocationIsAvailable()) {
            latLng = locationManager.getCurrentLatLng();
        }

        NetworkUtil.getFeeds(filterParams, latLng[0], latLng[1], cursor, new SobrrResponseHandler() {
            @Override
            public void handle(int statusCode, JSONArray errors, JSONObject response) {
                if (requestGeneration != generation) {
                    return;
                }
                loading = false;
                boolean fetchNextPage = false;
                if (SobrrErrorUtil.isErrorFree(statusCode, errors, response)) {
                    try {
                        JSONArray feedArray = response.getJSONArray(NetworkConstants.BACKEND_FEEDS);
                        SobrrSharedPreferences.setLatestVibesRefreshTime(SobrrConstants.getNow());
                        if (feedArray.length() == 0) {
                            // The end: the next fetch starts from the first page again, so vibes
                            // posted meanwhile show up.
                            cursor = "";
                        } else {
                            cursor = response.optString(NetworkConstants.BACKEND_CURSOR, "");
                            int added = addFeeds(feedArray);
                            // A page made only of feeds already seen: go on to the next one.
                            fetchNextPage = added == 0 && !cursor.equals("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    SobrrErrorUtil.showNetworkOrBackendError(statusCode, errors, response);
                }

                if (fetchNextPage) {
                    fetchFeeds();
                } else {
                    notifyHost(MSG_FINISH_LOADING);
                }
            }

            @Override
            public void handleNormalFailure() {
                if (requestGeneration != generation) {
                    return;
                }
                loading = false;
                SobrrMessageBanner.showErrorBanner(SobrrErrorType.Network_Error);
                notifyHost(MSG_FINISH_LOADING);
            }
        });
    }

    private int addFeeds(JSONArray feedArray) throws JSONException {
        int added = 0;
        for (int i = 0; i < feedArray.length(); i++) {
            DBFreeFeed feed = new DBFreeFeed(feedArray.getJSONObject(i));
            if (feed.getRemote_id() == null || feed.getMember() == null
                    || displayedFeedIds.contains(feed.getRemote_id()) || isQueued(feed.getRemote_id())) {
                continue;
            }
            feeds.add(feed);
            added++;

            // Images, video and city names are fetched ahead, so the card shows them at once.
            if (feed.getPicture() != null && !UrlUtil.isS3Url(feed.getPicture())) {
                SobrrActionUtil.getPicassoInstance().load(feed.getThumbnail()).fetch();
                SobrrActionUtil.getPicassoInstance().load(feed.getPicture()).fetch();
            }
            if (FileCacheUtil.isFeedVideoNeedCache(feed)) {
                FileCacheUtil.fetchFeedVideo(feed);
            }
            getLocationInfoText(feed);
        }
        return added;
    }

    private boolean isQueued(Long feedId) {
        for (DBFreeFeed feed : feeds) {
            if (feedId.equals(feed.getRemote_id())) {
                return true;
            }
        }
        return false;
    }

    private void notifyHost(int what) {
        if (mHanlder != null) {
            mHanlder.sendEmptyMessage(what);
        }
    }

    public static void deleteFeed(Long feedId) {
        NetworkUtil.deleteFeed(feedId, new SobrrResponseHandler() {
            @Override
            public void handle(int statusCode, JSONArray errors, JSONObject response) {
                if (!SobrrErrorUtil.isErrorFree(statusCode, errors, response)) {
                    short errorCode = SobrrErrorUtil.getErrorCode(statusCode, errors, response);
                    if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)) {
                        SobrrErrorUtil.showInvalidFeedErrorBanner(errorCode);
                    } else {
                        SobrrErrorUtil.showNetworkOrServiceError(statusCode);
                    }
                } else {
                    SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.delete_feed_done));
                    // My vibes on the profile tab are reloaded.
                    EventBus.getDefault().postSticky(new PostVibingEvent(true));
                }
            }
        });
    }

    public static void reportFeed(Long feedId) {
        NetworkUtil.reportFeed(feedId, new SobrrResponseHandler() {
            @Override
            public void handle(int statusCode, JSONArray errors, JSONObject response) {
                if (!SobrrErrorUtil.isErrorFree(statusCode, errors, response)) {
                    short errorCode = SobrrErrorUtil.getErrorCode(statusCode, errors, response);
                    if (SobrrErrorUtil.isResourceExpiredOrNotExistsError(errorCode)) {
                        SobrrErrorUtil.showInvalidFeedErrorBanner(errorCode);
                    } else {
                        SobrrErrorUtil.showNetworkOrServiceError(statusCode);
                    }
                } else {
                    SobrrMessageBanner.showMessageBanner(SobrrConstants.getSobrrString(R.string.report_feed_done));
                }
            }
        });
    }
}
