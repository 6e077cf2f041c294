package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.util.FontUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the profile card's options popup, each an icon and a text; row i pairs icon i with
 * text i.
 */
public class ProfileCardPopListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Integer> iconList = new ArrayList<Integer>();
    private List<String> textList = new ArrayList<String>();

    public ProfileCardPopListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void updateData(List<Integer> iconList, List<String> textList) {
        this.iconList = iconList;
        this.textList = textList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return Math.min(iconList.size(), textList.size());
    }

    @Override
    public Object getItem(int position) {
        return textList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_pop_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.pop_list_item_icon);
            holder.text = (TextView) convertView.findViewById(R.id.pop_list_item_text);
            holder.text.setTypeface(FontUtil.getRegularTypeFace());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.icon.setImageResource(iconList.get(position));
        holder.text.setText(textList.get(position));
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView text;
    }
}
