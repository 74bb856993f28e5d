/*
 * Supplies spinner rows that each show a stage name in black text beside a color swatch, drawn
 * from a caller-supplied list of StageFilter entries. getCount, getItem and getView all read the
 * list the constructor received, which is kept by reference, so changes the caller makes to it are
 * seen the next time the spinner asks for rows. Row ids are simply positions.
 */
package com.draralio.notes.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.draralio.notes.MyApp;
import com.draralio.notes.R;

import java.util.ArrayList;

public class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private final LayoutInflater lInflater;
    private final ArrayList<StageFilter> itemList;

    public MySpinnerAdapter(ArrayList<StageFilter> itemList) {
        this.itemList = itemList;
        lInflater = (LayoutInflater) MyApp.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Plain holder that getView reads field by field; color is a string for Color.parseColor, or
     * null for no swatch.
     */
    public static class StageFilter {
        private String color, name;

        public StageFilter(String name, String color) {
            this.name = name;
            this.color = color;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row passed in by the spinner is reused, and a layout is inflated only when
        // none is given.
        if (view == null) {
            view = lInflater.inflate(R.layout.stage_spinner_item, parent, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.textView9);
        textView.setText(getStageFilter(position).name);
        textView.setTextColor(Color.BLACK);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView2);
        // A null color gives a fully transparent swatch (alpha 0), so the row keeps its layout but
        // shows no color; a non-null string that Color.parseColor cannot read makes it throw
        // IllegalArgumentException.
        if (getStageFilter(position).color != null) {
            imageView.setBackgroundColor(Color.parseColor(getStageFilter(position).color));
        } else {
            imageView.setBackgroundColor(Color.argb(0, 1, 1, 1));
        }

        return view;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    private StageFilter getStageFilter(int position) {
        return ((StageFilter) getItem(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
