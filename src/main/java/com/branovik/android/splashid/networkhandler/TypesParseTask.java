package com.branovik.android.splashid.networkhandler;

import android.os.AsyncTask;

/**
 * Pulls the server's data through the owning task's manager and parses it with JsonParser on a
 * background thread.
 */
class TypesParseTask extends AsyncTask<Void, Void, String> {

    final TypesSyncTask owner;

    TypesParseTask(TypesSyncTask task) {
        this.owner = task;

    }

    @Override
    protected String doInBackground(Void... lastUpdatedTimeStamp) {
        // The varargs parameter is never read; the pull uses only the owner's context and manager.
        new JsonParser(owner.context).parsedata(owner.manager.getDataFromServer(owner.context));
        return null;
    }
}
