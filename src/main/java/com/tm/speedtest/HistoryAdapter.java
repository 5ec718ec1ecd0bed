package com.tm.speedtest;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tm.speedtest2.model.NetworkType;
import com.tm.util.TrafficFormat;

import java.text.DateFormat;
import java.util.Date;

/**
 * Rows of the stored speed-test results: the time of the test, and its download and upload
 * speeds.
 */
final class HistoryAdapter extends ArrayAdapter<NetworkType> {

    HistoryAdapter(Context context) {
        this(context, android.R.layout.simple_list_item_2);
    }

    /**
     * Rows of the given layout, which holds text1 and text2 of android.R.id.
     */
    HistoryAdapter(Context context, int layout) {
        super(context, layout, android.R.id.text1);
    }

    /**
     * Adds the stored result of a middle-generation sample.
     */
    void add(SpeedSample sample) {
        add(sample.getResult());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        NetworkType result = getItem(position);
        Context context = getContext();
        ((TextView) row.findViewById(android.R.id.text1)).setText(
                DateFormat.getDateTimeInstance().format(new Date(result.getTimestamp())));
        ((TextView) row.findViewById(android.R.id.text2)).setText(
                "DL " + TrafficFormat.formatSpeed(context, result.getDownloadSpeed(), 1)
                        + "   UL " + TrafficFormat.formatSpeed(context, result.getUploadSpeed(), 1));
        return row;
    }
}
