/*
 * Builds a feed preview from a backend JSON object: id, category, first picture, first video and a
 * thumbnail url derived from the picture. The thumbnail helper depends on the category, so it runs
 * after the category has been settled.
 */
package com.vellanex.sobrr.base.component;

import android.util.Log;

import com.vellanex.sobrr.base.network.NetworkConstants;
import com.vellanex.sobrr.base.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingHashtagFeed {
	public Long remote_id;
	public String category;
	public String picture; 
	public String thumbnail; //for quick loading and displaying
	public String video;
	
	public TrendingHashtagFeed(JSONObject json) {
		try {
			remote_id = json.getLong(NetworkConstants.BACKEND_ID);
			category = json.getString(NetworkConstants.BACKEND_FEED_CATEGORY);
			JSONArray pictures = json.getJSONArray(NetworkConstants.BACKEND_FEED_PICTURES);
			// An empty pictures array leaves picture null, and then no thumbnail is made.
			if(pictures.length()>0)
				picture = pictures.getString(0);
			
			// Reads the category a second time so that a JSON null becomes an empty string.
			if(json.isNull(NetworkConstants.BACKEND_FEED_CATEGORY))
			{
				category = "";
			}
			else
			{
				category = json.getString(NetworkConstants.BACKEND_FEED_CATEGORY); 
			}
			
			// A null videos value gives an empty string, while a present but empty array leaves
			// video null.
			if(json.isNull(NetworkConstants.BACKEND_FEED_VIDEOS))
			{
				video = "";
			}
			else
			{	
				JSONArray videos = json.getJSONArray(NetworkConstants.BACKEND_FEED_VIDEOS);
				if(videos.length()>0)
					video = videos.getString(0);
			}
			// Category "video" takes the small video-frame url; any other category takes the small
			// picture url.
			if(picture!=null)
				if(category.equals("video"))
					thumbnail = UrlUtil.transformToSmallQiniuVideoFrameUrl(picture);
				else
					thumbnail = UrlUtil.transformToSmallPicUrl(picture);
				
		} catch (JSONException e) {
			// A JSONException stops parsing at the failing key: fields set before it keep their
			// values and later ones stay null.
			Log.e("create feed", "error");
			e.printStackTrace();
		}
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	public Long getRemote_id() {
		return remote_id;
	}

	public String getPicture() {
		return picture;
	}
	
	public String getCategory() {
		return category;
	}

	public String getVideo() {
		return video;
	}

	public boolean isVideoFeed() {
		// Requires category to be set; true only for exactly "video".
		return getCategory().equals("video");
	}
	
}
