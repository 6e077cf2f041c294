/*
 * Vibe feed screen variant that wires in the shared UsFeedController, its own card type and a Play
 * services check. Each time the base class asks for the feed controller, this fragment's handler
 * is attached to the singleton. After an invite feed is dropped, a background thread checks Google
 * Play services and shows a banner on the UI thread if they are unavailable.
 */
package com.vellanex.sobrr.fragment;

import android.app.Activity;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.controller.FeedController;
import com.vellanex.sobrr.base.fragment.VibingFragment;
import com.vellanex.sobrr.base.util.SobrrMessageBanner;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.controller.UsFeedController;
import com.vellanex.sobrr.widget.UsVibeCard;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class UsVibeFragment extends VibingFragment {

    @Override
    protected FeedController getFeedController() {
        // The controller is a singleton, so the fragment that asks most recently has its handler
        // attached.
        UsFeedController feedController = UsFeedController.getInstance();
        feedController.setHandler(mHandler);
        return feedController;
    }

    @Override
    protected VibingCard getVibingCard() {
        return new UsVibeCard(getActivity());
    }

    @Override
    public void dropInviteFeed() {
        super.dropInviteFeed();
        // Runs after the base behaviour, so the check never delays dropping the feed.
        checkPlayServices();
    }

    private void checkPlayServices() {
        // The activity is captured once, so both threads use the same reference even if the
        // fragment detaches meanwhile.
        final Activity activity = getActivity();
        if (activity != null)

        {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Any result other than SUCCESS, such as missing or outdated services,
                    // triggers the banner.
                    final int result = GooglePlayServicesUtil
                            .isGooglePlayServicesAvailable(activity);
                    if (result != ConnectionResult.SUCCESS) {
                        // The banner touches views, so it is posted back to the UI thread.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                SobrrMessageBanner
                                        .showMessageBanner(SobrrConstants
                                                .getSobrrString(R.string.location_service_not_available));
                            }

                        });

                    }
                }

            }).start();
        }
    }
}
