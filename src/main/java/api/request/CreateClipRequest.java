package api.request;

import b1.k_2;
import b1.p_2;
import b1.r_2;
import config.ApiSecrets;
import config.ZeroRetryPolicy;
import host.BaseActivity;
import model.Clip;
import org.json.JSONException;
import org.json.JSONObject;
import result.ResultParser;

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
			p_2.b_2<Clip> onSuccess,
			p_2.a_2 onFailure,
			BaseActivity host) {
		super(endpoint,
				1,
				buildBody(scheduleId, segmentStartTime, segmentEndTime,
						clipStartTime, clipEndTime, thumbnailTime,
						caption, channelId, loop),
				onSuccess,
				onFailure,
				host);
	}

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
			// caption and channelId may be null. JSONObject.put drops a key given null, so those
			// fields are then absent from the body.
			body.put("schedule", scheduleId);
			body.put("segment_start_time", segmentStartTime);
			body.put("segment_end_time", segmentEndTime);
			body.put("start_time", clipStartTime);
			body.put("end_time", clipEndTime);
			body.put("thumbnail_time", thumbnailTime);
			body.put("caption", caption);
			body.put("channel", channelId);
			body.put("loop", loop);
		} catch (JSONException e) {
			throw new RuntimeException("Error building CreateClipRequest", e);
		}
		return body.toString();
	}

	@Override
	protected p_2<Clip> I(k_2 response) {
		return ResultParser.parseClip(response);
	}

	/**
	 * Uses zero counts and zero backoff, because resending a create could add a second clip.
	 */
	@Override
	protected r_2 getRetryPolicy() {
		return new ZeroRetryPolicy(0, 0, 0.0F);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
