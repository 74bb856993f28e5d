/*
 * Looks up five views in the activity's layout by resource id and assigns them to the matching
 * fields of a MainNoteActivity, then sets those fields back to null on unbind. bind uses
 * findRequiredView, so each id must be present in the source, and castView converts each found
 * view to the field's declared type; the string argument names the field for error messages.
 */
package com.draralio.notes;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.github.clans.fab.FloatingActionButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.quinny898.library.persistentsearch.SearchBox;

public class MainNoteActivity$$ViewBinder<T extends MainNoteActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fab, "field 'fab'");
    target.fab = finder.castView(view, R.id.fab, "field 'fab'");
    view = finder.findRequiredView(source, R.id.app_bar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.app_bar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.search_box, "field 'search'");
    target.search = finder.castView(view, R.id.search_box, "field 'search'");
    view = finder.findRequiredView(source, R.id.listView, "field 'lvMain'");
    target.lvMain = finder.castView(view, R.id.listView, "field 'lvMain'");
    view = finder.findRequiredView(source, R.id.progress_wheel, "field 'progressWheel'");
    target.progressWheel = finder.castView(view, R.id.progress_wheel, "field 'progressWheel'");
  }

  /**
   * Drops the view references so the target no longer holds the bound views after unbinding.
   */
  @Override public void unbind(T target) {
    target.fab = null;
    target.toolbar = null;
    target.search = null;
    target.lvMain = null;
    target.progressWheel = null;
  }
}
