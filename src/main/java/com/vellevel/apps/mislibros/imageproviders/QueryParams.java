/*
 * Search paging options where -1 means unset. The getters then default to 10 results starting at
 * index 1.
 */
package com.vellevel.apps.mislibros.imageproviders;

public class QueryParams {
    public String Query;

    private int maxResults = -1;
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
    public int getMaxResults() {
        return maxResults == -1 ? 10 : maxResults;
    }

    private int startIndex = -1;
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }
    public int getStartIndex() {
        return startIndex == -1 ? 1 : startIndex;
    }
}
