/*
 * Shows a fixed settings menu. Titles and descriptions are loaded from string resources into two
 * parallel lists, and entry i of one belongs with entry i of the other. getCount uses the title
 * list, and getView fills each row's title and description from the same index, so both lists must
 * keep the same length and order.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.splashidandroid.R;

import java.util.ArrayList;

public class SettingsListAdapter extends BaseAdapter {

    /**
     * Seven titles, in menu order. Each lines up by index with the entry in descriptions.
     */
    ArrayList titles = new ArrayList();
    ArrayList descriptions = new ArrayList();
    Context context = null;
    LayoutInflater inflater = null;

    public SettingsListAdapter(Context c) {

        // Adding or reordering a title needs a matching change to descriptions; otherwise rows get
        // the wrong description or descriptions.get throws for the extra index.
        titles.add(c.getString(R.string.account_info));
        titles.add(c.getString(R.string.manage));
        titles.add(c.getString(R.string.share));
        titles.add(c.getString(R.string.security_settings));
        titles.add(c.getString(R.string.user_guide));
        titles.add(c.getString(R.string.contact_support));
        titles.add(c.getString(R.string.about_splashid));

        descriptions.add(c.getString(R.string.change_email_sync_method_and_password));
        descriptions.add(c.getString(R.string.import_export_vid_backup_restore_and_dedupe));
        descriptions.add(c.getString(R.string.send_and_receive_records_securely));
        descriptions.add(c.getString(R.string.clear_clipboard_clear_filters_autofill_and_timeout_settings));
        descriptions.add(c.getString(R.string.getting_stated_guide));
        descriptions.add(c.getString(R.string.splashdata_help_desk));
        descriptions.add(c.getString(R.string.splashid_version_and_build_info));

        context = c;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {

        if (arg1 == null) {
            // Inflates a row only when there is no recycled view. Both text fields are overwritten
            // below, so reused rows need no clearing.
            arg1 = inflater.inflate(R.layout.settings_list_item, null);
        }

        TextView title = (TextView) arg1.findViewById(R.id.tv_settings_title), description = (TextView) arg1.findViewById(R.id.tv_settings_description);

        title.setText((String) titles.get(arg0));

        description.setText((String) descriptions.get(arg0));

        return arg1;
    }

}
