/*
 * The constructor normalises the given tags into allTags. shownTags starts as that same list, and
 * each filter pass replaces it. checkedTags is the caller's set, held by reference and read on
 * every bind; a tag counts as checked only on an exact match, including its '#' and its case. The
 * filter always starts again from allTags.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.util.FontUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Suggested hashtags, each row marked when the tag is in the checked set. Every item starts with
 * '#' (the callers insert items into the text as they are), and empty tags are left out. The
 * filter keeps the tags that begin with the typed text, ignoring case and a leading '#'.
 */
public class HashTagListAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private List<String> allTags = new ArrayList<String>();
    private List<String> shownTags;
    private Set<String> checkedTags;
    private Filter filter;

    public HashTagListAdapter(Context context, List<String> hashTags, HashSet<String> checkedTagSet) {
        this.inflater = LayoutInflater.from(context);
        // Each tag is trimmed, loses one leading '#', is skipped if empty, and gets one '#' added.
        // " #cat " gives "#cat" and "#" is dropped. Duplicates are not merged, so "cat" and "#cat"
        // give two "#cat" rows.
        for (String tag : hashTags) {
            String text = stripSharp(tag.trim());
            if (!TextUtils.isEmpty(text)) {
                allTags.add("#" + text);
            }
        }
        // The same list object until the first filter result replaces it.
        this.shownTags = allTags;
        this.checkedTags = checkedTagSet;
    }

    /**
     * Only the marks change; the shown tags stay as they are.
     */
    public void setCheckedTagSet(HashSet<String> checkedTagSet) {
        this.checkedTags = checkedTagSet;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownTags.size();
    }

    @Override
    public Object getItem(int position) {
        return shownTags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.hash_tag_list_item, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.hash_tag_item_text);
            holder.check = (ImageView) convertView.findViewById(R.id.hash_tag_item_check);
            holder.text.setTypeface(FontUtil.getRegularTypeFace());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String tag = shownTags.get(position);
        holder.text.setText(tag);
        // INVISIBLE rather than GONE keeps the mark's space, so the text does not shift when a tag
        // is checked.
        holder.check.setVisibility(checkedTags.contains(tag) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and then reused.
        if (filter == null) {
            filter = new Filter() {
                // Filter runs this step on a worker thread and passes the result to publishResults
                // on the UI thread.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A null constraint gives "", which matches every tag. Typing "#Ca" gives
                    // "CA", which matches "#cat" because "CAT" starts with "CA".
                    String prefix = constraint == null ? "" : stripSharp(constraint.toString().trim()).toUpperCase();
                    List<String> filtered = new ArrayList<String>();
                    // Filtering starts from allTags each time, so deleting typed text widens the
                    // list again.
                    for (String tag : allTags) {
                        if (stripSharp(tag).toUpperCase().startsWith(prefix)) {
                            filtered.add(tag);
                        }
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swaps in the filtered list, which becomes what getCount, getItem and getView
                    // read.
                    shownTags = (List<String>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    private static String stripSharp(String text) {
        // Removes at most one leading '#'.
        return text.startsWith("#") ? text.substring(1) : text;
    }

    private static class ViewHolder {
        TextView text;
        ImageView check;
    }
}
