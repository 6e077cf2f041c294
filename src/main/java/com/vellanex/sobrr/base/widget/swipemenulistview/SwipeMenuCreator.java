/*
 * Callback that fills a SwipeMenu when a swipe menu is built.
 */
package com.vellanex.sobrr.base.widget.swipemenulistview;

public interface SwipeMenuCreator {

    public void create(SwipeMenu menu);

}
