/*
 * Searches live schedules and returns a page of Schedule objects parsed by ResponseParsers. The
 * constructor sets the time zone and scope=live, and adds coordinates only when a location is
 * present. setQuery can add a search term before the request is queued, because getUrl builds the
 * query from the parameters each time it is called.
 */
package api.request;

import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import app.net.ApiSecrets;
import result.ClipPage;
import result.ResponseParsers;
import model.Schedule;

public final class ScheduleRequest extends ApiRequest<ClipPage<Schedule>> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/schedules/");

    public ScheduleRequest(String timeZone, Location location, Response.Listener<ClipPage<Schedule>> listener, Response.ErrorListener errorListener) {
        super(PATH, Request.Method.GET, listener, errorListener);

        putParam("time_zone", timeZone);
        putParam("scope", "live");
        if (location != null) {
            String lat = Double.toString(location.getLatitude());
            String lon = Double.toString(location.getLongitude());
            putParam("lat", lat);
            putParam("lon", lon);
        }
    }

    @Override
    protected Response<ClipPage<Schedule>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseSchedules(response);
    }

    public void setQuery(String query) {
        // Calling this twice keeps only the last query.
        putParam("query", query);
    }

}
