// Stand-in for the library com.quinny898.library.persistentsearch, written for this project (no registry serves it).
package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

/**
 * A search suggestion: a title and an optional icon.
 */
public class SearchResult {

    public final String title;
    public final Drawable icon;

    public SearchResult(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }
}
