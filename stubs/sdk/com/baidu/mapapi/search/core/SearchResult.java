// Stand-in for the Baidu map SDK's SearchResult: the base of search results, carrying an error code.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error;
}
