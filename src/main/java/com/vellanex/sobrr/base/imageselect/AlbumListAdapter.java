/*
 * Turns each album of the shared list into a row, inflating a row view only when the ListView has
 * none to recycle and keeping its child views in a ViewHolder stored as the view's tag. Name and
 * image count are set straight away, while the cover is first reset to the placeholder and then
 * filled in by AsyncImageLoader through a callback bound to that row's holder.
 */
package com.vellanex.sobrr.base.imageselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.constants.SobrrConstants;
import com.vellanex.sobrr.base.util.FontUtil;

import java.util.List;

/**
 * Rows of the album popup: cover, name and image count. The list is kept by reference, so albums
 * the caller adds later show after notifyDataSetChanged or the next layout.
 */
public class AlbumListAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    private List<Album> mAlbums;
    private int mCoverSize;

    public AlbumListAdapter(Context context, List<Album> albums)
    {
        mInflater = LayoutInflater.from(context);
        mAlbums = albums;
        // Both sides of the requested cover bitmap use this one pixel size, so covers are loaded
        // square at the row height.
        mCoverSize = SobrrConstants.getSobrrDimenToPixel(R.dimen.album_item_height);
    }

    @Override
    public int getCount()
    {
        return mAlbums.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mAlbums.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it does not follow an album when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        // Lookups and typeface setup run once per inflated row; recycled rows take the same holder
        // back from the tag.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.album_list_item, parent, false);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.album_cover);
            holder.name = (TextView) convertView.findViewById(R.id.album_name);
            holder.size = (TextView) convertView.findViewById(R.id.album_size);
            holder.name.setTypeface(FontUtil.getRegularTypeFace());
            holder.size.setTypeface(FontUtil.getLightTypeFace());
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        Album album = mAlbums.get(position);
        holder.name.setText(album.getBucketName());
        // The count is shown as a bare number, e.g. "12".
        holder.size.setText(String.valueOf(album.getSize()));

        // A recycled row still shows the previous album's cover, so the placeholder goes in before
        // any new load starts.
        holder.cover.setImageResource(R.drawable.image_holder);
        // The "all images" entry has no cover path and keeps the placeholder.
        if (album.getCover() != null)
        {
            AsyncImageLoader.getInstance().loadImageBitmap(album.getCover(), mCoverSize, mCoverSize,
                    new AsyncImageLoader.ImageLoadCallback()
                    {
                        @Override
                        public void onSuccess(Bitmap bitmap)
                        {
                            // The bitmap goes into the holder captured for this binding of the
                            // row.
                            holder.cover.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onFailed()
                        {
                            // A failed load leaves the placeholder in place.
                            holder.cover.setImageResource(R.drawable.image_holder);
                        }
                    }, holder.cover);
        }
        return convertView;
    }

    private static class ViewHolder
    {
        ImageView cover;
        TextView name;
        TextView size;
    }
}
