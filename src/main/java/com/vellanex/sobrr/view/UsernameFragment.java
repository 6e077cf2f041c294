/*
 * Lets the user edit a username in one EditText, titled in the action bar with the app font. The
 * static username seeds the text once the activity is created. Each onStop posts the current text
 * through bkb.a().e and then calls ResourceUtils.a on the EditText; a home press makes the same
 * ResourceUtils call before AppState.a().d().
 */
package com.vellanex.sobrr.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.vellanex.sobrr.MainActivity;
import com.vellanex.sobrr.R;
import com.vellanex.sobrr.util.CustomTypefaceSpan;

import unnamed.FontManager;
import unnamed.AppState;
import unnamed.ResourceUtils;
import unnamed.bkb;

public class UsernameFragment extends Fragment {
    /**
     * Static, so every instance shares it; this class reads it only in onActivityCreated and never
     * writes the edited text back.
     */
    public static String username;

    @InjectView(R.id.username_edittext)
    EditText editText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so editText is already injected.
        editText.setText(username);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        String actionbarTitle = ResourceUtils
                .c(R.string.username);

        SpannableString s = new SpannableString(actionbarTitle);
        s.setSpan(new CustomTypefaceSpan("", FontManager.c()), 0,
                s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The inner catch falls back to a plain-string title on IllegalArgumentException; the
        // outer catch logs whether the activity or its action bar was the null.
        try {
            try {
                getActivity().getActionBar().setTitle(s);
            } catch (IllegalArgumentException e) {
                getActivity().getActionBar().setTitle(s.toString());
            }
        } catch (NullPointerException e) {
            if (getActivity() == null) {
                Log.e("action bar set title",
                        "username fragment getActivity() is null");
            } else {
                if (getActivity().getActionBar() == null) {
                    Log.e("action bar set title",
                            "username fragment getActionBar() is null");
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.username_fragment, null);

        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Runs before navigation, while the EditText is still on screen.
                ResourceUtils.a(editText);

                if (AppState.a() != null) {
                    AppState.a().d();
                }

                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) this.getActivity()).q();
    }

    @Override
    public void onStop() {
        // Posted on every stop, including when the screen only goes to the background, not just
        // when the user leaves it.
        bkb.a().e(editText.getText().toString());
        ResourceUtils.a(editText);
        super.onStop();
    }
}
