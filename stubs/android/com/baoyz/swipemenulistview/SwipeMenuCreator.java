// Stand-in for the library com.baoyz.swipemenulistview, written for this project (no registry serves it).
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of one list row; SwipeMenuListView calls it once for each row view it builds.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
