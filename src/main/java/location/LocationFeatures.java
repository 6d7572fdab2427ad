/*
 * Feature descriptors for location service capabilities, each with a name and version 1.
 */
package location;

import com.google.android.gms.common.Feature;

public final class LocationFeatures {
    public static final Feature ulrPrivateFeature = new Feature("name_ulr_private", 1L);
    public static final Feature sleepSegmentRequestFeature = new Feature("name_sleep_segment_request", 1L);
    public static final Feature supportContextFeature = new Feature("support_context_feature_id", 1L);
    public static final Feature currentLocationFeature = new Feature("get_current_location", 1L);
    public static final Feature lastActivityFeature = new Feature("get_last_activity_feature_id", 1L);

    /**
     * Gathers all five features for callers that need the full set at once.
     */
    public static final Feature[] features = new Feature[]{ulrPrivateFeature, sleepSegmentRequestFeature, supportContextFeature, currentLocationFeature, lastActivityFeature};
}
