/*
 * Reacts to a push token refresh. Only while the user is logged in and notifications are enabled
 * (on by default) does it start GcmUpdateService through a wakeful start. The device then stays
 * awake until that service has registered the new token and completed the intent.
 */
package tv.obdaria.android.google;

import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.iid.InstanceIDListenerService;

import app.api.AppUtils;
import app.api.PrefsStore;
import app.clip.Services;

import tv.obdaria.android.R;

public class InstanceIdService extends InstanceIDListenerService
{
   private static final String TAG = AppUtils.buildLogTag(InstanceIdService.class);

   @Override
   public void onTokenRefresh()
   {
      Log.i(TAG, "Token refresh");

      if(Services.getUserSettings().isLoggedIn() &&
            PrefsStore.getBoolean(getString(R.string.preference_key_notifications), true))
      {
         Log.i(TAG, "Need update");

         Intent intent = new Intent(this, GcmUpdateService.class);
         WakefulBroadcastReceiver.startWakefulService(this, intent);
      }
   }
}
