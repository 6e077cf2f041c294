/*
 * Kinds of hashtag list: trending or recommended.
 */
package com.vellanex.sobrr.base.enums;

public enum HashTagType {
    Trending, Recommended
}
