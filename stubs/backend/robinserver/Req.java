package robinserver;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to robinserver, the small working replacement of the app's backend for tests and
 * runs: the form pairs in the order they were sent, duplicate names kept. "file_" pairs arrive
 * here already stored, under the name without "file_" and with the stored file's URL as value.
 */
class Req {
    final List<String[]> pairs = new ArrayList<String[]>();

    /**
     * The first value sent under name, "" for a null the app sent as "null", or null when the
     * name was not sent.
     */
    String raw(String name) {
        for (String[] pair : pairs) {
            if (pair[0].equals(name)) {
                return pair[1].equals("null") ? "" : pair[1];
            }
        }
        return null;
    }

    /**
     * Like raw, but an empty value counts as not sent.
     */
    String get(String name) {
        String value = raw(name);
        return value == null || value.isEmpty() ? null : value;
    }

    boolean has(String name) {
        return get(name) != null;
    }

    int getInt(String name, int def) {
        try {
            return Integer.parseInt(get(name));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * The non-empty values of the pairs named name or name[...], in order: exclude[0],
     * exclude[1], ..., or hiddenChannels[] repeated, or inputStructure[choices][0], ... for
     * name "inputStructure[choices]".
     */
    List<String> list(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] pair : pairs) {
            if ((pair[0].equals(name) || pair[0].startsWith(name + "[")) && !pair[1].isEmpty()) {
                values.add(pair[1]);
            }
        }
        return values;
    }

    /**
     * True when any pair named name or name[...] was sent, even with an empty value.
     */
    boolean sent(String name) {
        for (String[] pair : pairs) {
            if (pair[0].equals(name) || pair[0].startsWith(name + "[")) {
                return true;
            }
        }
        return false;
    }
}
