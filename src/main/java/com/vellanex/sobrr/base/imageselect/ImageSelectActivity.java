/*
 * Shows the device's stored images in a grid, lets the user narrow them to one media-store bucket
 * through a popup album list, and returns the path of the tapped image. A CursorLoader queries the
 * image store. onLoadFinished hands the cursor to the grid adapter and counts images per bucket to
 * fill the album list, which begins with an all-images entry. Choosing an album only records
 * selectedBucketId; the popup's dismiss listener then restarts loader 0 with that bucket when it
 * differs from the current one. Tapping a cell finishes with the path as the result, or, when
 * started with isPreview, opens a preview and finishes once that returns OK.
 */
package com.vellanex.sobrr.base.imageselect;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.vellanex.sobrr.base.R;
import com.vellanex.sobrr.base.activity.ChatPhotoPreviewActivity;
import com.vellanex.sobrr.base.activity.SobrrBasicActivity;
import com.vellanex.sobrr.base.constants.SobrrConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageSelectActivity extends SobrrBasicActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

    private static final String LOG_TAG = "ImageSelectActivity";

    private static final String SIZE_RESTRICTION_WHERE_CLAUSE = " and width>0 and height>0";
    /**
     * Both clauses keep only files larger than 10240 bytes; the bucket form binds the bucket id as
     * its one argument.
     */
    private static final String ALBUM_SELECTION_WHERE_CLAUSE = "_size>10240 and bucket_id=?";
    private static final String DEFAULT_WHERE_CLAUSE = "_size>10240";

    private ImageAdapter mImageAdapter;
    private GridView mImageGridView;
    /**
     * Cell edge in pixels, a third of the shorter screen side; the grid cells and the loader's
     * decode size both use it.
     */
    private static int IMAGE_SIZE;
    private List<Album> albumList = new ArrayList<Album>();
    
    private ProgressBar loadingProgress;
    private PopupWindow popupWindow;
    private Button albumSelector;
    /**
     * Bucket the current query filters on; null means all images.
     */
    private String currentBucketId = null;
    /**
     * Bucket picked in the popup; it becomes currentBucketId only when the popup closes.
     */
    private String selectedBucketId = null;
    private View coverLayer;
    
    private boolean isPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
        setActionBarTitle(SobrrConstants.getSobrrString(R.string.all_image));
        setActionBarIcon(R.drawable.exit_icon);  
        isPreview = getIntent().getBooleanExtra("isPreview", false);
        initComponents();
        // initComponents must run first, since onCreateLoader shows loadingProgress and
        // onLoadFinished feeds mImageAdapter.
        getLoaderManager().initLoader(0, null, this);
        IMAGE_SIZE = caculateImageSize();
        Log.d(LOG_TAG, "Image widget size:" + IMAGE_SIZE);
        
        initAlbumListView();
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {           
        String selections = DEFAULT_WHERE_CLAUSE;
        String[] selectionArgs = null;
        // A null or empty bucket id selects every image; otherwise the id is passed as a bound
        // argument rather than joined into the SQL.
        if (!TextUtils.isEmpty(currentBucketId)) 
        {
            selections = ALBUM_SELECTION_WHERE_CLAUSE;
            selectionArgs = new String[]
            {currentBucketId};
        }
        
        // On Jelly Bean and later the size test is appended to either clause, e.g. "_size>10240
        // and bucket_id=? and width>0 and height>0".
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
        {
            selections += SIZE_RESTRICTION_WHERE_CLAUSE;
        }

        CursorLoader loader = new CursorLoader(this,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selections,
                selectionArgs, "date_modified DESC");
        loadingProgress.setVisibility(View.VISIBLE);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        mImageAdapter.swapCursor(data);
        
        // The all-images entry is added only on the first load, which is always unfiltered because
        // currentBucketId starts null, so its size is the full image count; later per-album loads
        // keep it.
        if (albumList.isEmpty()) 
        {
            Album allAlbum = new Album(null, getResources().getString(
                    R.string.all_image), null);
            allAlbum.setSize(data.getCount());
            albumList.add(allAlbum);
        }
        
        Map<String, Album> albumMap = new HashMap<String, Album>();
        long time1 = System.currentTimeMillis();
        
        try 
        {
            if (data.moveToFirst()) 
            {
                // The first row of a bucket becomes its Album with size 1 and that row's path as
                // cover, and each later row adds one; three rows in one bucket give size 3. With
                // rows sorted newest first, the cover is the bucket's most recently modified
                // image.
                do 
                {
                    String bucketId = data.getString(data.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                    String bucketName = data.getString(data.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                    String path = data.getString(data.getColumnIndex(MediaStore.MediaColumns.DATA));
                    Album album = new Album(bucketId, bucketName, path);
                    if (albumMap.containsKey(bucketId)) 
                    {
                        Album getAlbum = albumMap.get(bucketId);
                        getAlbum.setSize(getAlbum.getSize()+1);
                    }
                    else
                    {
                        albumMap.put(bucketId, album);
                    }
                }while (data.moveToNext());
            }  
            
            if (!albumMap.isEmpty()) 
            {
                // On a reload, buckets already listed keep their first size and cover, because
                // contains matches by bucket id only.
                for (String key : albumMap.keySet()) 
                {
                    Album album = albumMap.get(key);
                    // A reload for a single album must not list it twice
                    if (!albumList.contains(album))
                    {
                        albumList.add(album);
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            // A failure mid-scan keeps the albums added so far; the list height and progress bar
            // are still updated below.
            Log.d(LOG_TAG, "Load album failed.", e);
        }
        
        Log.d(LOG_TAG, "Load album list time:" + (System.currentTimeMillis() - time1));
        updateAlbumListView();
        loadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        mImageAdapter.swapCursor(null);
    }

    @Override
    protected void onDestroy()
    {
        // Shuts down the shared loader and empties its cache; later use starts a fresh one.
        AsyncImageLoader.getInstance().destroy();
        super.onDestroy();
    }
    
    @Override
    public void finish()
    {
        super.finish();
        // Zero animations close the activity with no transition.
        overridePendingTransition(0, 0);
    }
    
    @Override
    public void onBackPressed()
    {
        // Back closes an open album popup first, and leaves the activity only on the next press.
        if (popupWindow!= null && popupWindow.isShowing()) 
        {
            popupWindow.dismiss();
            return;
        }
        
        super.onBackPressed();
    }

    private int caculateImageSize()
    {
        // Uses the system display metrics, so a 1080x1920 screen gives 1080 / 3 = 360 pixels per
        // cell.
        int minSize = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources
                .getSystem().getDisplayMetrics().heightPixels);
        return minSize / 3;
    }
    
    private void initComponents()
    {
        mImageGridView = (GridView) findViewById(R.id.grid_item_image_view);
        // Starts with no cursor; onLoadFinished swaps one in.
        mImageAdapter = new ImageAdapter(this, null, true);    
        mImageGridView.setAdapter(mImageAdapter);
        
        albumSelector = (Button) findViewById(R.id.album_selector);
        albumSelector.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View view)
            {
                showOrHideAlbumList(view);
            }
        });
        
        albumSelector.setText(getResources().getString(R.string.all_image));
        
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progressbar);
        
        coverLayer = findViewById(R.id.cover_layer);
    }
    
    private void showOrHideAlbumList(View view)
    {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        else
        {
            // Shown above the virtual menu height; coverLayer is hidden again by the popup's
            // dismiss listener.
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, SobrrConstants.getSobrrDimenToPixel(R.dimen.default_virtual_menu_height));
            coverLayer.setVisibility(View.VISIBLE);
        }
    }
    
    private void initAlbumListView()
    {
        View albumView = LayoutInflater.from(this).inflate(R.layout.album_list, null);
        final ListView albumListView = (ListView) albumView.findViewById(R.id.album_list);
        AlbumListAdapter albumListAdapter = new AlbumListAdapter(this, albumList);
        albumListView.setAdapter(albumListAdapter);
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only records the choice; dismissing the popup triggers any reload.
                selectedBucketId = albumList.get(position).getBucketId();
                albumSelector.setText(albumList.get(position).getBucketName());
                setActionBarTitle(albumList.get(position).getBucketName());
                popupWindow.dismiss();
            }
        });
        
        popupWindow = new PopupWindow(albumView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle (R.style.PopupWindowAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            
            @Override
            public void onDismiss()
            {
                coverLayer.setVisibility(View.GONE);
                // Reloads only when the chosen bucket differs from the current one, with two nulls
                // counted as equal: null to "42" reloads, while "42" to "42" and null to null do
                // not.
                if ((selectedBucketId == null || !selectedBucketId.equals(currentBucketId)) && 
                        (selectedBucketId!= null || currentBucketId!= null)) 
                {
                    currentBucketId = selectedBucketId;
                    // The loader is destroyed first because initLoader with an existing id would
                    // keep the old loader and its query instead of calling onCreateLoader again.
                    getLoaderManager().destroyLoader(0);
                    getLoaderManager().initLoader(0, null, ImageSelectActivity.this);
                }
            }
        });
    }
    
    public void updateAlbumListView()
    {
        albumSelector.setEnabled(true);
        if (popupWindow != null) 
        {
            // Fits the list up to 70% of the device height; for example, 5 albums at 150 px need
            // 750 px, under the 1344 px cap of a 1920 px screen, so the popup is 750 px tall.
            int listViewHeight = albumList.size() * SobrrConstants.getSobrrDimenToPixel(R.dimen.album_item_height);
            int maxHeight = (int) (SobrrConstants.getDeviceHeight() * 0.7);
            popupWindow.setHeight(maxHeight > listViewHeight?listViewHeight:maxHeight);
            popupWindow.update();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 8 is the preview opened from the grid; an OK result there also closes
            // this activity.
            case 8:
                if (resultCode == RESULT_OK) 
                {
                    finish();
                }
                break;
    
            default:
                break;
        }
    }
    
    private class ViewHolder
    {
        ImageView imageView;
        String imagePath;
        long size;
    };

    public class ImageAdapter extends CursorAdapter
    {

        private LayoutInflater mInflater;

        public ImageAdapter(Context context, Cursor c, boolean autoRequery)
        {
            super(context, c, autoRequery);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = mInflater.inflate(R.layout.image_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            ViewGroup.LayoutParams layoutParam = holder.imageView.getLayoutParams();
            // Makes every cell a square of IMAGE_SIZE so the grid rows line up.
            layoutParam.width = IMAGE_SIZE;
            layoutParam.height = IMAGE_SIZE;
            holder.imageView.setLayoutParams(layoutParam);
            view.setOnTouchListener(onTouchListener);
            view.setOnClickListener(onClickListener);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)); 
            long imageSize = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            final ViewHolder holder = (ViewHolder) view.getTag();
            if (imagePath != null) 
            {
                File imageFile = new File(imagePath);
                
                // The placeholder is set first so a recycled cell does not show its previous image
                // while the new one loads.
                holder.imageView.setImageResource(R.drawable.image_holder);
                if (imageFile.exists()) 
                {
                    // Passing the ImageView as target cancels any load still pending for this
                    // recycled cell before the new one starts.
                    AsyncImageLoader.getInstance().loadImageBitmap(imagePath, IMAGE_SIZE, IMAGE_SIZE, new AsyncImageLoader.ImageLoadCallback()
                    {
                        
                        @Override
                        public void onSuccess(Bitmap bitmap)
                        {
                            holder.imageView.setImageBitmap(bitmap);
                        }
                        
                        @Override
                        public void onFailed()
                        {
                            holder.imageView.setImageResource(R.drawable.image_holder);
                        }
                    }, 
                    holder.imageView);
                }
                
                holder.imagePath = imagePath;
                holder.size = imageSize;
            }
        }
        
        private View.OnTouchListener onTouchListener = new View.OnTouchListener()
        {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) 
            {
                ViewHolder holder = (ViewHolder) view.getTag();
                switch (event.getAction()) 
                {
                    case MotionEvent.ACTION_DOWN:
                        // Darkens the cell with -30 while pressed and restores it with 0 on
                        // release or cancel.
                        ImageUtils.changeBrightness(holder.imageView, -30);
                        break;
                    case MotionEvent.ACTION_UP:
                        ImageUtils.changeBrightness(holder.imageView, 0);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ImageUtils.changeBrightness(holder.imageView, 0);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        };
        
        private View.OnClickListener onClickListener = new View.OnClickListener()
        {
            
            @Override
            public void onClick(View view)
            {
                ViewHolder holder = (ViewHolder) view.getTag();
                Log.d(LOG_TAG, "Selected image path:" + holder.imagePath + " size:" + holder.size);
                
                if (isPreview) 
                {
                    Intent previewIntent = new Intent(ImageSelectActivity.this, ChatPhotoPreviewActivity.class);
                    previewIntent.putExtra("image_path", holder.imagePath);
                    // Uses request code 8, which onActivityResult checks to finish after an OK
                    // preview.
                    startActivityForResult(previewIntent, 8);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("image_path", holder.imagePath);
                    setResult(RESULT_OK, intent);    
                    finish();
                }
            }
        };
    }
}
