/*
 * Registers a device with an authenticated POST whose JSON body pairs a device id with a
 * registration id, and parses the server's reply into a Device. The body is built by a static
 * helper because it is evaluated as an argument to the superclass constructor.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiSecrets;
import host.BaseActivity;
import model.Device;
import result.ResponseParsers;

/**
 * Request to associate a GCM registration ID with a device ID.
 */
public final class DeviceRegisterRequest extends BodyApiRequest<Device> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/devices/android/");

    public DeviceRegisterRequest(String uid, String deviceId, Response.Listener<Device> listener, Response.ErrorListener errorListener, BaseActivity context) {
        super(PATH, Request.Method.POST, buildDeviceJson(uid, deviceId), listener, errorListener, context);
    }

    private static String buildDeviceJson(String uid, String deviceId) {
        JSONObject deviceJson = new JSONObject();
        try {
            // The uid parameter goes under device_id and the deviceId parameter under
            // registration_id, so callers must pass them in that order.
            deviceJson.put("device_id", uid);
            deviceJson.put("registration_id", deviceId);
        } catch (JSONException e) {
            throw new RuntimeException("Error building GcmClipRequest", e);
        }
        return deviceJson.toString();
    }

    @Override
    protected Response<Device> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseDeviceRegistration(response);
    }

    @Override
    protected int getAuthType() {
        return 2;
    }

}
