/*
 * Keeps named paging cursors as strings in a map held in memory and serialized with Java object
 * streams to a file in the app's files directory. The map is loaded on first access; setCursor
 * changes only memory, and saveCursorsToPlist must be called to persist changes. The keys are the
 * string constants declared here.
 */
package com.vellanex.sobrr.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class BackendCursors {
	
	public static final String Cursor_Feeds = "Cursor_Feeds";
	public static final String Cursor_Friends = "Cursor_Friends";
	public static final String Cursor_Chats = "Cursor_Chats";
	public static final String Cursor_Notifications = "Cursor_Notifications";
	public static final String Cursor_FriendRequests = "Cursor_FriendRequests";
	public static final String Cursor_Search_Members = "Cursor_Search_Members";
	

	private static final String CURSORS_NAME = "Cursors.plist";
	
	private static HashMap<String, String> mCursors;
	
	public static HashMap<String, String> getCursors(){
		if (mCursors == null) {
			// Any read or class error, for example when the file does not exist yet, falls back to
			// a new empty map kept in memory.
			File file = new File(SobrrActionUtil.getSobrrAppInstance().getFilesDir(), CURSORS_NAME);
			try {
				ObjectInputStream ois = new ObjectInputStream(
						new FileInputStream(file));
				mCursors = (HashMap<String, String>) ois.readObject();
				ois.close();
				// A file holding a serialized null also yields an empty map.
				if (mCursors == null){
					mCursors = new HashMap<String, String>();
					return mCursors;
				}else{
					return mCursors;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			mCursors = new HashMap<String, String>();
			return mCursors;
		}else{
			return mCursors;
		}	
	}
	
	public static String getCursor(String key){
		HashMap<String, String> cursors = getCursors();
		return cursors.get(key);
	}
	
	/**
	 * The value comes first and the key second, the reverse of HashMap.put.
	 */
	public static void setCursor(String value, String key){
		HashMap<String, String> cursors = getCursors();
		cursors.put(key, value);
	}
	
	public static void saveCursorsToPlist(){
		try{
			File file = new File(SobrrActionUtil.getSobrrAppInstance().getFilesDir(), CURSORS_NAME);
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(file));
			// getCursors loads the file first if nothing is in memory yet, so an untouched map is
			// written back as read.
			oos.writeObject(getCursors());
			oos.flush();
			oos.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public static void clearCursor(){
		// Only clears a map already loaded into memory; the file is changed only by a later save.
		if(mCursors != null){
			mCursors.clear();
		}
	}
	
	public static void clearCursorAndSave(){
		clearCursor();
		saveCursorsToPlist();
	}
	
}
