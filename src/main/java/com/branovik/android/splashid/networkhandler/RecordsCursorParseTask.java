package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls the server's data through the owning task's manager and parses it with JsonParser on a
 * background thread; it does not fetch attachments.
 */
class RecordsCursorParseTask extends AsyncTask<Void, Void, String> {

    final RecordsCursorSyncTask owner;

    RecordsCursorParseTask(RecordsCursorSyncTask task) {

        this.owner = task;

    }

    @Override
    protected String doInBackground(Void... voids) {

        // Uses only the owner's context and manager; no timestamp is read here.
        new JsonParser(owner.context).parsedata(owner.manager.getDataFromServer(owner.context));

        return null;
    }
}
