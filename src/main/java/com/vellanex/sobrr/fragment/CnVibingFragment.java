package com.vellanex.sobrr.fragment;

import com.vellanex.sobrr.base.fragment.VibingFragment;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.widget.CnVibingCard;

import com.vellanex.sobrr.base.controller.FeedController;
import com.vellanex.sobrr.controller.UsFeedController;

/**
 * vibing 页面
 */
public class CnVibingFragment extends VibingFragment {

    @Override
    protected FeedController getFeedController() {
        // Every fragment shares the one UsFeedController. Each call points it at this fragment's
        // handler.
        final UsFeedController feedController = UsFeedController.getInstance();
        feedController.setHandler(mHandler);
        return feedController;
    }

    @Override
    protected VibingCard getVibingCard() {
        return new CnVibingCard(getActivity());
    }

}
