/*
 * Builds the verify-before-use view from verify_before_use_layout and runs the base class's view,
 * progress-dialog and event setup on it.
 */
package com.vellanex.sobrr.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellanex.sobrr.R;
import com.vellanex.sobrr.base.fragment.VerifyBeforeUseFragment;

/**
 * 使用前验证页
 */
public class CnVerifyBeforeUseFragment extends VerifyBeforeUseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载Layout
        View rootView = inflater.inflate(R.layout.verify_before_use_layout, null);

        // 初始化view
        initContentView(rootView);
        // The view was inflated with a null parent, so layout_ attributes on its root are not
        // resolved against the container.
        initProgressDialog();
        initEvent();

        return rootView;
    }
}
