/*
 * Profile tab for the China build: supplies a CnVibingCard for the profile content and
 * CnProfileSettingActivity as the settings screen.
 */
package com.vellanex.sobrr.fragment;

import com.vellanex.sobrr.activity.CnProfileSettingActivity;
import com.vellanex.sobrr.base.fragment.ProfileFragment;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.widget.CnVibingCard;

import com.vellanex.sobrr.controller.UsFeedController;

/**
 * profile 页面
 */
public class CnProfileFragment extends ProfileFragment {

    @Override
    protected VibingCard getVibingCard() {
        // Returns null while the feed controller singleton is missing or the fragment has no
        // activity, because the card is built from that activity.
        if (null == UsFeedController.getInstance() || null == getActivity()) {
            return null;
        } else {
            return new CnVibingCard(getActivity());
        }
    }

    @Override
    public Class getProfileSettingActivityClass() {
        return CnProfileSettingActivity.class;
    }
}
