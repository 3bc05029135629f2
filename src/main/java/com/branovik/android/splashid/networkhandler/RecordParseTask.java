/*
 * Pulls server data after a single-record upload. It captures the stored last-updated timestamp,
 * parses the server's response, then fetches attachments using that captured timestamp.
 */
package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

import com.branovik.android.splashid.utils.SplashIDSharedPreferences;

class RecordParseTask extends AsyncTask<Void, Void, String> {

    /**
     * Source of the context and manager used for parsing and fetching.
     */
    final RecordSyncTask owner;

    RecordParseTask(RecordSyncTask task) {
        this.owner = task;
    }

    @Override
    protected String doInBackground(Void... voids) {

        JsonParser parser = new JsonParser(owner.context);

        // Read before parsing so that getAttachments receives the value stored before this pull.
        String lastUpdatedTimeStamp = SplashIDSharedPreferences.getLastUpdatedTimeStamp(owner.context);

        parser.parsedata(owner.manager.getDataFromServer(owner.context));
        owner.manager.getAttachments(owner.context, lastUpdatedTimeStamp);

        return null;
    }
}
