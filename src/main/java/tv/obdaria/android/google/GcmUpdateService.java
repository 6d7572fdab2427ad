/*
 * Runs on IntentService's worker thread: it registers the push token with the server through
 * LocationController, then completes the wakeful intent so the wake lock held since the start is
 * released.
 */
package tv.obdaria.android.google;

import app.clip.Services;

import android.app.IntentService;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public final class GcmUpdateService extends IntentService
{
   public GcmUpdateService()
   {
      super("UpdateService");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      LocationController client = Services.getLocationController();
      client.registerDevice();

      WakefulBroadcastReceiver.completeWakefulIntent(intent);
   }
}
