// Stand-in for the library com.baoyz.swipemenulistview, written for this project (no registry serves it).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows swipe left to show a menu of items. setAdapter wraps the given adapter so
 * each row is [content | menu], the menu laid out beyond the right edge and shown by scrolling the
 * row (no animation). A horizontal drag past half the menu width opens it, a shorter one closes it.
 * Taps on the content and vertical scrolling are left to the ListView.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** @return false to close the menu, true to keep it open */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSwipeListener onSwipeListener;
    private OnMenuStateChangeListener onMenuStateChangeListener;

    private final int touchSlop;
    private float downX, downY;
    private int downScroll;
    private Row touchRow;
    private boolean swiping, scrolling;
    private Row openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.onSwipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        this.onMenuStateChangeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        } else if (action == MotionEvent.ACTION_MOVE && !swiping && !scrolling && touchRow != null) {
            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            if (dx > touchSlop && dx > dy && touchRow.menuWidth > 0) {
                swiping = true;
                // The ListView and the row's views stop tracking this gesture.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (onSwipeListener != null) {
                    onSwipeListener.onSwipeStart(touchRow.position);
                }
            } else if (dy > touchSlop) {
                scrolling = true;
            }
        }
        if (!swiping) {
            return super.dispatchTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int x = downScroll + (int) (downX - ev.getX());
            touchRow.scrollTo(Math.max(0, Math.min(touchRow.menuWidth, x)), 0);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endSwipe();
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        scrolling = false;
        View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
        touchRow = child instanceof Row ? (Row) child : null;
        // A touch anywhere but on the open row closes its menu.
        if (openRow != null && openRow != touchRow) {
            closeRow(openRow);
        }
        downScroll = touchRow != null ? touchRow.getScrollX() : 0;
    }

    private void endSwipe() {
        swiping = false;
        Row row = touchRow;
        boolean open = row.getScrollX() > row.menuWidth / 2;
        row.scrollTo(open ? row.menuWidth : 0, 0);
        if (onSwipeListener != null) {
            onSwipeListener.onSwipeEnd(row.position);
        }
        if (open) {
            openRow = row;
            if (onMenuStateChangeListener != null) {
                onMenuStateChangeListener.onMenuOpen(row.position);
            }
        } else {
            closeRow(row);
        }
    }

    private void closeRow(Row row) {
        row.scrollTo(0, 0);
        if (openRow == row) {
            openRow = null;
        }
        if (onMenuStateChangeListener != null) {
            onMenuStateChangeListener.onMenuClose(row.position);
        }
    }

    private void onMenuItemClicked(Row row, int index) {
        boolean keepOpen = onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen) {
            closeRow(row);
        }
    }

    /**
     * One list row: the adapter's view (child 0) filling the width, and the menu (child 1) laid
     * out to its right. scrollX = menuWidth shows the menu.
     */
    private class Row extends ViewGroup {

        final SwipeMenu menu = new SwipeMenu();
        final LinearLayout menuView;
        int menuWidth;
        int position = -1;

        Row(Context context, View content) {
            super(context);
            addView(content);
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            menuView = new LinearLayout(context);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                ImageView view = new ImageView(context);
                view.setBackground(item.getBackground());
                if (item.getIcon() != 0) {
                    view.setImageResource(item.getIcon());
                }
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setTag("swipe_menu_item_" + i);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClicked(Row.this, index);
                    }
                });
                menuView.addView(view, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            addView(menuView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View content = getChildAt(0);
            int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? widthMeasureSpec
                    : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            content.measure(widthSpec, getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(content.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            getChildAt(0).layout(0, 0, width, height);
            menuView.layout(width, 0, width + menuWidth, height);
        }
    }

    /**
     * Puts each view of the wrapped adapter into a Row. Observers are registered on the wrapped
     * adapter itself, so its notifyDataSetChanged refreshes the list.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row;
            if (convertView instanceof Row) {
                row = (Row) convertView;
                View old = row.getChildAt(0);
                View content = adapter.getView(position, old, parent);
                if (content != old) {
                    row.removeViewAt(0);
                    row.addView(content, 0);
                }
            } else {
                row = new Row(getContext(), adapter.getView(position, null, parent));
            }
            // A row keeps its menu open only while it shows the same position.
            if (row == openRow && row.position != position) {
                openRow = null;
            }
            if (row != openRow) {
                row.scrollTo(0, 0);
            }
            row.position = position;
            return row;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
