/*
 * Runs the notes screen: it shows notes in a swipeable list, opens a note on tap, opens the editor
 * for a new note, archives or deletes notes from the swipe menu, and drives the search box and the
 * filter dialog. onCreate binds the views, wires the list, scroll and search listeners, then
 * creates and registers the note and group managers and loads their data on a worker thread, with
 * extra sync steps when online. Search text, stage flags, time range and sort order are kept in
 * Filter's static state; each listener updates it and then calls SmartyNoteManager's filter(). The
 * floating button is shown and hidden by scrolling, swiping and the swipe menu, and fabHided
 * records a hide caused by swiping the last row.
 */
package com.draralio.notes;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.github.clans.fab.FloatingActionButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.draralio.api.API;
import com.draralio.api.Action;
import com.draralio.api.Const;
import com.draralio.api.Filter;
import com.draralio.api.MathUIUtil;
import com.draralio.api.ParentActivity;
import com.draralio.api.ThreadsApi;
import com.draralio.api.WebSockets;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.kotlin.OneElementKt;
import com.draralio.api.smarty.MainSmartyManager;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.notes.adapters.GroupSpinnerAdapter;
import com.draralio.notes.property.SmartyGroup;
import com.draralio.notes.property.SmartyGroupManager;
import com.draralio.notes.property.SmartyNote;
import com.draralio.notes.property.SmartyNoteManager;
import com.draralio.notes.property.SmartyProfile;

import java.util.Locale;
import java.util.TimerTask;

public class MainNoteActivity extends ParentActivity {

    @Bind(R.id.listView)
    protected SwipeMenuListView lvMain;
    @Bind(R.id.fab)
    protected FloatingActionButton fab;
    @Bind(R.id.progress_wheel)
    protected ProgressWheel progressWheel;
    @Bind(R.id.app_bar)
    protected Toolbar toolbar;
    /**
     * First visible row seen by the previous onScroll call; comparing against it gives the scroll
     * direction. It starts at 0.
     */
    private int mPreviousVisibleItem;
    @Bind(R.id.search_box)
    protected SearchBox search;

    private MenuItem menuSearch;
    private MenuItem menuFilter;

    /**
     * True only after a swipe on the last row hid the button; onMenuClose and later swipes use it
     * to decide whether to show the button again. Hiding on scroll does not set it.
     */
    boolean fabHided = false;

    public void setNewTitle(final String newTitle) {
        getSupportActionBar().setTitle(newTitle);
    }

    /**
     * Asks before deleting a note for good. The dialog is not cancelable, so only Yes or No closes
     * it, and Yes calls deleteAbsolute only if the archived view is still active at the moment it
     * is pressed.
     */
    private void deleteAlertDialog(final SmartyNote smartyNote) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.DeleteQuestion).setCancelable(false).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Filter.isArchived) {
                    SmartyNoteManager.getInstance().deleteAbsolute(smartyNote);
                }
            }
        }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sets up the note list's swipe menu: one grey 60 dp delete item per row, a click handler that
     * deletes or archives, and swipe and menu-close handlers that move the floating button. It
     * uses lvMain and fab, so it must run after the views are bound.
     */
    public void setListViewCreator() {
        //Setup swipe behavior
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#E9E9E9")));
                // set item width
                deleteItem.setWidth((int) MathUIUtil.convertDpToPixel(60));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete_black);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        this.lvMain.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int i) {
            }

            @Override
            public void onMenuClose(int i) {
                // Shows the button hidden by a last-row swipe again once the menu closes, and
                // clears the flag so a later close does not show it again.
                if (MainNoteActivity.this.fabHided) {
                    MainNoteActivity.this.fabHided = false;
                    MainNoteActivity.this.fab.show(true);
                }
            }
        });
        this.lvMain.setMenuCreator(creator);
        this.lvMain.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only item the creator adds, the delete button.
                switch (index) {
                    case 0:
                        // Brings the button back before acting if a last-row swipe had hidden it.
                        if (MainNoteActivity.this.fabHided) {
                            MainNoteActivity.this.fab.show(true);
                        }
                        // In the archived view a swipe deletes for good after confirmation;
                        // elsewhere it archives the note. The list position is used directly as
                        // the index into SmartyNoteManager.
                        if (Filter.isArchived) {
                            deleteAlertDialog(SmartyNoteManager.getInstance().get(position));
                        } else {
                            final SmartyNote smartyNote = SmartyNoteManager.getInstance().get(position);
                            // The note is marked archived and saved locally first, then the change
                            // goes to the server: sent at once when online, or queued as an action
                            // when offline.
                            smartyNote.archived(true);
                            SmartyNoteManager.getInstance().update(smartyNote);
                            if (API.isOnline()) {
                                // updateOne runs on a worker thread; on failure the toast is
                                // posted to the main looper so it is shown from the main thread.
                                ThreadsApi.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean result = OneElementKt.updateOne("notes", smartyNote.getJsonObjectWithoutProtectedFields());
                                        if (!result) {
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            // TimerTask is used only as a Runnable here; no Timer
                                            // schedules it.
                                            handler.post(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(MyApp.getContext(), SmartyLocalManager.getInstance().badConnectionStringId, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // Offline, the edit is stored as an "update" action on the "notes"
                                // collection carrying getJsonObject(), while the online path sends
                                // getJsonObjectWithoutProtectedFields().
                                Action action = new Action(smartyNote.getId(), "update", smartyNote.getJsonObject(), "notes");
                                DBActionsHelper.getInstance().insertAction(action);
                            }
                        }
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
        this.lvMain.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
                Log.i("lvMain", "onSwipeStart " + position);
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
                Log.i("lvMain", "onSwipeEnd " + position);
                // Swiping the last row hides the button: with 5 notes in the UI, position 4 hides
                // it. A swipe on any other row shows it again if a last-row swipe had hidden it.
                if (position == SmartyNoteManager.getInstance().getCountInUI() - 1) {
                    MainNoteActivity.this.fab.hide(true);
                    MainNoteActivity.this.fabHided = true;
                } else if (MainNoteActivity.this.fabHided) {
                    MainNoteActivity.this.fabHided = false;
                    MainNoteActivity.this.fab.show(true);
                }
            }
        });
    }

    /**
     * Opens the editor for a new note; currentNote is cleared first so no note selected earlier
     * stays set. Returning from the editor reaches onActivityResult, which filters again.
     */
    public void onAddButtonClick(View v) {
        SmartyNoteManager.getInstance().currentNote = null;
        Intent i = new Intent(MyApp.getContext(), RefactorNoteActivity.class);
        startActivityForResult(i, 0);
    }

    /**
     * Shows or hides the button with animation; it does not change fabHided.
     */
    public void hideFabButton(boolean hide) {
        if (hide) {
            fab.hide(true);
        } else {
            fab.show(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_test_smarty);
        // Binding must follow setContentView, because each field's view is found by id in the
        // inflated layout.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.noteAppName);

        // The button starts hidden without animation and appears 300 ms later; the
        // slide-from-bottom animations are set after that first show, so they apply to later shows
        // and hides.
        fab.hide(false);

        // new Handler() uses the looper of the calling thread, here the main thread running
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.show(true);
                fab.setShowAnimation(AnimationUtils.loadAnimation(MainNoteActivity.this, R.anim.show_from_bottom));
                fab.setHideAnimation(AnimationUtils.loadAnimation(MainNoteActivity.this, R.anim.hide_to_bottom));
            }
        }, 300);

        setListViewCreator();

        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the tapped note as currentNote before opening the preview; position
                // indexes SmartyNoteManager directly.
                SmartyNoteManager.getInstance().currentNote = SmartyNoteManager.getInstance().get(position);
                Intent i = new Intent(MyApp.getContext(), PreviewNoteActivity.class);
                startActivityForResult(i, 0);
            }
        });

        lvMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // firstVisibleItem grows when the list moves toward later rows: going from 3 to 5
                // hides the button, from 5 back to 4 shows it, and an unchanged value leaves it as
                // it is.
                if (firstVisibleItem > mPreviousVisibleItem) {
                    fab.hide(true);
                } else if (firstVisibleItem < mPreviousVisibleItem) {
                    fab.show(true);
                }
                mPreviousVisibleItem = firstVisibleItem;
            }
        });

        createSearchBox();

        // The profile is loaded before the locale check below, which reads its stored locale.
        SmartyProfile.getInstance().loadProfile();

        // An empty stored locale is left alone; a non-empty one that differs from the device
        // default, such as "en_US" stored while the device reports "de_DE", is replaced and
        // justAddToHistory is called.
        if (!SmartyProfile.getInstance().getLocale().equals("")) {
            if (!SmartyProfile.getInstance().getLocale().equals(Locale.getDefault().toString())) {
                SmartyProfile.getInstance().setLocale(Locale.getDefault().toString());
                SmartyProfile.getInstance().justAddToHistory();
            }
        }
        // The note manager comes first because SmartyGroupManager.newInstance takes
        // SmartyNoteManager.getInstance(). The "notes" and "groups" keys used to register both
        // managers and their classes are the same names passed to setCollectionNames and
        // WebSockets.getInstance.
        SmartyNoteManager.newInstance(lvMain, findViewById(R.id.emptyListViewImage));
        MainSmartyManager.addManager("notes", SmartyNoteManager.getInstance());
        MainSmartyManager.register("notes", SmartyNote.class);
        SmartyGroupManager.newInstance(SmartyNoteManager.getInstance(), this, toolbar, "notes");
        SmartyGroupManager.getInstance().connectWithDrawer();
        MainSmartyManager.addManager("groups", SmartyGroupManager.getInstance());
        MainSmartyManager.register("groups", SmartyGroup.class);
        // SmartyLocalManager also gets the string id that the swipe handler's failure toast reads
        // as badConnectionStringId.
        SmartyLocalManager.getInstance().setSmartyProfile(SmartyProfile.getInstance());
        SmartyLocalManager.getInstance().setCollectionNames("groups", "notes");
        SmartyLocalManager.getInstance().setBadConnectionStringId(R.string.internetNoConnection);

        // Callback held in Const.iFinishAll: it clears the profile data, closes the web sockets
        // and opens LoginActivity. The start is posted to the main looper, so after() can be
        // called from a worker thread.
        Const.iFinishAll = new ParentActivity.IFinishAll() {
            @Override
            public void after() {
                SmartyProfile.getInstance().clearData();
                WebSockets.close();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MyApp.getContext(), LoginActivity.class);
                        startActivity(intent);
                    }
                });
            }
        };

        // Both branches show the wheel, load notes and groups from SQLite through ThreadsApi and
        // hide the wheel from the main looper. Online, the worker first hands the profile to the
        // web socket instance for both collections and calls uploadChanges after loading.
        if (API.isOnline()) {
            progressWheel.setVisibility(View.VISIBLE);
            ThreadsApi.run(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();
                    WebSockets.getInstance("groups", "notes").setSmartyProfile(SmartyProfile.getInstance());
                    SmartyNoteManager.getInstance().loadDataFromSQLite();
                    SmartyGroupManager.getInstance().loadDataFromSQLite();
                    SmartyLocalManager.getInstance().uploadChanges();
                    // Elapsed milliseconds are turned into seconds for the log: 2350 ms prints
                    // 2.35.
                    time = (System.currentTimeMillis() - time);
                    Log.i("Init time", "for " + (time / 1000f) + "  секунд");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressWheel.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            progressWheel.setVisibility(View.VISIBLE);
            ThreadsApi.run(new Runnable() {
                @Override
                public void run() {
                    SmartyNoteManager.getInstance().loadDataFromSQLite();
                    SmartyGroupManager.getInstance().loadDataFromSQLite();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progressWheel.setVisibility(View.GONE);
                        }
                    });
                }
            });
            // Offline, start() is called from onCreate right after the load is handed to
            // ThreadsApi, without waiting for that load to finish.
            SmartyLocalManager.getInstance().start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        // Kept so the icons can change when search closes and when filters are confirmed; both are
        // null until this menu is inflated.
        menuSearch = menu.findItem(R.id.search);
        menuFilter = menu.findItem(R.id.filter);

        return true;
    }

    private class SearchTimer extends Thread {

        Todo todo;

        public SearchTimer(Todo todo) {
            this.todo = todo;
        }

        @Override
        public void run() {
            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Handler handler = new Handler(MainNoteActivity.this.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    todo.doAfterUpload();
                }
            });
        }
    }

    /**
     * Most recent search delay thread; null until the first term change.
     */
    private SearchTimer timer;

    /**
     * Work a SearchTimer runs on the main thread once its wait is over.
     */
    public interface Todo {
        void doAfterUpload();
    }

    /**
     * Ties the search box to Filter.text: opening shows the stored text, clearing empties it, each
     * term change restarts a 500 ms wait before filtering, and submitting or closing filters at
     * once.
     */
    private void createSearchBox() {
        this.search.setHint(getString(R.string.centerSidebarHintSearch));
        this.search.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
                MainNoteActivity.this.search.setSearchString(Filter.text);
            }

            @Override
            public void onSearchCleared() {
                Filter.text = "";
            }

            @Override
            public void onSearchClosed() {
                MainNoteActivity.this.closeSearch();
                SmartyNoteManager.getInstance().filter();
                // The search icon uses its "on" variant while Filter.text is not empty.
                if (!Filter.text.equals("")) {
                    MainNoteActivity.this.menuSearch.setIcon(R.drawable.ic_search_white_48dp_on);
                } else {
                    MainNoteActivity.this.menuSearch.setIcon(R.drawable.ic_search_white_48dp);
                }
            }

            @Override
            public void onSearchTermChanged(String term) {
                Filter.text = term;
                // An earlier timer that is still running is interrupted before a new one starts
                // for the latest term.
                if (timer != null && timer.isAlive()) {
                    timer.interrupt();
                }
                timer = new SearchTimer(new Todo() {
                    @Override
                    public void doAfterUpload() {
                        SmartyNoteManager.getInstance().filter();
                    }
                });
                timer.start();
            }

            @Override
            public void onSearch(String searchTerm) {
                // Submitting interrupts any pending timer and filters right away with the
                // submitted term.
                if (timer != null) {
                    timer.interrupt();
                }
                Filter.text = searchTerm;
                SmartyNoteManager.getInstance().filter();
            }

            @Override
            public void onResultClick(SearchResult result) {
            }
        });
    }

    /**
     * Builds the filter dialog from Filter's current state. Time range and sort order are written
     * to Filter as soon as they change, while the stage check boxes, the filter icon and the
     * filter() call are applied only on Ok.
     */
    private void showFilters() {
        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.custom_dialog_2, null);

        final CheckBox[] checkBoxes = new CheckBox[]{
                (CheckBox) v.findViewById(R.id.simpleCheckBox),
                (CheckBox) v.findViewById(R.id.mediumCheckBox),
                (CheckBox) v.findViewById(R.id.hardCheckBox)
        };

        final View[] imageViews = new View[]{
                v.findViewById(R.id.simpleImageView),
                v.findViewById(R.id.mediumImageView),
                v.findViewById(R.id.hardImageView)
        };

        // Indexes 0, 1 and 2 stand for the simple, medium and hard rows; colours come from the
        // profile's stage colours for "notes" and labels from the group manager.
        for (int i = 0; i < imageViews.length; ++i) {
            //noinspection ResourceType
            imageViews[i].setBackgroundColor(Color.parseColor(SmartyProfile.getInstance().getStageColor(i, "notes")));
        }

        final TextView[] textViews = new TextView[]{
                (TextView) v.findViewById(R.id.simpleTextView),
                (TextView) v.findViewById(R.id.mediumTextView),
                (TextView) v.findViewById(R.id.hardTextView)
        };

        for (int i = 0; i < textViews.length; ++i) {
            textViews[i].setText(SmartyGroupManager.getInstance().getStageText(i));
        }

        final RadioGroup group = (RadioGroup) v.findViewById(R.id.radioGroup);
        // Time index 0 checks Day, 1 checks Week, and any other value falls back to All time.
        int checkedButtonId = R.id.allTimeRadioButton;
        if (Filter.getTimeIndex() == 0) {
            checkedButtonId = R.id.dayRadioButton;
        } else if (Filter.getTimeIndex() == 1) {
            checkedButtonId = R.id.weekRadioButton;
        }
        group.check(checkedButtonId);

        // Day, Week and All time map back to time indexes 0, 1 and 2.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.dayRadioButton:
                        Filter.setTime(0);
                        break;
                    case R.id.weekRadioButton:
                        Filter.setTime(1);
                        break;
                    case R.id.allTimeRadioButton:
                        Filter.setTime(2);
                        break;
                }
            }
        });

        // Filter.stages may hold at most three entries, one per check box, or the lookup into
        // checkBoxes goes out of range.
        for (int i = 0; i < Filter.stages.length; ++i) {
            checkBoxes[i].setChecked(Filter.stages[i]);
        }

        final Spinner sortBySpinner = (Spinner) v.findViewById(R.id.sortyBySpinner);
        final String[] itemsForGroupTextView = new String[]{
                getString(R.string.sortedWindowDate),
                getString(R.string.sortedWindowUpdating),
                getString(R.string.sortByPriority)
        };
        GroupSpinnerAdapter groupAdapter = new GroupSpinnerAdapter(itemsForGroupTextView);
        sortBySpinner.setAdapter(groupAdapter);
        // Spinner positions 0 to 2 must match SORT_BY numbers: the selection is read with
        // getNumber and written back with valueOf(position).
        sortBySpinner.setSelection(Filter.sortBy.getNumber());
        sortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Filter.sortBy = Filter.SORT_BY.valueOf(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.centerSidebarSorting).setCancelable(false).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The filter counts as active if any stage is checked, the sort is not CREATED_ON,
                // or the time index is not 2 (All time). For example, no stages, CREATED_ON and
                // Week still turns the icon on.
                boolean haveFilters = false;
                for (int i = 0; i < Filter.stages.length; ++i) {
                    Filter.stages[i] = checkBoxes[i].isChecked();
                    if (Filter.stages[i]) {
                        haveFilters = true;
                    }
                }
                if (!Filter.sortBy.equals(Filter.SORT_BY.CREATED_ON)) {
                    haveFilters = true;
                } else if (Filter.getTimeIndex() != 2) {
                    haveFilters = true;
                }
                if (haveFilters) {
                    menuFilter.setIcon(R.drawable.ic_filter_on);
                } else {
                    menuFilter.setIcon(R.drawable.ic_filter);
                }
                SmartyNoteManager.getInstance().filter();
            }
        }).setNegativeButton(R.string.sortedWindowClear, null);
        builder.setView(v);
        final AlertDialog alert = builder.create();
        alert.show();
        // getButton returns the button only after show(), so the listener is attached here;
        // setting it on the button itself keeps the dialog open. Clear unchecks the stages and
        // selects All time and the first sort entry, which the radio and spinner listeners write
        // to Filter; the stage flags still need Ok.
        Button b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (CheckBox checkBox : checkBoxes) {
                    checkBox.setChecked(false);
                }
                group.check(R.id.allTimeRadioButton);
                sortBySpinner.setSelection(0);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.search:
                openSearch();
                result = true;
                break;
            case R.id.filter:
                showFilters();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    protected void closeSearch() {
        // Hides the search box with its circular animation; also called when the search listener
        // reports closing.
        this.search.hideCircularly(this);
    }

    private void openSearch() {
        this.search.revealFromMenuItem(R.id.search, this);
    }

    /**
     * Any return from the preview or the editor, whatever the request or result code, filters the
     * list again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SmartyNoteManager.getInstance().filter();
    }
}
