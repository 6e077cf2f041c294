/*
 * Builds the closed spinner and its dropdown rows with one method, bindItem, from the same layout.
 * The two views differ only in whether the title is visible. The items list is kept by reference.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.SpinnerNavItem;
import com.vellanex.sobrr.base.util.FontUtil;

import java.util.ArrayList;

/**
 * The gender filter spinner of the action bar: the closed spinner shows only the chosen item's
 * icon, the open list shows each icon with its title.
 */
public class GenderAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<SpinnerNavItem> items;

    public GenderAdapter(Context context, ArrayList<SpinnerNavItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // false hides the title, so the closed spinner shows just the chosen item's icon.
        return bindItem(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindItem(position, convertView, parent, true);
    }

    /**
     * Inflates only when there is no view to reuse, and finds the views again on every call since
     * no holder is kept.
     */
    private View bindItem(int position, View convertView, ViewGroup parent, boolean showTitle) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gender_spinner_item, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.gender_spinner_icon);
        TextView title = (TextView) convertView.findViewById(R.id.gender_spinner_title);
        SpinnerNavItem item = items.get(position);
        // The item's icon is a drawable resource id.
        icon.setImageResource(item.getIcon());
        title.setText(item.getTitle());
        title.setTypeface(FontUtil.getRegularTypeFace());
        // Visibility is set on every call because a reused view keeps whatever it was last given.
        title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
