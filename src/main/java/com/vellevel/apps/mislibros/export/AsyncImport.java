/*
 * Background task that restores data from the zip at the path given as its first argument using
 * ExportUtils.Import, then reports to its AsyncExportResult on the UI thread with isExport false,
 * the path and the status code.
 */
package com.vellevel.apps.mislibros.export;

import android.content.Context;
import android.os.AsyncTask;

public class AsyncImport extends AsyncTask <String, Void, Integer>
{
    private final Context context;
    private AsyncExportResult delegate = null;
    private String completePath;

    public AsyncImport(Context context, AsyncExportResult asyncImportResult) {
        this.context = context;
        this.delegate = asyncImportResult;
    }

    @Override
    protected Integer doInBackground(String... strings) {
        ExportUtils utils = new ExportUtils();
        Integer importResult = null;
        // With no argument, both the path and the result stay null.
        if(strings.length > 0) {
            completePath = strings[0];
            importResult = utils.Import(context, completePath);
        }
        return importResult;
    }

    @Override
    public void onPostExecute(Integer result) {
        delegate.processFinish(false, completePath, result);
    }
}
