/*
 * Static helpers that build and read org.json values, falling back to empty objects, arrays or
 * strings instead of returning null when a property is missing or has the wrong type.
 */
package cz.renlelix.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers that tolerate missing or mistyped properties. */
final class Json {
    private Json() {}

    /**
     * Takes alternating name and value arguments. An odd count makes values[i + 1] throw, and a
     * name that is not a String fails the cast. With no arguments it returns an empty object.
     */
    static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            put(result, (String) values[i], values[i + 1]);
        }
        return result;
    }

    static void put(JSONObject target, String name, Object value) {
        try {
            // Null is stored as JSONObject.NULL so the name is still written. The checked
            // JSONException, thrown for example for a non-finite number, is rethrown as an
            // unchecked exception.
            target.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject child(JSONObject source, String name) {
        JSONObject value = source.optJSONObject(name);
        return value == null ? object() : value;
    }

    static JSONArray array(JSONObject source, String name) {
        JSONArray value = source.optJSONArray(name);
        return value == null ? new JSONArray() : value;
    }

    static List<JSONObject> rows(JSONArray source) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            // Elements that are not objects are skipped, so the list can be shorter than the
            // array.
            JSONObject row = source.optJSONObject(i);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Returns the first of the names whose value is a String or a Number with non-blank text,
     * trimmed. For example, {"a":" ","b":7} with names a and b gives "7". Booleans and nested
     * values are ignored, and "" is returned when nothing matches.
     */
    static String text(JSONObject source, String... names) {
        for (String name : names) {
            Object value = source.opt(name);
            if ((value instanceof String || value instanceof Number) && !value.toString().trim().isEmpty()) {
                return value.toString().trim();
            }
        }
        return "";
    }

    /**
     * Skips null and empty values, so join(", ", "x", "", null, "y") gives "x, y" without doubled
     * separators.
     */
    static String join(String separator, String... values) {
        List<String> keep = new ArrayList<>();
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                keep.add(value);
            }
        }
        return String.join(separator, keep);
    }
}
