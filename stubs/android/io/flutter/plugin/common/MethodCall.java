// Stand-in for Flutter's embedding (not served by any registry): one call on a method channel.
package io.flutter.plugin.common;

import java.util.Map;
import org.json.JSONObject;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The argument under key, from a Map or a JSONObject; null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        if (arguments instanceof JSONObject) {
            Object value = ((JSONObject) arguments).opt(key);
            return value == JSONObject.NULL ? null : (T) value;
        }
        throw new ClassCastException();
    }

    public boolean hasArgument(String key) {
        if (arguments == null) return false;
        if (arguments instanceof Map) return ((Map<?, ?>) arguments).containsKey(key);
        if (arguments instanceof JSONObject) return ((JSONObject) arguments).has(key);
        throw new ClassCastException();
    }
}
