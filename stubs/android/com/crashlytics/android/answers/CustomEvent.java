// A plain stand-in for com.crashlytics.android.answers.CustomEvent (not the real library).
package com.crashlytics.android.answers;

/** An event with a name of the app's choosing. */
public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    String getName() {
        return eventName;
    }
}
