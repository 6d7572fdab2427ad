/*
 * Handles incoming push messages. When the user is logged out or has turned notifications off, it
 * queues a server request to drop this device and stops there. Otherwise it stores the message in
 * the shared LocationController. In the foreground it only sends a local broadcast so open screens
 * can refresh. In the background it posts a notification on the channel that onCreate registers:
 * an inbox summary when more than one message is counted, or a single notice whose back stack
 * comes from the "action" field. Both notifications use id 0, so each one replaces the last.
 */
package tv.obdaria.android.google;

import app.api.AppUtils;
import app.api.PrefsStore;
import app.clip.Intents;
import app.clip.Services;

import api.request.DeleteDeviceRequest;

import model.Discover;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmListenerService;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

import java.util.ArrayList;

public class GcmMessageService extends GcmListenerService
{
   private static final String TAG = AppUtils.buildLogTag(GcmMessageService.class);
   /**
    * Built once, when the class loads, from the package name and app name of the application
    * instance; onCreate registers this id as a channel and both notification paths post to it.
    */
   private static final String channelId = RkApplication.getInstance().getPackageName() +
         "." + RkApplication.getInstance().getString(R.string.app_name);

   @Override
   public void onMessageReceived(String from, Bundle data)
   {
      // The notifications preference counts as enabled when it has never been stored, because the
      // default passed is true.
      if(!Services.getUserSettings().isLoggedIn() ||
            !PrefsStore.getBoolean(getString(R.string.preference_key_notifications), true))
      {
         Log.w(TAG, "Received message while logged out or disabled");

         // The ANDROID_ID names this device to the server, so the server can stop sending to it;
         // no message is stored and no notification is shown on this path.
         String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
         Services.getSessionStore().add(new DeleteDeviceRequest(deviceId, null, null, null));
         return;
      }

      LocationController google = Services.getLocationController();
      String message = data.getString("message");
      // The message is stored before the foreground check, so the count and the recent list grow
      // even when no notification follows.
      google.addMessage(message);

      if(RkApplication.isInForeground())
      {
         Log.i(TAG, "Received message while current");
         // Receivers registered through LocationController.registerReceiver get onAction instead
         // of the user seeing a notification.
         LocationController.sendUpdateBroadcast();
         return;
      }

      Log.i(TAG, "Received message while idle");

      // The main intent is the root of every back stack built below; the EXTRA_TAB value chosen
      // later decides which tab sits under the target screen.
      Intent action = Intents.mainIntent(null);
      TaskStackBuilder builder = TaskStackBuilder.create(this);

      // Sound, vibrate and lights are each on unless their preference is stored as false, and the
      // bits are OR-ed together; for example, turning only vibrate off leaves DEFAULT_SOUND |
      // DEFAULT_LIGHTS.
      int flags = 0;

      if(PrefsStore.getBoolean(getString(R.string.preference_key_notification_sound), true))
         flags |= Notification.DEFAULT_SOUND;

      if(PrefsStore.getBoolean(getString(R.string.preference_key_notification_vibrate), true))
         flags |= Notification.DEFAULT_VIBRATE;

      if(PrefsStore.getBoolean(getString(R.string.preference_key_notification_light), true))
         flags |= Notification.DEFAULT_LIGHTS;

      int count = google.getMessageCount();
      boolean show = false;

      // messageCount keeps growing until clearMessages runs, so the third message since the last
      // clear takes this branch with count 3, whatever its action is.
      if(count > 1)
      {
         ArrayList<String> messages = google.getRecentMessages();
         int size = messages.size();

         NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

         // The recent list is kept oldest first, so walking it backwards puts the newest line at
         // the top; addMessage keeps it at five lines or fewer.
         for(int i = size - 1; i >= 0; i--)
            style.addLine(messages.get(i));

         style.setBigContentTitle(getString(R.string.app_name));

         // The summary opens tab 2 with the activity list on top, whatever actions the messages
         // carried.
         builder.addNextIntent(action.putExtra(Intents.EXTRA_TAB, 2));
         builder.addNextIntent(Intents.activityListIntent());

         // With request code 0 and FLAG_UPDATE_CURRENT, every post reuses the same PendingIntent
         // and replaces its extras.
         PendingIntent main = builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

         NotificationCompat.Builder notice = new NotificationCompat.Builder(this, channelId);

         // The title uses the full count, so after seven messages it shows 7 while only the newest
         // five lines appear.
         notice
               .setAutoCancel(true).setSmallIcon(R.drawable.icon_notification)
               .setContentTitle(getString(R.string.label_notification_count, count)).setContentIntent(main)
               .setTicker(message).setStyle(style).setPriority(0).setDefaults(flags);

         NotificationManagerCompat manager = NotificationManagerCompat.from(this);
         manager.notify(0, notice.build());
      }
      else
      {
         // Only the single-message path reads "action". Values 1 to 4 each pick a target screen;
         // any other value leaves show false and nothing is posted.
         int action_id = Integer.parseInt(data.getString("action"));
         String actionCaption = null;
         String actionMessage = null;

         if(action_id == 1)
         {
            builder.addNextIntent(action.putExtra(Intents.EXTRA_TAB, 2));
            builder.addNextIntent(Intents.activityListIntent());

            actionCaption = getString(R.string.app_name);
            actionMessage = message;
            show = true;
         }
         else if(action_id == 2)
         {
            // Action 2 opens tab 1 with the clip list for the default discover value on top.
            builder.addNextIntent(action.putExtra(Intents.EXTRA_TAB, 1));
            builder.addNextIntent(Intents.clipListByDiscoverIntent(Discover.DEFAULT));

            actionCaption = getString(R.string.app_name);
            actionMessage = message;
            show = true;

         }
         else if(action_id == 3)
         {
            String clipId = data.getString("clip_id");

            builder.addNextIntent(action.putExtra(Intents.EXTRA_TAB, 2));
            // addNextIntentWithParentStack also inserts the parent activities declared for the
            // clip screen between the main screen and the clip screen.
            builder.addNextIntentWithParentStack(Intents.clipListByIdIntent(clipId));

            actionCaption = getString(R.string.app_name);
            actionMessage = message;
            show = true;

         }
         else if(action_id == 4)
         {
            // Action 4 reads profile_id as an int and opens that profile above tab 2.
            int id = Integer.parseInt(data.getString("profile_id"));

            builder.addNextIntent(action.putExtra(Intents.EXTRA_TAB, 2));
            builder.addNextIntentWithParentStack(Intents.profileByIdIntent(id));

            actionCaption = getString(R.string.app_name);
            actionMessage = message;
            show = true;
         }

         if(show)
         {
            PendingIntent main = builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notice = new NotificationCompat.Builder(this, channelId);

            notice
                  .setAutoCancel(true).setSmallIcon(R.drawable.icon_notification)
                  .setContentTitle(actionCaption).setContentText(actionMessage).setContentIntent(main)
                  .setTicker(message).setStyle(null).setPriority(0).setDefaults(flags);

            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            manager.notify(0, notice.build());
         }
         else
         {
            Log.e(TAG, "Invalid action");
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Notification channels exist only from API 26. Creating a channel again with the same id
      // and values does nothing, so running this on each service create is harmless.
      if(Build.VERSION.SDK_INT >= 26)
      {
         NotificationChannel channel = new NotificationChannel(channelId,
               getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

         NotificationManager manager = getSystemService(NotificationManager.class);

         if(manager != null)
            manager.createNotificationChannel(channel);
      }
   }
}
