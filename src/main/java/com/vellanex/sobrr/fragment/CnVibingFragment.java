package com.vellanex.sobrr.fragment;

import com.vellanex.sobrr.base.fragment.VibingFragment;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.widget.CnVibingCard;

import unnamed.VibingController;
import unnamed.VibingManager;

/**
 * vibing 页面
 */
public class CnVibingFragment extends VibingFragment {

    @Override
    protected VibingController createController() {
        // Every fragment shares the one VibingManager. Each call points it at this fragment's
        // handler.
        final VibingManager vibingManager = VibingManager.getInstance();
        vibingManager.setHandler(handler);
        return vibingManager;
    }

    @Override
    protected VibingCard createVibingCard() {
        // Uses the same shared manager as the controller.
        return new CnVibingCard(getActivity(), VibingManager.getInstance());
    }

}
