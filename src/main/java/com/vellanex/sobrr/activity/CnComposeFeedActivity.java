package com.vellanex.sobrr.activity;

import android.os.Bundle;
import android.view.View;

import com.vellanex.sobrr.base.activity.ComposeFeedActivity;

public class CnComposeFeedActivity extends ComposeFeedActivity {
    @Override
    protected void handleFeedSubmit(String body, String bodyAlt) {
    }


    private void hideView() {
        optionView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // INVISIBLE hides optionView but keeps its space in the layout, unlike GONE.
        hideView();
    }


}
