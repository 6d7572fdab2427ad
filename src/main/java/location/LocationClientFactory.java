/*
 * Builds the location API client from the framework's context, looper, settings and connection
 * callbacks, returning a LocationClientImpl tagged "locationServices".
 */
package location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import internal.LocationClientImpl;

final class LocationClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object apiOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionHandler) {
        // The cast makes any options object other than NoOptions throw ClassCastException.
        Api.ApiOptions.NoOptions clientSettings = (Api.ApiOptions.NoOptions) apiOptions;
        return new LocationClientImpl(context, looper, connectionCallbacks, connectionHandler, "locationServices", settings);
    }
}
