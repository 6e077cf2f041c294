/*
 * Profile screen variant that supplies its own settings activity class and vibe card to the base
 * ProfileFragment.
 */
package com.vellanex.sobrr.fragment;

import com.vellanex.sobrr.activity.UsProfileSettingActivity;
import com.vellanex.sobrr.base.fragment.ProfileFragment;
import com.vellanex.sobrr.base.widget.VibingCard;
import com.vellanex.sobrr.widget.UsVibeCard;

public class UsProfileFragment extends ProfileFragment {
    @Override
    public Class getProfileSettingActivityClass() {
        return UsProfileSettingActivity.class;
    }

    @Override
    protected VibingCard getVibingCard() {
        // Returns null when the fragment is not attached, since the card needs an activity
        // context.
        return getActivity() != null ? new UsVibeCard(getActivity()) : null;
    }
}
