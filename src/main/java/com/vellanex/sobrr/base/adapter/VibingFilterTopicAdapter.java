/*
 * Lists one of two fixed three-entry filter sets, sort (popular, local, latest) or gender (both,
 * female, male). The set is chosen once in the constructor by pointing the used* arrays at the
 * matching parallel arrays. A position indexes the same entry in the label, backend value and gold
 * and gray icon arrays. Callers map a backend filter string to a position with
 * getCurrentItemPosition, mark it with setCurrentSelectedPosition, and read the backend value back
 * with getBackendFilterName. getView draws the marked row in the theme color with its gold icon
 * and a visible check mark.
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
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.FontUtil;

public class VibingFilterTopicAdapter extends BaseAdapter {

    private int []sortNameArray = new int[] { R.string.position_popular, R.string.position_local, R.string.position_latest };
    private int []genderNameArray = new int[] { R.string.gender_both, R.string.gender_female, R.string.gender_male };

    /**
     * Set by initArray to the sort or gender labels; every used* array must keep the same index
     * order as this one.
     */
    private int []usedNameArray;

    private String []sortBackendNameArray = new String[] { "popular", "local", "latest" };
    /**
     * The empty string is the backend value for the "both" entry at index 0.
     */
    private String []genderBackendNameArray = new String[] { "", "female", "male" };
    private String []usedBackendNameArray;

    private int[] sortGoldIconArray = new int[]{ R.drawable.popular_gold, R.drawable.local_gold, R.drawable.latest_gold};
    private int[] sortGrayIconArray = new int[]{ R.drawable.filter_popular, R.drawable.filter_local, R.drawable.filter_latest};
    private int[] genderGoldIconArray = new int[]{ R.drawable.gender_both_gold, R.drawable.female_gold, R.drawable.male_gold};
    private int[] genderGrayIconArray = new int[]{ R.drawable.gender_both, R.drawable.gender_female, R.drawable.gender_male};

    private int []usedGoldIconArray;
    private int []usedGrayIconArray;

    private Context context;
    public enum FilterAdapterType { Sort, Gender };

    /**
     * Index of the highlighted row; it starts at the first entry and is not range-checked.
     */
    private int currentSelectedPosition = 0;

    private LayoutInflater inflater;

    public VibingFilterTopicAdapter(Context context, FilterAdapterType type) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        initArray(type);
    }

    @Override
    public int getCount() {
        return usedNameArray.length;
    }

    @Override
    public Object getItem(int position) {
        return SobrrConstants.getSobrrString(usedNameArray[position]);
    }

    @Override
    public long getItemId(int position) {
        // The label's string resource id doubles as the row id.
        return usedNameArray[position];
    }

    /**
     * Linear search over the backend values that falls back to 0 when nothing matches. For
     * example, "female" in gender mode returns 1. A null currentFilter never equals any entry, so
     * it also returns 0, the first row.
     */
    public int getCurrentItemPosition(String currentFilter) {
        for (int counter = 0; counter < getCount(); counter++) {
            String filter = usedBackendNameArray[counter];
            if (filter.equals(currentFilter)) {
                return counter;
            }
        }
        return 0;
    }

    public String getBackendFilterName(int position) {
        return usedBackendNameArray[position];
    }

    /**
     * Only stores the index; rows show the new selection the next time getView draws them.
     */
    public void setCurrentSelectedPosition(int position) {
        this.currentSelectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused.
        View view = inflater.inflate(R.layout.vibing_filter_topic_item_layout, parent, false);

        TextView topicText = (TextView)view.findViewById(R.id.vibing_filter_topic_name);
        ImageView icon = (ImageView)view.findViewById(R.id.vibing_filter_topic_icon);
        ImageView check = (ImageView)view.findViewById(R.id.vibing_filter_topic_check);

        topicText.setText(SobrrConstants.getSobrrString(usedNameArray[position]));
        topicText.setTypeface(FontUtil.getRegularTypeFace());

        if (position == currentSelectedPosition) {
            topicText.setTextColor(SobrrConstants.getSobrrColor(R.color.theme));
            icon.setImageResource(usedGoldIconArray[position]);
            check.setVisibility(View.VISIBLE);
        } else {
            topicText.setTextColor(SobrrConstants.getSobrrColor(R.color.light_text));
            icon.setImageResource(usedGrayIconArray[position]);
            check.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private void initArray(FilterAdapterType type) {
        // Any type other than Sort selects the gender arrays; a null type throws a
        // NullPointerException here.
        if (type.equals(FilterAdapterType.Sort)) {
            usedNameArray = sortNameArray;
            usedBackendNameArray = sortBackendNameArray;
            usedGoldIconArray = sortGoldIconArray;
            usedGrayIconArray = sortGrayIconArray;
        } else {
            usedNameArray = genderNameArray;
            usedBackendNameArray = genderBackendNameArray;
            usedGoldIconArray = genderGoldIconArray;
            usedGrayIconArray = genderGrayIconArray;
        }
    }
}
