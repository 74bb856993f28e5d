/*
 * Keeps notes in two lists: objects, the ones passing the current global Filter settings, which is
 * all the list view sees, and removed, the ones that do not. The constructor and add place each
 * note by calling suitFor with Filter's text, time, group id, stages and archived flag. filter and
 * filter_last move notes between the lists when those settings change and then sort the visible
 * list. remove and update search by id in objects first, then in removed, so callers need not know
 * which list holds a note.
 */
package com.draralio.notes.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draralio.api.Filter;
import com.draralio.notes.MyApp;
import com.draralio.notes.R;
import com.draralio.notes.property.SmartyNote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class SmartyNoteAdapter extends BaseAdapter {

    /**
     * objects backs getCount, getItem and getView; removed keeps filtered-out notes so they can
     * return without reloading, and the two together are what getCountAll counts.
     */
    private final LinkedList<SmartyNote> objects, removed;
    private final LayoutInflater lInflater;

    public SmartyNoteAdapter(ArrayList<SmartyNote> notes) {
        objects = new LinkedList<>();
        removed = new LinkedList<>();

        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).suitFor(Filter.text, Filter.getTime(), Filter.groupId, Filter.stages, Filter.isArchived)) {
                objects.add(notes.get(i));
            } else {
                removed.add(notes.get(i));
            }
        }

        lInflater = (LayoutInflater) MyApp.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * hide and recover move one note between the lists; LinkedList.remove(Object) drops the first
     * element equal to it.
     */
    private void hide(SmartyNote smartyNote) {
        removed.add(smartyNote);
        objects.remove(smartyNote);
    }

    private void recover(SmartyNote smartyNote) {
        removed.remove(smartyNote);
        objects.add(smartyNote);
    }

    public void sortObjects() {
        Collections.sort(objects);
    }

    private void recoverFilters() {
        for (int i = 0; i < removed.size(); i++) {
            objects.add(removed.get(i));
        }

        removed.clear();
    }

    /**
     * Full reset: every hidden note is poured back into objects, then every note is tested again.
     * After a hide, i-- keeps the index on the element that slid into the freed slot; e.g. with
     * [a,b,c] and b failing, i goes 1→0→1 and now points at c.
     */
    public void filter_last() {
        recoverFilters();

        for (int i = 0; i < objects.size(); i++) {
            if (!objects.get(i).suitFor(Filter.text, Filter.getTime(), Filter.groupId, Filter.stages, Filter.isArchived)) {
                hide(objects.get(i));
                i--;
            }
        }

        sortObjects();
    }

    /**
     * Incremental pass: hidden notes that now pass are appended first, then only the first size
     * notes, counted before those appends, are tested, since the appended ones just passed.
     */
    public void filter() {
        int size = objects.size();
        for (int i = 0; i < removed.size(); i++) {
            if (removed.get(i).suitFor(Filter.text, Filter.getTime(), Filter.groupId, Filter.stages, Filter.isArchived)) {
                recover(removed.get(i));
                // recover shrinks removed, so i-- makes the next step read the element that moved
                // into index i.
                i--;
            }
        }

        for (int i = 0; i < size; i++) {
            if (!objects.get(i).suitFor(Filter.text, Filter.getTime(), Filter.groupId, Filter.stages, Filter.isArchived)) {
                hide(objects.get(i));
                i--;
                // Each hide takes one note out of the original section, so the bound shrinks with
                // it and the loop never reaches the appended notes.
                size--;
            }
        }

        sortObjects();
    }

    /**
     * Deletes the first note with this id, visible or hidden; an unknown id changes nothing.
     */
    public void remove(String id) {
        boolean find = false;
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).getId().equals(id)) {
                objects.remove(i);
                find = true;
                break;
            }
        }

        if (!find) {
            for (int i = 0; i < removed.size(); i++) {
                if (removed.get(i).getId().equals(id)) {
                    removed.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Replaces the note in whichever list holds its id without running the filter or sorting, so
     * an edited note stays where it is until filter or filter_last runs; an unknown id is not
     * added.
     */
    public void update(SmartyNote element) {
        boolean find = false;
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).getId().equals(element.getId())) {
                objects.set(i, element);
                find = true;
                break;
            }
        }

        if (!find) {
            for (int i = 0; i < removed.size(); i++) {
                if (removed.get(i).getId().equals(element.getId())) {
                    removed.set(i, element);
                    return;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    public int getCountAll() {
        return objects.size() + removed.size();
    }

    public void add(SmartyNote note) {
        if (note.suitFor(Filter.text, Filter.getTime(), Filter.groupId, Filter.stages, Filter.isArchived)) {
            // A passing note goes to the front of the visible list rather than to its sorted
            // place; nothing is sorted here.
            objects.add(0, note);
        } else {
            removed.add(note);
        }
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.note_fragment_layout, parent, false);
        }

        // For a position past the end of objects, the view is returned as inflated or recycled,
        // with nothing filled in.
        if (position < objects.size()) {
            SmartyNote note = getNote(position);

            TextView textView = (TextView) view.findViewById(R.id.titleTextView);
            // getTitle yields "" when the title is missing, so missing and empty titles both show
            // the placeholder string, and the same holds for the description below.
            if (note.getTitle().equals("")) {
                textView.setText(R.string.manager_no_name);
            } else {
                textView.setText(note.getTitle());
            }
            textView.setTextColor(Color.BLACK);

            textView = (TextView) view.findViewById(R.id.noteTextView);
            if (note.getDescription().equals("")) {
                textView.setText(R.string.noDescription);
            } else {
                textView.setText(note.getDescription());
            }
            textView.setTextColor(Color.GRAY);

            View imageView = view.findViewById(R.id.imageView);
            // The stage color string comes from SmartyProfile and must be readable by
            // Color.parseColor.
            imageView.setBackgroundColor(Color.parseColor(note.getStageColor()));
        }
        return view;
    }

    private SmartyNote getNote(int position) {
        return ((SmartyNote) getItem(position));
    }

    /**
     * Empties both lists, so getCount and getCountAll both become 0.
     */
    public void clear() {
        removed.clear();
        objects.clear();
    }
}
