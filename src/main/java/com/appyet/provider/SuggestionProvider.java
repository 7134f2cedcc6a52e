package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** Keeps the recent search queries that the article list saves, for the search suggestions. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "ke.news.kenya.suggestion.provider";

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
