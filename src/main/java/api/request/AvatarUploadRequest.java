/*
 * Uploads a user's avatar as a multipart PATCH to that user's profile and parses the updated
 * profile from the reply. The constructor only stores the image source. When the body is built,
 * writeBodyToStream writes one file part named avatar and then the closing boundary. Auth type 2
 * adds the bearer token and makes the base constructor call the overridden createRetryPolicy.
 */
package api.request;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

import java.io.DataOutputStream;
import java.io.IOException;

import app.net.ApiSecrets;
import model.Profile;
import result.ResponseParsers;
import app.net.AppRetryPolicy;

/**
 * Users avatar upload request
 */
public final class AvatarUploadRequest extends MultipartRequest<Profile> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/profiles/%d/");

    private final Uri avatarUri;
    private final String fileName;
    private final String contentType;

    public AvatarUploadRequest(int userId, Uri avatarUri, String contentType,
                               String fileName, Response.Listener<Profile> listener,
                               Response.ErrorListener errorListener) {
        // userId fills %d, so 42 gives .../api/v3/profiles/42/.
        super(String.format(PATH, userId), Request.Method.PATCH, listener, errorListener);
        this.avatarUri = avatarUri;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    @Override
    protected Response<Profile> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseProfile(response);
    }

    @Override
    public void writeBodyToStream(DataOutputStream dos) {
        try {
            writeFilePart(dos, "avatar", fileName, contentType, avatarUri);
            // The closing boundary has to follow the last part so the server can tell where the
            // multipart body ends.
            writeBoundaryEnd(dos);
        } catch (IOException e) {
            // Read and write errors are rethrown unchecked, and the request fails.
            throw new RuntimeException("Exception writing multipart body", e);
        }
    }

    @Override
    protected RetryPolicy createRetryPolicy() {
        // Returning an AppRetryPolicy keeps the cast in getHeaders valid for this auth type 2
        // request.
        return new AppRetryPolicy(
                0,
                1,
                1.0F);
    }

    @Override
    protected int getAuthType() {
        return 2;
    }
}
