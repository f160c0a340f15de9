/*
 * Shows a list of menu labels, inflating security_view_item for a row only when the list passes no
 * recycled view, and setting that row's sevMenuTextView to the label at its position.
 */
package com.garrazo.garagemate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One security_view_item row per menu label.
 */
public class SecurityViewAdapter extends ArrayAdapter<String> {

    private Context context;

    public SecurityViewAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.security_view_item, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.security_view_item, parent, false);
        }
        TextView sevMenuTextView = (TextView) convertView.findViewById(R.id.sevMenuTextView);
        sevMenuTextView.setText(getItem(position));
        return convertView;
    }
}
