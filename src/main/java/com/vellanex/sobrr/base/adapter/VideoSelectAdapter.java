/*
 * Backs a video grid with square cells, each showing a video's frame bitmap and formatted
 * duration. It keeps the caller's list by reference and shows a separate copy; every getter reads
 * only the copy. notifyDataSetChanged rebuilds that copy from the caller's list before notifying,
 * so the grid sees changes to the source only after that call.
 */
package com.vellanex.sobrr.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.component.VideoBean;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.FontUtil;
import com.vellanex.sobrr.base.util.VideoHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Square grid cells of the scanned videos: a frame of each and its duration. The source list may
 * be refilled on another thread, so the grid shows a copy taken at each notifyDataSetChanged.
 */
public class VideoSelectAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list, read only when the copy is built, in the constructor and in
     * notifyDataSetChanged.
     */
    private List<VideoBean> source;
    private List<VideoBean> videos = new ArrayList<VideoBean>();

    public VideoSelectAdapter(Context context, List<VideoBean> videoList) {
        this.inflater = LayoutInflater.from(context);
        this.source = videoList;
        videos.addAll(videoList);
    }

    @Override
    public void notifyDataSetChanged() {
        // The copy is rebuilt before super is called, so the rebinding pass that follows already
        // reads the new contents.
        videos = new ArrayList<VideoBean>(source);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the video's own id, not its position.
        return videos.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.video_select_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.video_select_item_image);
            holder.duration = (TextView) convertView.findViewById(R.id.video_select_item_duration);
            holder.duration.setTypeface(FontUtil.getRegularTypeFace());
            // Square cells: the device width shared by the grid's columns.
            int columns = parent instanceof GridView && ((GridView) parent).getNumColumns() > 0
                    ? ((GridView) parent).getNumColumns() : 4;
            // The side is set only when a cell is created; recycled cells keep it. For example, a
            // 1080-pixel-wide device with 4 columns gives 1080 / 4 = 270-pixel squares, and
            // integer division drops any remainder.
            int side = SobrrConstants.getDeviceWidth() / columns;
            convertView.setLayoutParams(new AbsListView.LayoutParams(side, side));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VideoBean video = videos.get(position);
        holder.thumbnail.setImageBitmap(video.getBitmap());
        // The long length is cut to int before VideoHelper formats it.
        holder.duration.setText(VideoHelper.convertTime((int) video.getLength()));
        return convertView;
    }

    private static class ViewHolder {
        ImageView thumbnail;
        TextView duration;
    }
}
