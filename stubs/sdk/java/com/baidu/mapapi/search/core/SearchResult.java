// Stand-in for the Baidu Map search SDK (com.baidu.mapapi.search), which Maven Central does not
// serve. Written from this project's calls only: the base of every search answer.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error;
}
