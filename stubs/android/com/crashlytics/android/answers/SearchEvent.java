// A plain stand-in for com.crashlytics.android.answers.SearchEvent (not the real library).
package com.crashlytics.android.answers;

/** A search, with its query. */
public class SearchEvent extends AnswersEvent<SearchEvent> {

    public SearchEvent putQuery(String query) {
        return put("query", query);
    }

    @Override
    String getName() {
        return "search";
    }
}
