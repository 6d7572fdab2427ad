/*
 * Posts a new clip as a JSON body built from the schedule id, segment and clip times, thumbnail
 * time, caption, channel and loop flag. The created clip is parsed with ResponseParsers.parseClip.
 * Its retry policy comes from createRetryPolicy, which returns a ZeroRetryPolicy with all three
 * arguments set to zero.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import app.net.ApiSecrets;
import config.ZeroRetryPolicy;
import host.BaseActivity;
import model.Clip;
import org.json.JSONException;
import org.json.JSONObject;
import result.ResponseParsers;

public final class CreateClipRequest extends BodyApiRequest<Clip> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/clips/");

	public CreateClipRequest(int scheduleId,
			long segmentStartTime,
			long segmentEndTime,
			long clipStartTime,
			long clipEndTime,
			long thumbnailTime,
			String caption,
			Integer channelId,
			boolean loop,
			Response.Listener<Clip> onSuccess,
			Response.ErrorListener onFailure,
			BaseActivity host) {
		super(endpoint,
				Method.POST,
				buildBody(scheduleId, segmentStartTime, segmentEndTime,
						clipStartTime, clipEndTime, thumbnailTime,
						caption, channelId, loop),
				onSuccess,
				onFailure,
				host);
	}

	/**
	 * Each argument maps to one key; for example, clipStartTime becomes "start_time" and
	 * scheduleId becomes "schedule". The time values are written exactly as given, with no unit
	 * conversion here.
	 */
	private static String buildBody(int scheduleId,
			long segmentStartTime,
			long segmentEndTime,
			long clipStartTime,
			long clipEndTime,
			long thumbnailTime,
			String caption,
			Integer channelId,
			boolean loop) {
		JSONObject body = new JSONObject();
		try {
			body.put("schedule", scheduleId);
			body.put("segment_start_time", segmentStartTime);
			body.put("segment_end_time", segmentEndTime);
			body.put("start_time", clipStartTime);
			body.put("end_time", clipEndTime);
			body.put("thumbnail_time", thumbnailTime);
			// caption and channelId may be null. JSONObject.put removes the key for a null value,
			// so a null channelId sends no "channel" field at all.
			body.put("caption", caption);
			body.put("channel", channelId);
			body.put("loop", loop);
		} catch (JSONException e) {
			throw new RuntimeException("Error building CreateClipRequest", e);
		}
		return body.toString();
	}

	@Override
	protected Response<Clip> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseClip(response);
	}

	@Override
	protected RetryPolicy createRetryPolicy() {
		return new ZeroRetryPolicy(0, 0, 0.0F);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
