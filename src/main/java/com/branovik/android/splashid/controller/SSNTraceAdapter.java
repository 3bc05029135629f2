/*
 * Shows a list of trace results in which some positions act as header rows and the others as data
 * rows. Positions 0, 1 and the last position are headers. Their first-name value is rendered as
 * HTML in a header view, and the whole row is hidden when that value is empty. Every other
 * position shows up to ten fields, each cleared first and then filled only from non-empty values.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovik.android.splashid.shield.entities.SSNTraceData;
import com.splashidandroid.R;

import java.util.ArrayList;

public class SSNTraceAdapter extends BaseAdapter {

    Context context;
    /**
     * Holds SSNTraceData entries. The constructor replaces this initial list with the one passed
     * in.
     */
    ArrayList traces = new ArrayList();
    LayoutInflater inflater = null;

    public SSNTraceAdapter(ArrayList<SSNTraceData> mtraces, Context ncontext) {
        traces = mtraces;
        context = ncontext;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return traces.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself, not the trace object.
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ssn_list_item, null);
        }

        // A recycled row may have been hidden by an empty header row earlier, so visibility is
        // reset here.
        convertView.setVisibility(View.VISIBLE);

        TextView tv_first_name = (TextView) convertView.findViewById(R.id.tv_first_name);
        TextView tv_last_name = (TextView) convertView.findViewById(R.id.tv_last_name);
        TextView tv_dob = (TextView) convertView.findViewById(R.id.tv_dob);
        TextView tv_address = (TextView) convertView.findViewById(R.id.tv_address);
        TextView tv_city = (TextView) convertView.findViewById(R.id.tv_city);
        TextView tv_state = (TextView) convertView.findViewById(R.id.tv_state);
        TextView tv_zipcode = (TextView) convertView.findViewById(R.id.tv_zipcode);
        TextView tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
        TextView tv_score = (TextView) convertView.findViewById(R.id.tv_score);
        TextView tv_date = (TextView) convertView.findViewById(R.id.tv_date);

        // Header positions: with 5 traces, positions 0, 1 and 4 are headers and 2 and 3 are data
        // rows. With 1 or 2 traces, every position is a header.
        if (position == 0 || position == 1 || position == traces.size() - 1) {
            convertView.findViewById(R.id.ll_first_layout).setVisibility(View.GONE);
            // The header text comes from the first-name field and is parsed with Html.fromHtml, so
            // markup in it is rendered.
            if (((SSNTraceData) traces.get(position)).getFirstName() != null && ((SSNTraceData) traces.get(position)).getFirstName().length() > 0) {
                TextView header = (TextView) convertView.findViewById(R.id.tv_header);
                header.setText(Html.fromHtml(((SSNTraceData) traces.get(position)).getFirstName()));
                convertView.findViewById(R.id.tv_header).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.tv_header).setVisibility(View.GONE);
                // An empty header hides the entire row, not just the header text.
                convertView.setVisibility(View.GONE);
            }

        } else {
            // Data rows show the field layout and hide the header view that a recycled header row
            // may have left visible.
            convertView.findViewById(R.id.ll_first_layout).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.tv_header).setVisibility(View.GONE);
            // All ten fields are blanked first, because a recycled row still holds the previous
            // row's text.
            tv_first_name.setText("");
            tv_last_name.setText("");
            tv_dob.setText("");
            tv_address.setText("");
            tv_city.setText("");
            tv_state.setText("");
            tv_zipcode.setText("");
            tv_rank.setText("");
            tv_score.setText("");
            tv_date.setText("");
            // Each field is written only when its value is non-empty. Otherwise the field stays
            // empty.
            if (((SSNTraceData) traces.get(position)).getFirstName() != null && ((SSNTraceData) traces.get(position)).getFirstName().length() > 0) {
                tv_first_name.setText(((SSNTraceData) traces.get(position)).getFirstName());
            }
            if (((SSNTraceData) traces.get(position)).getLastName() != null && ((SSNTraceData) traces.get(position)).getLastName().length() > 0) {
                // Last name, state and zip each get a leading space when shown.
                tv_last_name.setText(" " + ((SSNTraceData) traces.get(position)).getLastName());
            }
            if (((SSNTraceData) traces.get(position)).getDob() != null && ((SSNTraceData) traces.get(position)).getDob().length() > 0) {
                tv_dob.setText(((SSNTraceData) traces.get(position)).getDob());
            }
            if (((SSNTraceData) traces.get(position)).getAddress() != null && ((SSNTraceData) traces.get(position)).getAddress().length() > 0) {
                tv_address.setText(((SSNTraceData) traces.get(position)).getAddress());
            }
            if (((SSNTraceData) traces.get(position)).getCity() != null && ((SSNTraceData) traces.get(position)).getCity().length() > 0) {
                tv_city.setText(((SSNTraceData) traces.get(position)).getCity());
            }

            if (((SSNTraceData) traces.get(position)).getState() != null && ((SSNTraceData) traces.get(position)).getState().length() > 0) {
                tv_state.setText(" " + ((SSNTraceData) traces.get(position)).getState());
            }

            if (((SSNTraceData) traces.get(position)).getZip() != null && ((SSNTraceData) traces.get(position)).getZip().length() > 0) {
                tv_zipcode.setText(" " + ((SSNTraceData) traces.get(position)).getZip());
            }

            if (((SSNTraceData) traces.get(position)).getRank() != null && ((SSNTraceData) traces.get(position)).getRank().length() > 0) {
                tv_rank.setText(((SSNTraceData) traces.get(position)).getRank());
            }
            if (((SSNTraceData) traces.get(position)).getSource() != null && ((SSNTraceData) traces.get(position)).getSource().length() > 0) {
                // The score view is filled from the source value.
                tv_score.setText(((SSNTraceData) traces.get(position)).getSource());
            }
            if (((SSNTraceData) traces.get(position)).getDate() != null && ((SSNTraceData) traces.get(position)).getDate().length() > 0) {
                tv_date.setText(((SSNTraceData) traces.get(position)).getDate());
            }
        }
        return convertView;
    }

}
