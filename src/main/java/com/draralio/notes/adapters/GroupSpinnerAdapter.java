/*
 * Shows a fixed array of strings in a spinner. The closed spinner uses the platform
 * simple_spinner_item layout and the open list uses simple_spinner_dropdown_item; both set black
 * text on android.R.id.text1. A recycled convertView is filled again instead of inflating a new
 * one.
 */
package com.draralio.notes.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.draralio.notes.MyApp;

/**
 * Spinner adapter over a fixed array of texts; the position is the index into that array.
 */
public class GroupSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private final LayoutInflater lInflater;
    private final String[] items;

    public GroupSpinnerAdapter(String[] items) {
        this.items = items;
        lInflater = (LayoutInflater) MyApp.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getTextView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getTextView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View getTextView(int position, View convertView, ViewGroup parent, int layout) {
        // convertView is null only when the spinner has no view to reuse.
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(layout, parent, false);
        }
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // position must be within items, or the array access throws.
        textView.setText(items[position]);
        // Set on every bind, so the text is black whatever the theme gives.
        textView.setTextColor(Color.BLACK);
        return view;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
