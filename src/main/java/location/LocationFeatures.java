package location;

import features.ApiFeature;

/**
 * Feature names, each paired with 1L and grouped in one array.
 */
public final class LocationFeatures {
    public static final ApiFeature ulrPrivateFeature = new ApiFeature("name_ulr_private", 1L);
    public static final ApiFeature sleepSegmentRequestFeature = new ApiFeature("name_sleep_segment_request", 1L);
    public static final ApiFeature supportContextFeature = new ApiFeature("support_context_feature_id", 1L);
    public static final ApiFeature currentLocationFeature = new ApiFeature("get_current_location", 1L);
    public static final ApiFeature lastActivityFeature = new ApiFeature("get_last_activity_feature_id", 1L);

    /**
     * Must list every feature above; a feature missing from this array is left out wherever the
     * array is used.
     */
    public static final ApiFeature[] features = new ApiFeature[]{ulrPrivateFeature, sleepSegmentRequestFeature, supportContextFeature, currentLocationFeature, lastActivityFeature};
}
