/*
 * Pulls server data after a single-record attachment upload. It reads the stored last-updated
 * timestamp, parses the server's data, then requests attachments using the timestamp it captured
 * before parsing.
 */
package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

import com.branovik.android.splashid.utils.SplashIDSharedPreferences;

class RecordAttachmentParseTask extends AsyncTask<Void, Void, String> {

    /**
     * Supplies the context and manager that every call in doInBackground uses.
     */
    final RecordAttachmentSyncTask owner;


    RecordAttachmentParseTask(RecordAttachmentSyncTask task) {
        this.owner = task;
    }

    @Override
    protected String doInBackground(Void... voids) {

        JsonParser parser = new JsonParser(owner.context);

        // Captured before parsedata, so the attachment request uses the value stored before this
        // pull.
        String lastUpdatedTimeStamp = SplashIDSharedPreferences.getLastUpdatedTimeStamp(owner.context);

        parser.parsedata(owner.manager.getDataFromServer(owner.context));
        owner.manager.getAttachments(owner.context, lastUpdatedTimeStamp);

        return null;
    }
}
