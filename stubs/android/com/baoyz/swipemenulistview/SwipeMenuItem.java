// Stand-in for the library com.baoyz.swipemenulistview, written for this project (no registry serves it).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One menu item: shown as an icon on the background, with the given width in pixels.
 */
public class SwipeMenuItem {

    private Drawable background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setIcon(int resId) {
        this.icon = resId;
    }

    public int getIcon() {
        return icon;
    }
}
