package com.jalneno.global;

import android.content.SearchRecentSuggestionsProvider;

public class SearchProvider extends SearchRecentSuggestionsProvider {

	public SearchProvider() {
		
		BaseApplication.pendingAction = "com.jalneno.global.SearchProvider";
		 // The authority must match the provider's declared authority; this mode records query
		 // text only.
		 setupSuggestions(BaseApplication.pendingAction,DATABASE_MODE_QUERIES);
		
	}


}
