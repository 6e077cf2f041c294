/*
 * Makes a span of hashtag text draw underlined in the theme color, and on a click looks up feeds
 * related to that tag. The click strips the leading character, tells the optional callback to show
 * progress, and requests related feeds. When more than one feed comes back, each feed is built,
 * its media prefetched, the vibe list activity started and the feeds posted as a sticky event with
 * the tag text and paging cursor. Every response path then hides the callback's progress.
 */
package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.callback.HashTagClickedCallBack;
import com.vellanex.sobrr.base.component.db_free.DBFreeFeed;
import com.vellanex.sobrr.base.enums.SobrrErrorType;
import com.vellanex.sobrr.base.enums.VibingCardShowingType;
import com.vellanex.sobrr.base.event.VibeListEvent;
import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.network.NetworkUtil;
import com.vellanex.sobrr.base.network.SobrrResponseHandler;
import com.vellanex.sobrr.base.util.FileCacheUtil;
import com.vellanex.sobrr.base.util.SobrrActionUtil;
import com.vellanex.sobrr.base.util.SobrrErrorUtil;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.util.UrlUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickableHashTagText extends ClickableSpan {

    Context context;
    String text;
    HashTagClickedCallBack callBack;

    public ClickableHashTagText(Context context, HashTagClickedCallBack callBack, String text) {

        this.text = text;
        this.context = context;
        this.callBack = callBack;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the default link styling entirely instead of calling super.
        ds.setColor(context.getResources().getColor(R.color.theme));
        ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View view) {

        // strip the leading '#'
        final String clickedHashTag = this.text.trim().substring(1);

        if (callBack != null) {
            callBack.showLoadingProgress();
            callBack.onHashTagClicked(clickedHashTag);
        }

        NetworkUtil.getRelatedFeedWithHashTag(clickedHashTag, null, null, new SobrrResponseHandler() {
            @Override
            public void handle(int responseCode, JSONArray errors, JSONObject response) {

                try {
                    if (SobrrErrorUtil.isErrorFree(responseCode, errors, response)) {

                        JSONArray feedDictArr = response.getJSONArray(NetworkConstants.BACKEND_FEEDS);

                        // One or no feed is treated as nothing more to show. For example, a single
                        // feed gives an error banner and no navigation.
                        if (feedDictArr.length() <= 1) {
                            SobrrMessageBanner.showErrorBanner(SobrrErrorType.No_More_Vibing_With_This_Hashtag_Error);
                        } else {

                            // A missing cursor throws JSONException, which the catch below reports
                            // as an error.
                            String cursor = response.getString(NetworkConstants.BACKEND_CURSOR);
                            ArrayList<DBFreeFeed> feeds = new ArrayList<DBFreeFeed>();

                            for (int i = 0; i < feedDictArr.length(); i++) {
                                DBFreeFeed feed = new DBFreeFeed(feedDictArr.getJSONObject(i));
                                // The thumbnail is prefetched only when the feed's picture is not
                                // an S3 URL.
                                if (!UrlUtil.isS3Url(feed.getPicture())) {
                                    SobrrActionUtil.getPicassoInstance().load(feed.getThumbnail()).fetch();
                                }

                                if (FileCacheUtil.isFeedVideoNeedCache(feed)) {
                                    FileCacheUtil.fetchFeedVideo(feed);
                                }
                                feeds.add(feed);
                            }
                            // The event is posted sticky, so the activity started just before can
                            // still receive it after it subscribes.
                            SobrrActionUtil.getSobrrAppInstance().startVibeListActivity();
                            List<String> parameter = new ArrayList<String>();
                            // The full span text is sent, not the stripped tag used for the
                            // request.
                            parameter.add(ClickableHashTagText.this.text);
                            EventBus.getDefault()
                                    .postSticky(new VibeListEvent(feeds, parameter, VibingCardShowingType.HASHTAG_VIBING, cursor));
                        }
                    } else {
                        SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                    }
                } catch (JSONException e) {
                    SobrrErrorUtil.showNetworkOrBackendError(responseCode, errors, response);
                }

                // Runs after the success, error and JSONException paths alike.
                if (callBack != null) {
                    callBack.hideLoadingProgress();
                }
            }

            @Override
            public void handleNormalFailure() {
                if (callBack != null) {
                    callBack.hideLoadingProgress();
                }
            }
        });
    }
}
