// Stand-in for Flutter's embedding (not served by any registry). Calls travel as JSON text
// {"method": ..., "args": ...}, answers as [result] or [code, message, details]; the app sees
// org.json values (JSONObject, JSONArray, String, Integer, Long, Double, Boolean).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns calls and answers into UTF-8 JSON text in a direct buffer and back; subclasses change only
 * how decoded values reach the app, through fromJson.
 */
public class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    protected JSONMethodCodec() {}

    /** Turns a decoded JSON value into the value that the app's handlers receive. */
    protected Object fromJson(Object json) {
        return json == JSONObject.NULL ? null : json;
    }

    private static ByteBuffer text(Object json) {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    private static Object parse(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        try {
            return new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    private static Object wrap(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? JSONObject.NULL : wrapped;
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall call) {
        try {
            return text(new JSONObject().put("method", call.method).put("args", wrap(call.arguments)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        Object json = parse(message);
        if (!(json instanceof JSONObject)) throw new IllegalArgumentException("Invalid method call: " + json);
        JSONObject call = (JSONObject) json;
        // A call without a "method" field decodes here with an empty method name; Flutter's
        // JSONMethodCodec throws IllegalArgumentException for it.
        return new MethodCall(call.optString("method"), fromJson(call.opt("args")));
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return text(new JSONArray().put(wrap(result)));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return text(new JSONArray().put(code).put(wrap(message)).put(wrap(details)));
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        Object json = parse(envelope);
        if (!(json instanceof JSONArray)) throw new IllegalArgumentException("Invalid envelope: " + json);
        JSONArray array = (JSONArray) json;
        if (array.length() == 1) return fromJson(array.opt(0));
        throw new FlutterException(array.optString(0), (String) fromJson(array.opt(1)), fromJson(array.opt(2)));
    }
}
