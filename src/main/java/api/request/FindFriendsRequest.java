/*
 * Posts a JSON array of lookup providers, with one entry each for a Facebook token, a Twitter
 * token and secret pair, and a list of emails. Matching profiles are parsed with
 * ResponseParsers.parseProfileResult. Each provider is added only when its inputs are present, so
 * the array may be empty.
 */
package api.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import host.BaseActivity;
import result.ProfileResult;
import result.ResponseParsers;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FindFriendsRequest extends BodyApiRequest<ProfileResult> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/find_friends/");

	public FindFriendsRequest(String facebookToken,
							  String twitterToken,
							  String twitterSecret,
							  List<String> emailsToSearch,
							  Response.Listener<ProfileResult> onSuccess,
							  Response.ErrorListener onError,
							  BaseActivity host) {
		super(endpoint, Method.POST, buildBody(facebookToken, twitterToken, twitterSecret, emailsToSearch),
				onSuccess, onError, host);
	}

	/**
	 * Entries always appear in the order facebook, twitter, email. For example, facebookToken "f",
	 * no Twitter token and emails ["e1","e2"] give
	 * [{"provider":"facebook","access_token":"f"},{"provider":"email","emails":["e1","e2"]}].
	 */
	private static String buildBody(String facebookToken,
									String twitterToken,
									String twitterSecret,
									List<String> emailsToSearch) {
		JSONArray providers = new JSONArray();
		try {
			if (!TextUtils.isEmpty(facebookToken)) {
				JSONObject facebook = new JSONObject();
				facebook.put("provider", "facebook");
				facebook.put("access_token", facebookToken);
				providers.put(facebook);
			}
			// Twitter needs both the token and the secret. A token without its secret is dropped
			// silently rather than sent half-filled.
			if (!TextUtils.isEmpty(twitterToken) && !TextUtils.isEmpty(twitterSecret)) {
				JSONObject twitter = new JSONObject();
				twitter.put("provider", "twitter");
				twitter.put("access_token", twitterToken);
				twitter.put("access_secret", twitterSecret);
				providers.put(twitter);
			}
			// A null or empty list adds nothing. When all three inputs are missing, the body is
			// "[]".
			if (emailsToSearch != null && emailsToSearch.size() > 0) {
				JSONArray emailsJsonArray = new JSONArray();
				for (String email : emailsToSearch) {
					emailsJsonArray.put(email);
				}
				JSONObject email = new JSONObject();
				email.put("provider", "email");
				email.put("emails", emailsJsonArray);
				providers.put(email);
			}
		} catch (JSONException e) {
			throw new RuntimeException("Error building ProfileListFriendRequest", e);
		}
		return providers.toString();
	}

	@Override
	protected Response<ProfileResult> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseProfileResult(response);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
