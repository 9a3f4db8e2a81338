/*
 * Sets up a recent-search suggestion provider: the constructor stores the authority in a shared
 * static field, then registers query-only suggestions under it.
 */
package com.jalneno.global;

import android.content.SearchRecentSuggestionsProvider;

public class SearchProvider extends SearchRecentSuggestionsProvider {

	public SearchProvider() {
		
		BaseApplication.searchSuggestionAuthority = "com.jalneno.global.SearchProvider";
		 setupSuggestions(BaseApplication.searchSuggestionAuthority,DATABASE_MODE_QUERIES);
		
	}


}
