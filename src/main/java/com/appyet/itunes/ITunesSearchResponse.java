/*
 * Holds the list of podcast results that an iTunes search call is deserialized into.
 */
package com.appyet.itunes;

import java.util.List;

public class ITunesSearchResponse {
    private List<ITunesSearchResult> results;

    public List<ITunesSearchResult> getResults() {
        return results;
    }
}
