/*
 * GETs one schedule by id, with the time zone and, when a location is known, its coordinates as
 * query parameters, and parses the reply with ResponseParsers.parseSchedule. It uses the
 * constructor without an activity and does not override getAuthType, so ApiRequest's own choice
 * applies.
 */
package api.request;

import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import app.net.ApiSecrets;
import model.Schedule;
import result.ResponseParsers;

/**
 * Fetches one schedule by id, without an Authorization header.
 */
public final class ScheduleByIdRequest extends ApiRequest<Schedule> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/schedules/%d/");

    public ScheduleByIdRequest(int id, String timeZone, Location location,
                            Response.Listener<Schedule> listener, Response.ErrorListener errorListener) {
        // Example: id 7 gives ".../schedules/7/".
        super(String.format(PATH, id), Request.Method.GET, listener, errorListener);

        putParam("time_zone", timeZone);
        // lat and lon are both sent or both omitted.
        if (location != null) {
            // Double.toString gives the shortest decimal that reads back as the same value, e.g.
            // 51.5 as "51.5".
            String lat = Double.toString(location.getLatitude());
            String lon = Double.toString(location.getLongitude());
            putParam("lat", lat);
            putParam("lon", lon);
        }
    }

    @Override
    protected Response<Schedule> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseSchedule(response);
    }

}
