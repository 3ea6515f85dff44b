// A plain stand-in for com.crashlytics.android.answers.ContentViewEvent (not the real library).
package com.crashlytics.android.answers;

/** A view of a piece of content: its id, type and name. */
public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {

    public ContentViewEvent putContentId(String contentId) {
        return put("contentId", contentId);
    }

    public ContentViewEvent putContentType(String contentType) {
        return put("contentType", contentType);
    }

    public ContentViewEvent putContentName(String contentName) {
        return put("contentName", contentName);
    }

    @Override
    String getName() {
        return "contentView";
    }
}
