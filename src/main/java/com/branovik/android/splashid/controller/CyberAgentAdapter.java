/*
 * Each row is one CyberAgentData, drawn into a single recycled layout that holds both a header
 * text view and the ll_first_layout block of finding fields. getView picks a branch by position.
 * It sets the visibility of the row and of both parts on every call, since a recycled view keeps
 * whatever the previous row left. Null fields show as empty text.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branovik.android.splashid.shield.entities.CyberAgentData;
import com.splashidandroid.R;

import java.util.ArrayList;

/**
 * Rows of the cyber agent report. CyberAgentFragment puts the report's texts at positions 0 to 2
 * (products, header, body) and last (footer), in nameFirst; they show as HTML, and an empty one
 * hides its row. The other rows are findings.
 */
public class CyberAgentAdapter extends BaseAdapter {

    ArrayList findings;
    LayoutInflater inflater;

    public CyberAgentAdapter(ArrayList<CyberAgentData> findings, Context context) {
        this.findings = findings;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return findings.size();
    }

    @Override
    public Object getItem(int position) {
        return findings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cyber_agent_list_item, null);
        }
        // A recycled row may have been hidden by an empty text row earlier.
        convertView.setVisibility(View.VISIBLE);
        CyberAgentData data = (CyberAgentData) findings.get(position);
        TextView header = (TextView) convertView.findViewById(R.id.tv_header);
        // With six entries, positions 0, 1, 2 and 5 are text rows and 3 and 4 are findings; with
        // four or fewer entries every row is a text row.
        if (position <= 2 || position == findings.size() - 1) {
            convertView.findViewById(R.id.ll_first_layout).setVisibility(View.GONE);
            if (data.getNameFirst() != null && data.getNameFirst().length() > 0) {
                header.setText(Html.fromHtml(data.getNameFirst()));
                header.setVisibility(View.VISIBLE);
            } else {
                header.setVisibility(View.GONE);
                convertView.setVisibility(View.GONE);
            }
        } else {
            header.setVisibility(View.GONE);
            convertView.findViewById(R.id.ll_first_layout).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(text(data.getNameFirst()) + " " + text(data.getNameLast()));
            ((TextView) convertView.findViewById(R.id.tv_data_type)).setText(text(data.getDataType()));
            ((TextView) convertView.findViewById(R.id.tv_data_value)).setText(text(data.getDataValue()));
            ((TextView) convertView.findViewById(R.id.tv_status)).setText(text(data.getStatus()));
            ((TextView) convertView.findViewById(R.id.tv_date)).setText(text(data.getDate()));
        }
        return convertView;
    }

    /**
     * Keeps null out of the concatenation: first name "Ann" with a null last name shows "Ann "
     * rather than "Ann null".
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
