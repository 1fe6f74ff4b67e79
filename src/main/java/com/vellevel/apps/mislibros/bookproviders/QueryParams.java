package com.vellevel.apps.mislibros.bookproviders;

/**
 * Search parameters of the book providers; -1 means unset and the getters return defaults.
 */
public class QueryParams {
    public String Title;
    public String Author;
    public String ISBN;

    private int maxResults = -1;
    public int getMaxResults() {
        // Defaults to 10 results per request.
        return maxResults == -1 ? 10 : maxResults;
    }

    private int startIndex = -1;
    public void setStartIndex(int startIndex) {
        // Setting -1 brings back the default of 0.
        this.startIndex = startIndex;
    }
    public int getStartIndex() {
        // Defaults to 0, the first result for providers that page by offset.
        return startIndex == -1 ? 0 : startIndex;
    }

    private int pageNum = -1;
    public void setPageNum(int pageNum) {
        // Setting -1 brings back the default of 1.
        this.pageNum = pageNum;
    }
    public int getPageNum() {
        // Defaults to 1, the first page for providers that page by number.
        return pageNum == -1 ? 1 : pageNum;
    }
}
