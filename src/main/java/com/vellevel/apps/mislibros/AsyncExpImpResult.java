/*
 * Callback that reports whether an export or import finished, and its result.
 */
package com.vellevel.apps.mislibros;

public interface AsyncExpImpResult {
    public void processFinish(boolean isExport, String file, int result);
}
