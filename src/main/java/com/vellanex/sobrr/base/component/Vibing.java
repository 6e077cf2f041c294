/*
 * A plain holder for a post being composed: text, file name, type (one of the image or video
 * constants), sharing flags, friends to share with, tagged member ids, an optional bitmap, a
 * failure flag and a camera value.
 */
package com.vellanex.sobrr.base.component;

import android.graphics.Bitmap;

import com.vellanex.sobrr.base.component.db_free.DBFreeMember;

import java.util.ArrayList;

public class Vibing {
	
	public final static String VibingTypeImage = "image";
	public final static String VibingTypeVideo = "video";
		
    public String feedText;
    public String fileName;
    public String type;
    /**
     * By default the post is not shared to social media and is posted as a vibe.
     */
    public boolean shareToSocialMedia = false;
    public boolean postVibe = true;
    public ArrayList<DBFreeMember> shareFriendList = new ArrayList<DBFreeMember>();
    public ArrayList<Long> taggedMembers = new ArrayList<Long>();
    public Bitmap bitmap = null;
    public boolean sendFailed = false;
    public String video_camera;
	
	public static final String VIDEOV_VIBE_USE_CAMERA_FRONT = "front";
	public static final String VIDEOV_VIBE_USE_CAMERA_BACK  = "back";    
}
