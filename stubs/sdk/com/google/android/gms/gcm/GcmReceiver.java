// Stand-in for Google Play services' GcmReceiver (play-services-gcm, not served by the registry):
// hands a received push broadcast on to this package's service that declares the same action
// (the GcmListenerService subclass in the manifest).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        service.setPackage(context.getPackageName());
        // Holds no wake lock; Play services' GcmReceiver is a WakefulBroadcastReceiver.
        context.startService(service);
    }
}
