// A plain stand-in for the Answers events of the Crashlytics library (not the real one).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the stand-in events: a name and the attributes put on the event. Each put returns the
 * event so calls can be chained.
 */
public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    final Map<String, Object> attributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, String value) {
        return put(key, value);
    }

    abstract String getName();

    @Override
    public String toString() {
        return getName() + attributes;
    }
}
