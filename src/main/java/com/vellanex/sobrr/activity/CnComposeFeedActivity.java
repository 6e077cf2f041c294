package com.vellanex.sobrr.activity;

import android.os.Bundle;
import android.view.View;

import com.vellanex.sobrr.base.activity.ComposeFeedActivity;

public class CnComposeFeedActivity extends ComposeFeedActivity {
    @Override
    protected void shareToSocialMedia(String imageUrl, String feedLink) {
    }


    private void hideView() {
        socialShareButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // INVISIBLE hides socialShareButton but keeps its space in the layout, unlike GONE.
        hideView();
    }


}
