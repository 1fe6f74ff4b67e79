/*
 * Background task that writes the export zip to the path given as its first argument using
 * ExportUtils.Export, then reports to its AsyncExportResult on the UI thread with isExport true,
 * the path and the status code.
 */
package com.vellevel.apps.mislibros.export;

import android.content.Context;
import android.os.AsyncTask;

public class AsyncExport extends AsyncTask<String, Void, Integer>
{
    private final Context context;
    private AsyncExportResult delegate = null;
    private String completePath;

    public AsyncExport(Context context, AsyncExportResult asyncExportResult) {
        this.context = context;
        this.delegate = asyncExportResult;
    }

    @Override
    protected Integer doInBackground(String... strings) {
        ExportUtils utils = new ExportUtils();
        Integer exportResult = null;
        // With no argument, both the result and the path stay null.
        if(strings.length > 0) {
            completePath = strings[0];
            exportResult = utils.Export(context, completePath);
        }
        return exportResult;
    }

    @Override
    public void onPostExecute(Integer result) {
        delegate.processFinish(true, completePath, result);
    }
}
