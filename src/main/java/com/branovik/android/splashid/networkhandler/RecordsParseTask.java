package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls the server's data through the owning task's manager and parses it on a background thread,
 * without fetching attachments.
 */
class RecordsParseTask extends AsyncTask<Void, Void, String> {

    final RecordsSyncTask owner;

    RecordsParseTask(RecordsSyncTask task) {

        this.owner = task;

    }

    @Override
    protected String doInBackground(Void... voids) {

        // No last-updated timestamp is read, unlike the single-record parse tasks.
        new JsonParser(owner.context).parsedata(owner.manager.getDataFromServer(owner.context));

        return null;
    }
}
