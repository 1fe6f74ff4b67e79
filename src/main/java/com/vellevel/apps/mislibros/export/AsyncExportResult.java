/*
 * Callback shared by the export and import tasks; isExport tells which one finished.
 */
package com.vellevel.apps.mislibros.export;

public interface AsyncExportResult
{
    void processFinish(boolean isExport, String zipFilePath, int errorCode);
}
