/*
 * Turns a failed Volley request into the numeric error code from its JSON body, and falls back to
 * -1.
 */
package errors;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads the API's error code from an error reply, whose body is {"code": n, "detail": {...}}.
 */
public final class ApiErrors {
    /**
     * Private, so the class holds only static helpers.
     */
    private ApiErrors() {
    }

    /**
     * @return the reply's "code", or -1 when there is no reply, no body or no code
     */
    public static int errorCode(VolleyError error) {
        // A null error, or a failure without a network reply, has no response to read.
        final NetworkResponse response = error != null ? error.networkResponse : null;
        if (response == null || response.data == null) {
            return -1;
        }
        try {
            // The body is decoded as UTF-8. A body that is not a JSON object throws and gives -1,
            // and optInt also gives -1 when code is absent or not a number.
            return new JSONObject(new String(response.data, StandardCharsets.UTF_8)).optInt("code", -1);
        } catch (JSONException e) {
            return -1;
        }
    }
}
