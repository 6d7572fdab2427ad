package location;

import android.content.Context;
import android.os.Looper;

import api.ApiClient;
import api.ApiDefinition;

import internal.LocationClientImpl;

final class LocationClientFactory extends ApiDefinition.ClientBuilder {
    @Override
    public final ApiDefinition.Client buildClient(Context context, Looper looper, com.google.android.gms.common.internal.c_2 settings, Object apiOptions, ApiClient.ConnectionListener connectionCallbacks, ApiClient.FailureListener connectionHandler) {
        // The cast makes any options type other than NoOptions throw ClassCastException here,
        // before the client is built.
        ApiDefinition.Options.NoOptions clientSettings = (ApiDefinition.Options.NoOptions) apiOptions;
        return new LocationClientImpl(context, looper, connectionCallbacks, connectionHandler, "locationServices", settings);
    }
}
