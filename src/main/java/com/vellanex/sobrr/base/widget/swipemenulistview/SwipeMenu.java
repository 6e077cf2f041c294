package com.vellanex.sobrr.base.widget.swipemenulistview;

/**
 * The menu a SwipeMenuCreator fills in for a swiped row.
 */
public class SwipeMenu {
}
