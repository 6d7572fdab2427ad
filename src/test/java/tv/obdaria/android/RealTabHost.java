package tv.obdaria.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow adds no tab views, so MainActivity's tabs would be missing; this
 * one (named in robolectric.properties) leaves the framework's TabHost to run as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * The same for TabHost.TabSpec.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
