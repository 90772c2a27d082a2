package com.sydavel.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, offered as suggestions by the phone search box (res/xml/searchable.xml).
 */
public class MobRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.sydavel.providers.MobRecentSuggestionsProvider";

    public MobRecentSuggestionsProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
