/*
 * Wraps an ArrayList of TrendingHashtag entries; the constructor stores the caller's list
 * reference itself, so later changes to that list show through this field.
 */
package com.vellanex.sobrr.base.event;

import com.vellanex.sobrr.base.component.TrendingHashtag;

import java.util.ArrayList;

public class TrendingHashtagEvent {

    public ArrayList<TrendingHashtag> hashtagList;

    public TrendingHashtagEvent(ArrayList<TrendingHashtag> hashtagList) {
        this.hashtagList = hashtagList;
    }
}
