/*
 * Pulls server data after a deleted-records upload. On a background thread it reads the stored
 * last-updated timestamp, parses the server's data with JsonParser, then requests attachments
 * using the timestamp it read first.
 */
package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

import com.branovik.android.splashid.utils.SplashIDSharedPreferences;

class DeletedRecordsParseTask extends AsyncTask<Void, Void, String> {

    /**
     * Gives access to the uploading task's context and manager, which supply every call made here.
     */
    final DeletedRecordsSyncTask owner;

    DeletedRecordsParseTask(DeletedRecordsSyncTask task) {
        this.owner = task;
    }

    @Override
    protected String doInBackground(Void... voids) {

        JsonParser parser = new JsonParser(owner.context);

        // Read before parsedata runs, so getAttachments receives the value stored before this pull
        // began.
        String lastUpdatedTimeStamp = SplashIDSharedPreferences.getLastUpdatedTimeStamp(owner.context);

        parser.parsedata(owner.manager.getDataFromServer(owner.context));
        owner.manager.getAttachments(owner.context, lastUpdatedTimeStamp);

        return null;
    }
}
