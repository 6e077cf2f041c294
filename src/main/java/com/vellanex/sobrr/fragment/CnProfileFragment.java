package com.vellanex.sobrr.fragment;

import com.vellanex.sobrr.activity.CnProfileSettingActivity;
import com.vellanex.sobrr.base.fragment.ProfileFragment;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.widget.CnVibingCard;

import unnamed.VibingManager;

/**
 * profile 页面
 */
public class CnProfileFragment extends ProfileFragment {

    @Override
    protected VibingCard createVibingCard() {
        // Returns null when the manager or the host activity is missing, for example while
        // detached. Callers must handle null.
        if (null == VibingManager.getInstance() || null == getActivity()) {
            return null;
        } else {
            return new CnVibingCard(getActivity(), VibingManager.getInstance());
        }
    }

    @Override
    public Class getProfileSettingActivityClass() {
        return CnProfileSettingActivity.class;
    }
}
