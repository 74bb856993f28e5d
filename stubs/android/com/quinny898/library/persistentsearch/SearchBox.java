// Stand-in for the library com.quinny898.library.persistentsearch, written for this project (no registry serves it).
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A search bar: [close "←"] [search text] [clear "×"] on white, hidden (GONE) until revealed.
 * The close button only reports onSearchClosed; the listener hides the box with hideCircularly.
 * Views for tests, by tag: "search_text" (EditText), "search_close", "search_clear".
 */
public class SearchBox extends LinearLayout {

    public interface SearchListener {
        void onSearchOpened();

        void onSearchCleared();

        void onSearchClosed();

        void onSearchTermChanged(String term);

        void onSearch(String searchTerm);

        void onResultClick(SearchResult result);
    }

    private static final int TEXT_COLOR = 0xFF212121;

    private final EditText searchText;
    private SearchListener listener;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);

        TextView close = button(context, "\u2190", "search_close");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchClosed();
                }
            }
        });

        searchText = new EditText(context);
        searchText.setTag("search_text");
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setTextColor(TEXT_COLOR);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onSearchTermChanged(s.toString());
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The enter key reports both its down and up; only the down searches.
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && listener != null) {
                    listener.onSearch(v.getText().toString());
                }
                return true;
            }
        });

        TextView clear = button(context, "\u00D7", "search_clear");
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setText("");
                if (listener != null) {
                    listener.onSearchCleared();
                }
            }
        });

        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(searchText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(clear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    private static TextView button(Context context, String text, String tag) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTag(tag);
        view.setTextSize(22);
        view.setTextColor(TEXT_COLOR);
        view.setPadding(24, 8, 24, 8);
        return view;
    }

    public void setHint(String hint) {
        searchText.setHint(hint);
    }

    public void setSearchString(String text) {
        searchText.setText(text);
        searchText.setSelection(searchText.length());
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    /** Shows the box, focuses the search text and reports onSearchOpened. */
    public void revealFromMenuItem(int menuItemId, Activity activity) {
        setVisibility(VISIBLE);
        searchText.requestFocus();
        if (listener != null) {
            listener.onSearchOpened();
        }
    }

    /** Hides the box; reports nothing. */
    public void hideCircularly(Activity activity) {
        setVisibility(GONE);
    }
}
