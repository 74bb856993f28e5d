// Stand-in for the library com.baoyz.swipemenulistview, written for this project (no registry serves it).
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, in the order they are shown (index 0 at the left).
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
