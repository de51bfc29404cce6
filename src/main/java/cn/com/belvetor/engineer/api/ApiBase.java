/*
 * Shared base for the API classes. A subclass builds a parameter map with params and calls one of
 * the post overloads. It gets back either the decoded data field or an ApiException. The untyped
 * post does the HTTP exchange and unwraps the envelope, and the typed overload then binds that
 * data to a Java type with the single shared Gson instance. Transport errors, parse errors and
 * being offline all end as the same code 99999, so callers handle one error type.
 */
package cn.com.belvetor.engineer.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.model.ClientToken;
import cn.com.belvetor.engineer.utils.Utils;

/**
 * Every call is a POST of a JSON object to fix_service_url + path, with the session token in the
 * X-Token header; the answer is {"code":0,"message":"","data":...}, where a code other than 0 is
 * the service's error.
 */
abstract class ApiBase {

    /**
     * Gson instances are thread-safe, so one instance serves every call.
     */
    static final Gson GSON = new Gson();

    final Context context;

    ApiBase(Context context) {
        // Holding the application context keeps an API object from retaining a short-lived
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Takes alternating key and value arguments. An odd count runs past the end of the array, and
     * a key that is not a String fails the cast. LinkedHashMap keeps argument order, so
     * params("a", 1, "b", 2) is sent as {"a":1,"b":2}, and no arguments send {}.
     */
    static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    <T> T post(String path, Map<String, Object> params, Type type) throws ApiException {
        // When data is absent or JSON null, Gson returns null here instead of throwing, which is
        // how the list calls can return null.
        return GSON.fromJson(post(path, params), type);
    }

    JsonElement post(String path, Map<String, Object> params) throws ApiException {
        // Checked before any connection is opened, so an offline device fails at once with the
        // same 99999 error.
        if (!Utils.isOnline(context)) {
            throw unreachable();
        }
        JsonObject answer;
        try {
            URL url = new URL(context.getString(R.string.fix_service_url) + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("X-Token", ClientToken.read(context).getToken());
                // The body must be written and closed before getInputStream, which sends the
                // request and waits for the reply.
                try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8")) {
                    GSON.toJson(params, writer);
                }
                // HttpURLConnection throws IOException here on an HTTP error status, so a 4xx or
                // 5xx reply also ends as 99999.
                try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                    answer = GSON.fromJson(reader, JsonObject.class);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JsonParseException e) {
            throw unreachable();
        }
        // Gson returns null for an empty body, which is treated as unreachable too.
        if (answer == null) {
            throw unreachable();
        }
        int code = answer.get("code").getAsInt();
        // Only code 0 counts as success; any other code carries the service's message in the
        // exception.
        if (code != 0) {
            throw new ApiException(code, answer.get("message").getAsString());
        }
        return answer.get("data");
    }

    private ApiException unreachable() {
        return new ApiException(99999, context.getString(R.string.error_message_99999));
    }
}
