/*
 * Builds and drives the app's navigation drawer for notes: an account header showing the profile,
 * a fixed "add group" item at position 1, an "all notes" item at position 2, one item per note
 * group, an archive item after the groups, and a sticky item at the bottom. Clicks go through
 * chooseGroup, which sets the shared static Filter fields, asks SmartyNoteManager to refilter, and
 * updates the main activity's title and FAB. Group items are addressed by drawer position, with
 * group index = position - 3, and lastGroup marks where the archive sits. The add, update and
 * delete methods keep that layout and lastGroup in step as groups change. newInstance must run
 * before getInstance returns anything but null.
 */
package com.draralio.notes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.draralio.api.API;
import com.draralio.api.Action;
import com.draralio.api.Const;
import com.draralio.api.Filter;
import com.draralio.api.ThreadsApi;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.notes.property.SmartyGroup;
import com.draralio.notes.property.SmartyGroupManager;
import com.draralio.notes.property.SmartyNoteManager;
import com.draralio.notes.property.SmartyProfile;

import java.util.ArrayList;

public class SmartyDrawer {
    private final Activity activity;
    private final Drawer drawer;
    private final AccountHeader headerResult;
    /**
     * Last position handled as a group or all-notes or archive choice; clicks on that same
     * position are ignored, and it is not set for the add item, so repeated add clicks still open
     * the dialog.
     */
    private int currentSelectedPosition;

    /**
     * Single shared drawer, replaced on each newInstance call.
     */
    static private SmartyDrawer instance;

    public static SmartyDrawer getInstance() {
        return instance;
    }

    public Drawer getDrawer() { return this.drawer; }


    /**
     * Drawer position of the archive item; groups fill positions 3 to lastGroup - 1, so the
     * starting value 3 means no groups are shown.
     */
    private int lastGroup = 3;

    private SmartyDrawer(final Activity activity, Toolbar toolbar) {
        this.activity = activity;

        lastGroup = 3;


        // Tints the add icon with the primary color using SRC_ATOP, so only the icon's opaque
        // pixels take the color.
        Drawable plus_with_circle = ContextCompat.getDrawable(MyApp.getContext(), R.drawable.ic_add_circle_black_24dp);
        plus_with_circle.setColorFilter(ContextCompat.getColor(MyApp.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        PrimaryDrawerItem add_group = new PrimaryDrawerItem().withName(R.string.centerSidebarNotesAddGroup)
                .withTextColorRes(R.color.colorPrimary)
                .withIcon(plus_with_circle).withSelectable(false);

        PrimaryDrawerItem all_notes = new PrimaryDrawerItem().withName(R.string.this_all)
                .withIcon(R.drawable.ic_insert_drive_file_black_24dp);
        PrimaryDrawerItem archive = new PrimaryDrawerItem().withName(R.string.archive)
                .withIcon(R.drawable.ic_archive_black_24dp);


        LayoutInflater li = this.activity.getLayoutInflater();
        // Custom header view handed to the account header; later lookups by id, here and in
        // updateHeader, depend on this layout's views.
        final View v = li.inflate(R.layout.custom_header_layout, null);
        final TextView jobTextView = (TextView) v.findViewById(R.id.jobTextView);
        final TextView nameTextView = (TextView) v.findViewById(R.id.material_drawer_account_header_name);

        // Tapping the name opens the user screen.
        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApp.getContext(), UserActivity.class);
                activity.startActivity(intent);
            }
        });

        // An empty position falls back to a default label; updateHeader applies the same rule.
        if (SmartyProfile.getInstance().getPosition().equals("")) jobTextView.setText(R.string.clientPost);
        else jobTextView.setText( SmartyProfile.getInstance().getPosition() );

        // Stays null if the raw SVG fails to parse; the PictureDrawable below renders from it.
        SVG svg = null;
        try {
            svg = SVG.getFromResource(MyApp.getContext(), R.raw.bg_smarty_notes);
        } catch (SVGParseException e) {
            e.printStackTrace();
        }

        String name;
        // An empty full name falls back to a placeholder string, matching updateHeader.
        if (SmartyProfile.getInstance().getFullName().equals("")) name = MyApp.getContext().getString(R.string.clientCardPersonalDataFIO);
        else name = SmartyProfile.getInstance().getFullName();

        Drawable bg = new PictureDrawable(svg.renderToPicture());

        //сетаем header
        headerResult = new AccountHeaderBuilder()
                .withActivity(activity)
                .withHeaderBackground(bg)
                .withAccountHeader(v)
                .addProfiles(
                        new ProfileDrawerItem().withEmail(Const.myUsername).withName(name)
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        Intent intent = new Intent(MyApp.getContext(), UserActivity.class);
                        activity.startActivity(intent);
                        return false;
                    }
                })
                .withSelectionListEnabledForSingleProfile(false)
                .build();

        // Set after building the header so the profile bitmap replaces whatever image the builder
        // put in this view.
        ImageView imageView = (ImageView) v.findViewById(R.id.material_drawer_account_header_current);
        imageView.setImageBitmap( SmartyProfile.getInstance().profileBitmap );


        Drawable logo_menu = ContextCompat.getDrawable(MyApp.getContext(), R.drawable.logo_menu2);
        logo_menu.setColorFilter(ContextCompat.getColor(MyApp.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // Items are added in the order add group, all notes, archive, which yields positions 1, 2
        // and 3, the layout the position arithmetic elsewhere relies on.
        drawer = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        add_group,
                        all_notes,
                        archive
                )
                .addStickyDrawerItems(
                        new PrimaryDrawerItem().withTextColorRes(R.color.colorPrimary).withName(R.string.tryDraraLio).withIcon(logo_menu).withSelectable(false)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Only a changed position reaches chooseGroup, so reselecting the current
                        // group does not refilter notes.
                        if (currentSelectedPosition != position) {
                            chooseGroup(position);
                        }

                        // Returning false lets the drawer carry on with its own click handling.
                        return false;
                    }

                })
                .withOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(View view, int position, IDrawerItem drawerItem) {
                        // Only group items (3 up to lastGroup - 1) open the edit dialog; with
                        // lastGroup 3 no position qualifies.
                        if (position > 2 && position < lastGroup) {
                            actionWithGroupAlertDialog(position);
                        }


                        // Returning true consumes every long click, including ones on non-group
                        // items.
                        return true;
                    }
                })
                .withSelectedItem(-1)
                .build();

        // Selects all notes at startup.
        drawer.setSelectionAtPosition(2);
    }

    /**
     * Must be called before getInstance is used; each call builds a new drawer for the given
     * activity and toolbar.
     */
    public static void newInstance(Activity activity, Toolbar toolbar) {
        instance = new SmartyDrawer(activity, toolbar);
    }

    /**
     * Opens the user screen, animating the given view as a shared element when the platform
     * supports it.
     */
    private void photoPreviewAnimateIntent(View v) {

        Intent intent = new Intent(activity, UserActivity.class);

        // Scene transitions need Lollipop or later; older versions get a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String transitionName = v.getTransitionName();
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, transitionName);
            ActivityCompat.startActivity(activity, intent, options.toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Refreshes the header from the current SmartyProfile: name, position, email and photo, using
     * the same empty-string fallbacks as the constructor for name and position.
     */
    public void updateHeader() {
        View v = drawer.getHeader();

        TextView nameTextView =         ((TextView) v.findViewById(R.id.material_drawer_account_header_name));

        if (!SmartyProfile.getInstance().getFullName().equals("")) nameTextView.setText( SmartyProfile.getInstance().getFullName() );
        else nameTextView.setText(R.string.clientCardPersonalDataFIO);

        TextView positionTextView = (TextView) v.findViewById(R.id.jobTextView);

        if (!SmartyProfile.getInstance().getPosition().equals("")) positionTextView.setText( SmartyProfile.getInstance().getPosition() );
        else positionTextView.setText(R.string.clientPost);

        // Email is shown as returned, with no fallback.
        TextView emailTextView = (TextView) v.findViewById(R.id.material_drawer_account_header_email);
        emailTextView.setText(SmartyProfile.getInstance().getEmail());

        ImageView imageView = (ImageView) v.findViewById(R.id.material_drawer_account_header_current);
        imageView.setImageBitmap( SmartyProfile.getInstance().profileBitmap );
    }

    /**
     * Replaces the header photo with the image at the given URI, without touching SmartyProfile.
     */
    public void updateImage(Uri uri) {
        ImageView imageView = (ImageView) drawer.getHeader().findViewById(R.id.material_drawer_account_header_current);
        imageView.setImageURI(uri);
    }

    /**
     * Sets the main activity title to the name of the drawer item at the given position; this
     * casts the activity, so the drawer must be hosted by MainNoteActivity.
     */
    private void changeMainNoteActivityTitle(int position) {
        MainNoteActivity mainNoteActivity = (MainNoteActivity) activity;
        String newTitle;

        ArrayList<IDrawerItem> drawerItems = drawer.getDrawerItems();

        // Drawer items are held in a list indexed from 0 while positions start at 1 after the
        // header, hence position - 1; for the archive at 3, index 2 is read.
        newTitle = ((PrimaryDrawerItem) drawerItems.get(position-1)).getName().toString();

        // All notes always gets its title from the string resource.
        if (position == 2) {
            newTitle = MyApp.getContext().getString(R.string.this_all);
        } else if (newTitle == null) {
            newTitle = MyApp.getContext().getString(R.string.archive);
        }
        mainNoteActivity.setNewTitle(newTitle);
    }


    /**
     * Dispatches a drawer click: 1 opens the new-group dialog, 2 and above filter notes, anything
     * lower opens the app's store page.
     */
    private void chooseGroup(final int position) {
        Log.i("SmartyDrawer", String.valueOf(position));
        if (position == 1) {
            Log.i("Group", "add");
            newGroupAlertDialog();
        }
        else if (position >= 2) {
            currentSelectedPosition = position;

            // The archive shows archived notes across all groups, so the group filter is cleared
            // and the FAB hidden.
            if (position == lastGroup) {
                Filter.isArchived = true;
                Filter.groupId = "";
                SmartyNoteManager.getInstance().filter();

                ((MainNoteActivity) activity).hideFabButton(true);
            } else {
                Filter.isArchived = false;
                if (SmartyGroupManager.getInstance() != null) {
                    // Group index is position - 3; for all notes (position 2) the index passed is
                    // -1, and whatever id that returns becomes the group filter.
                    String groupId = SmartyGroupManager.getInstance().getIdByIndex(position - 3);
                    Filter.groupId = groupId;
                    SmartyGroupManager.getInstance().currentGroup = groupId;
                    Log.i("Current group", Filter.groupId);
                    SmartyNoteManager.getInstance().filter();
                }

                ((MainNoteActivity) activity).hideFabButton(false);

            }

            // Runs for groups, all notes and the archive alike, after the filter is applied.
            changeMainNoteActivityTitle(position);
            drawer.closeDrawer();
        } else {
            // Tries the store app first and falls back to the web page when no activity handles
            // the store link.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=crm.system")));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=crm.system")));
            }
        }
    }

    /**
     * Inserts the new group just above the archive and then advances lastGroup. Selection moves to
     * all notes during the insert and is then restored, following the archive when it was selected.
     */
    public void addGroup(final String title) {
        // The archive moves down one position when a group is inserted above it; e.g. with
        // lastGroup 3 and the archive selected, cur becomes 4, the group goes in at 3, lastGroup
        // becomes 4, and 4 is reselected.
        int cur = currentSelectedPosition;
        if (cur == lastGroup) cur++;
        drawer.setSelectionAtPosition(2);

        PrimaryDrawerItem group = new PrimaryDrawerItem().withName(title).withIcon(R.drawable.empty);

        // Post-increment inserts at the old archive position, then moves lastGroup onto the
        // shifted archive.
        drawer.addItemAtPosition(group, lastGroup++);
        drawer.setSelectionAtPosition(cur);
    }

    /**
     * Rewrites a group's drawer item with its current title, keeping the selection and refreshing
     * the title bar if that group is the one shown.
     */
    public void updateGroup(SmartyGroup smartyGroup) {
        int currentSmartyDrawerPosition = drawer.getCurrentSelectedPosition();

        // The manager's index plus 3 gives the drawer position, e.g. index 0 maps to position 3.
        int position = SmartyGroupManager.getInstance().getIndexByGroupId(smartyGroup.getId());
        PrimaryDrawerItem group = new PrimaryDrawerItem().withName(smartyGroup.getTitle()).withIcon(R.drawable.empty);

        drawer.updateItemAtPosition(group, position+3);
        // Reselects the item that was selected before the replacement.
        drawer.setSelectionAtPosition(currentSmartyDrawerPosition);
        if (position+3 == currentSmartyDrawerPosition) {
            changeMainNoteActivityTitle(currentSmartyDrawerPosition);
        }
    }

    /**
     * Takes a group index, not a drawer position; the item at index + 3 is removed and all notes
     * selected.
     */
    public void deleteGroup(int position) {
        drawer.removeItemByPosition(position + 3);
        drawer.setSelectionAtPosition(2);
        // Keeps lastGroup on the archive, which has moved up one position.
        --lastGroup;
    }

    /**
     * Asks for a group name; a non-empty name creates a group with a fresh id, records a "create"
     * action and uploads pending changes in the background when online.
     */
    private void newGroupAlertDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View v = inflater.inflate(R.layout.new_group_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.centerSidebarNotesAddGroup)
                .setCancelable(false)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String text = String.valueOf(((EditText) v.findViewById(R.id.newGroupNameTextView)).getText());

                        // Empty input only shows a toast; the dialog still closes and nothing is
                        // created.
                        if (text.equals("")) {
                            Toast.makeText(MyApp.getContext(), R.string.leftBarEmptyOnlyEditText, Toast.LENGTH_SHORT).show();
                        } else {
                            SmartyGroup group = SmartyGroupManager.getInstance().generateGroup(API.generateId(), text);
                            SmartyGroupManager.getInstance().add(group);
                            // The queued action carries the group's JSON so it can be sent to the
                            // server later.
                            Action action = new  Action(group.getId(), "create", group.getJsonObject(), "groups");
                            DBActionsHelper.getInstance().insertAction(action);
                            // Offline, the action just stays in the local action store.
                            if (API.isOnline()) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        SmartyLocalManager.getInstance().uploadChanges();
                                    }
                                };

                                ThreadsApi.run(runnable);
                            }
                        }
                    }

                })
                .setNegativeButton(R.string.clientRecoveryBtnCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );


        alertDialogBuilder.setView(v);

        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }



    /**
     * Confirms deletion of the group at a drawer position, telling the user its title and how many
     * notes it holds.
     */
    private void deleteGroupAlertDialog(int position) {

        final SmartyGroup group = SmartyGroupManager.getInstance().get(position - 3);

        String group_title = group.getTitle();

        int countOfNotes = SmartyNoteManager.getInstance().countOfObjectsInGroup(group.getId());

        String message = MyApp.getContext().getString(R.string.leftBarRemoveGroup);
        // The resource text is expected to contain "%s", which is replaced by the quoted title;
        // e.g. title Work gives "Work" in quotes.
        message = message.replace("%s", "\"" + group_title + "\"");
        // Appends a second line with the note count from SmartyNoteManager.
        message += "\n" + MyApp.getContext().getString(R.string.leftBarDeleteGroupCountObjects) + ": " + countOfNotes;


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.DeletingAGroup)
                .setCancelable(false) // указываем, что нельзя закрыть диалог кнопкой "Назад"
                .setMessage(message)

                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The manager performs the delete; the drawer then returns to all notes.
                        SmartyGroupManager.getInstance().deleteAbsolute(group);
                        drawer.setSelectionAtPosition(2);

                    }

                })
                .setNegativeButton(R.string.clientRecoveryBtnCancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );



        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Edit dialog for the group at a drawer position, prefilled with its title and offering
     * rename, cancel and delete.
     */
    private void actionWithGroupAlertDialog(final int position) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View v = inflater.inflate(R.layout.new_group_dialog, null);

        ((EditText) v.findViewById(R.id.newGroupNameTextView)).setText(SmartyGroupManager.getInstance().get(position - 3).getTitle());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // The positive slot holds Cancel and the negative slot holds OK, so the button order
        // differs from newGroupAlertDialog.
        alertDialogBuilder.setTitle(R.string.notesBtnEdit)
                .setCancelable(false)
                .setPositiveButton(R.string.clientRecoveryBtnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Reads the edited name from the same layout the new-group dialog uses.
                        String text = String.valueOf( ((EditText) v.findViewById(R.id.newGroupNameTextView)).getText() );

                        if (text.equals("")) {
                            Toast.makeText(MyApp.getContext(), R.string.leftBarEmptyOnlyEditText, Toast.LENGTH_SHORT).show();
                        } else {


                            SmartyGroup group = SmartyGroupManager.getInstance().get(position - 3);
                            // Renames only when the text changed, so an unchanged name makes no
                            // manager update.
                            if (!group.getTitle().equals(text)) {
                                group.setTitle(text);
                                SmartyGroupManager.getInstance().updateAbsolute(group);
                            }
                        }
                    }
                })
                .setNeutralButton(R.string.butTaskDelete,
                        new DialogInterface.OnClickListener() {
                            // Delete opens a second confirmation dialog instead of deleting right
                            // away.
                            public void onClick(DialogInterface dialog, int id) {
                                deleteGroupAlertDialog(position);
                            }
                        }
                )
        ;
        alertDialogBuilder.setView(v);

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

}
