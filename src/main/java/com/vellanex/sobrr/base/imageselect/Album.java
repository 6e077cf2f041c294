/*
 * Holds one media-store bucket: its id, display name, the path of the image used as its cover, and
 * an image count. Two albums are equal when their bucket ids match, and a null id equals only
 * another null id, so a list of albums can skip a bucket it already holds.
 */
package com.vellanex.sobrr.base.imageselect;

import android.provider.MediaStore;

public class Album
{
    private static final String TAG = "Album";
    private String mBucketId;
    private String mBucketName;
    /**
     * Starts at 1 because an album is built from the first image found in its bucket, and callers
     * raise it by one for each further image.
     */
    private int size = 1;
    private String coverPath;

    public Album(String mBucketId, String mBucketName, String coverPath)
    {
        this.mBucketId = mBucketId;
        this.mBucketName = mBucketName;
        this.coverPath = coverPath;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }
    
    public String getCover()
    {
        return coverPath;
    }
    
    public String getBucketName()
    {
        return mBucketName;
    }
    
    public String getBucketId()
    {
        return mBucketId;
    }



    private String sortOrder() 
    {
        String order;
        final String DESC = " DESC";
        String dateSort = "case ifnull(" + MediaStore.Images.Media.DATE_TAKEN + ",0) when 0 then " + MediaStore.Images.Media.DATE_MODIFIED + "*1000 else " + MediaStore.Images.Media.DATE_TAKEN + " end";
        order = dateSort + DESC +  ", " +MediaStore.Images.Media._ID  + DESC;
        return order;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof Album))
        {
            return false;
        }

        // Only bucket ids are compared; name, cover and size are ignored, so two albums with id
        // "42" but counts 3 and 7 are equal.
        return ((Album) o).getBucketId() != null ? ((Album) o).getBucketId().equals(
                this.getBucketId()) : this.getBucketId() == null ? true : false;
    }

}
