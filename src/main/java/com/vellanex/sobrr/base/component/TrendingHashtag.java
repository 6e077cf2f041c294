/*
 * One trending hashtag with its vibe count, paging cursor and feed previews, plus a helper that
 * measures how many entries have their feeds loaded.
 */
package com.vellanex.sobrr.base.component;

import java.util.ArrayList;

public class TrendingHashtag 
{
	public static final int const_hashtags_per_rsequest = 5;
	public static final int const_vibes_per_hashtag     = 6;
	
	public String hashtags;
	public int vibenums;
	public String cursor;
	public ArrayList<TrendingHashtagFeed> feed_list;

	public TrendingHashtag(){

	}
	
	/**
	 * Returns the index of the first entry whose feed_list is null, which is the length of the
	 * loaded prefix; for example, entries [loaded, loaded, null, loaded] give 2, and a fully
	 * loaded list gives its size.
	 */
	public static int getTrendingHashtagListSize(ArrayList<TrendingHashtag> TrendingHashtagList)
	{
		int i=0;
		for(i=0;i<TrendingHashtagList.size();i++)
		{
			if(TrendingHashtagList.get(i).feed_list==null)
				break;
		}
		return i;
	}
}
