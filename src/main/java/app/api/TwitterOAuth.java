/*
 * Signs outgoing Twitter calls. buildAuthorizationHeader collects the oauth fields, builds the
 * signature base string from them and the request parameters, signs it with HMAC-SHA1 under the
 * consumer and token secrets, and returns the header. Callers must pass the same URL, method and
 * parameters the request will send, or the server's recomputed signature will not match. The token
 * pair is kept in PrefsStore under two fixed keys.
 */
package app.api;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

/**
 * OAuth 1.0a request signing for the Twitter API (HMAC-SHA1), and the stored user token pair.
 */
public final class TwitterOAuth {
    private static final String tag = AppUtils.buildLogTag(TwitterOAuth.class);
    /**
     * Sent with the request token; OauthActivity catches the sign-in redirect by this prefix.
     */
    private static final String CALLBACK_URL = "https://app.example/twitter";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Builds the Authorization header value for one request. params are the query or form
     * parameters the request sends (null for none); token and tokenSecret are the user's or the
     * request token, or null while asking for a request token, which then carries oauth_callback.
     * Returns null when the signature cannot be computed.
     */
    public static String buildAuthorizationHeader(String url, String method, List<Pair<String, String>> params,
                                                  String token, String tokenSecret) {
        try {
            final String consumerKey = RkApplication.getInstance().getString(R.string.twitter_consumer_key);
            final String consumerSecret = RkApplication.getInstance().getString(R.string.twitter_consumer_secret);

            final List<Pair<String, String>> oauth = new ArrayList<>();
            oauth.add(new Pair<>("oauth_consumer_key", consumerKey));
            // Two random longs in hex, up to 32 characters, together with the timestamp make each
            // signed request unique.
            oauth.add(new Pair<>("oauth_nonce", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong())));
            oauth.add(new Pair<>("oauth_signature_method", "HMAC-SHA1"));
            // OAuth timestamps are whole seconds since the epoch, hence the division by 1000.
            oauth.add(new Pair<>("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000L)));
            oauth.add(new Pair<>("oauth_version", "1.0"));
            if (token != null) {
                oauth.add(new Pair<>("oauth_token", token));
            } else {
                oauth.add(new Pair<>("oauth_callback", CALLBACK_URL));
            }

            // The signature covers the oauth and request parameters, encoded, then sorted by name
            // and value.
            final List<Pair<String, String>> all = new ArrayList<>();
            for (Pair<String, String> p : oauth) {
                all.add(new Pair<>(encode(p.first), encode(p.second)));
            }
            if (params != null) {
                for (Pair<String, String> p : params) {
                    all.add(new Pair<>(encode(p.first), encode(p.second)));
                }
            }
            // Sorting after encoding, by name and then by value for repeated names, is the order
            // OAuth 1.0a signs in, e.g. a=2, a=1, b=0 become a=1&a=2&b=0.
            all.sort((a, b) -> a.first.equals(b.first) ? a.second.compareTo(b.second) : a.first.compareTo(b.first));
            final StringBuilder parameters = new StringBuilder();
            for (Pair<String, String> p : all) {
                if (parameters.length() > 0) {
                    parameters.append('&');
                }
                parameters.append(p.first).append('=').append(p.second);
            }
            // The base string joins the upper-cased method, the encoded URL and the encoded
            // parameter string with '&', so the parameter string ends up encoded twice.
            final String baseString = method.toUpperCase() + "&" + encode(url) + "&" + encode(parameters.toString());
            // With no token secret the key is the encoded consumer secret followed by a lone '&',
            // which is what the request-token step signs with.
            final String key = encode(consumerSecret) + "&" + (tokenSecret != null ? encode(tokenSecret) : "");

            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            // NO_WRAP keeps the Base64 signature on one line, since a line break would corrupt the
            // header.
            final String signature = Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
            // Added only after signing, since the signature cannot cover itself.
            oauth.add(new Pair<>("oauth_signature", signature));

            final StringBuilder header = new StringBuilder("OAuth ");
            for (int i = 0; i < oauth.size(); i++) {
                if (i > 0) {
                    header.append(", ");
                }
                // Only oauth fields go in the header; request parameters stay in the query or
                // body. Shape: OAuth oauth_consumer_key="...", oauth_nonce="...", with each name
                // and value percent-encoded.
                header.append(encode(oauth.get(i).first)).append("=\"").append(encode(oauth.get(i).second)).append('"');
            }
            return header.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            Log.e(tag, "Error signing", e);
            // Returning null leaves it to the caller to notice the failed signing; the cause is
            // logged.
            return null;
        }
    }

    /**
     * Saves the user's access token pair; null clears it.
     */
    public static void storeTwitterToken(String token, String secret) {
        PrefsStore.putString("twitter_token", token);
        PrefsStore.putString("twitter_token_secret", secret);
    }

    /**
     * The stored pair, with "" for a part that is not stored.
     */
    public static Pair<String, String> getStoredTwitterToken() {
        // Missing entries read as "", so callers test for an empty string rather than null.
        return new Pair<>(PrefsStore.getString("twitter_token", ""), PrefsStore.getString("twitter_token_secret", ""));
    }

    // Percent-encoding of RFC 3986, as OAuth 1.0a requires.
    private static String encode(String value) throws UnsupportedEncodingException {
        // URLEncoder does form encoding, so the replacements turn '+' into %20, encode '*' and
        // leave '~' literal, e.g. "a b*~" becomes "a%20b%2A~". A literal '+' in the input is
        // already %2B, so the first replace cannot touch it.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
