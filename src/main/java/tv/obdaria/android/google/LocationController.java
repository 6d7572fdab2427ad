/*
 * Holds app-wide push and location state for one attached Activity at a time. connect binds an
 * activity. requestLocation stores a callback and runs a chain: permission check, optional
 * rationale dialog, runtime permission request, location settings check, then fused location
 * updates and device registration. The host activity must pass results back through
 * onRequestPermissionsResult (code 10) and onActivityResult (code 11). Each path that ends a
 * request calls the stored callback and sets it to null, so it fires at most once. The class also
 * keeps recent push messages for GcmMessageService and registers the push token with the server,
 * blocking until the server answers.
 */
package tv.obdaria.android.google;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import app.api.AppUtils;
import app.api.PrefsStore;
import app.clip.Intents;
import app.clip.Services;

import api.request.ApiRequest;
import api.request.DeviceRegisterRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import model.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

public final class LocationController
{
   private static final String TAG = AppUtils.buildLogTag(LocationController.class);
   /** The push sender this app's InstanceID token is issued for. */
   private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

   /**
    * Stops a second permission prompt while one for request code 10 is still pending;
    * onRequestPermissionsResult resets it.
    */
   private boolean permissionRequested = false;

   /**
    * Null means no activity is connected; every dialog, permission and settings step checks this
    * first.
    */
   private Activity activity;
   private FailureCallback callback;
   private Dialog dialog;
   /**
    * The latest location fix. It is set to null on disconnect and when permission or settings are
    * refused, so null means the location is unknown.
    */
   private Location lastLocation;

   /**
    * Up to five newest messages, oldest first, shared with GcmMessageService; messageCount keeps
    * counting past five.
    */
   private final ArrayList<String> recentMessages = new ArrayList<>();
   private int messageCount = 0;

   /**
    * Set before background registration starts and cleared when that task ends, so only one
    * registration task runs at a time.
    */
   private boolean registering = false;

   /**
    * Non-null only while updates are requested, so startLocationUpdates also uses it as the flag
    * that updates have started.
    */
   private FusedLocationProviderClient locationClient;

   /**
    * Balanced-power accuracy, with both intervals at 600000 ms, which is ten minutes between
    * updates.
    */
   private final LocationRequest locationRequest =
         LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(600000L).setFastestInterval(600000L);

   private final LocationUpdateCallback locationCallback = new LocationUpdateCallback();
   private final LocationSettingsRequest settingsRequest =
         new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();

   private final SettingsResultCallback settingsCallback = new SettingsResultCallback();

   /**
    * Uses the main looper for the 5-second timeout. removeCallbacks works because the same
    * Runnable instance is both posted and removed.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable timeoutRunnable = this::onLocationTimeout;

   /**
    * Subclasses get onAction for each ACTION_GCM_RECEIVED local broadcast once they are passed to
    * registerReceiver.
    */
   public static abstract class ActionReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         onAction();
      }

      public abstract void onAction();
   }

   public interface FailureCallback
   {
      void onFailed();
   }

   private final class SettingsResultCallback implements OnCompleteListener<LocationSettingsResponse>
   {
      @Override
      public void onComplete(Task<LocationSettingsResponse> task)
      {
         try
         {
            // getResult throws ApiException when the current settings can't satisfy the location
            // request; when it returns normally, the success steps run.
            task.getResult(ApiException.class);

            Log.i(TAG, "Settings enabled");

            startLocationUpdates();
            registerDeviceIfNeeded();
         }
         catch(ApiException exception)
         {
            Log.i(TAG, "Settings disabled");

            // RESOLUTION_REQUIRED means a system dialog can fix the settings. Its answer comes
            // back through onActivityResult with request code 11.
            if(exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
            {
               if(isConnected())
               {
                  try
                  {
                     ResolvableApiException resolvable = (ResolvableApiException)exception;
                     resolvable.startResolutionForResult(activity, 11);
                  }
                  catch(IntentSender.SendIntentException | ClassCastException ignored)
                  {
                     Log.e(TAG, "Settings intent error", ignored);

                     if(callback != null)
                     {
                        callback.onFailed();
                        callback = null;
                     }
                  }

               }
               else
               {
                  Log.w(TAG, "Not connected on settings");
               }
            }
            else
            {
               Log.w(TAG, "Settings gone");

               if(callback != null)
               {
                  callback.onFailed();
                  callback = null;
               }
            }
         }
         catch(Exception e)
         {
            Log.e(TAG, "Settings execution error", e);

            if(callback != null)
            {
               callback.onFailed();
               callback = null;
            }
         }
      }
   }

   private class LocationUpdateCallback extends LocationCallback
   {
      @Override
      public void onLocationResult(LocationResult result)
      {
         Log.i(TAG, "Location updated");
         // Keeps only the newest fix from the batch. The pending timeout is removed so that it
         // can't fire for this request.
         lastLocation = result.getLastLocation();

         if(callback != null)
         {
            handler.removeCallbacks(timeoutRunnable);
            callback.onFailed();
            callback = null;
         }
      }
   }

   /**
    * Runs on a background thread because registerDevice waits on a latch. Both onCancelled and
    * onPostExecute clear registering on the main thread, so a later registerDeviceIfNeeded can run
    * again.
    */
   @SuppressLint("StaticFieldLeak")
   private void registerInBackground()
   {
      new AsyncTask<Void, Void, Void>()
      {
         @Override
         protected Void doInBackground(Void... params)
         {
            registerDevice();
            return null;
         }

         @Override
         protected void onCancelled(Void result)
         {
            registering = false;
         }

         @Override
         protected void onPostExecute(Void result)
         {
            registering = false;
         }
      }.execute();
   }

   /**
    * A device counts as registered only when a token is stored and the stored device id equals the
    * current ANDROID_ID. If they differ, it reports false and registration runs again.
    */
   private boolean isDeviceRegistered()
   {
      String id = PrefsStore.getString("gcm_reg_id", null);
      String deviceId =
            Settings.Secure.getString(RkApplication.getInstance().getContentResolver(),
                  Settings.Secure.ANDROID_ID);

      if(id != null && !PrefsStore.getString("gcm_device_id", "").equals(deviceId))
      {
         Log.i(TAG, "Device mismatch");
         id = null;
      }

      return id != null;
   }

   private boolean isConnected()
   {
      return activity != null;
   }

   /**
    * The rationale's OK button asks for coarse location with request code 10 and marks a request
    * as pending.
    */
   private void onRationaleAccepted(DialogInterface ignored, int which)
   {
      Log.i(TAG, "Explanation worked");

      permissionRequested = true;
      ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 10);
   }

   /**
    * Cancelling the rationale (back press or touch outside) ends the request through the callback.
    */
   private void onRationaleCancelled(DialogInterface i)
   {
      Log.i(TAG, "Explanation failed");

      if(callback != null)
      {
         callback.onFailed();
         callback = null;
      }
   }

   /**
    * Runs after any way the dialog closes, so disconnect won't dismiss a dialog that is already
    * gone.
    */
   private void onDialogDismissed(DialogInterface dialogInterface)
   {
      dialog = null;
   }

   /**
    * Saves the ANDROID_ID and the token as the pair isDeviceRegistered compares, then releases the
    * thread waiting in registerDevice.
    */
   private static void onRegistered(String androidId, String deviceId, CountDownLatch done,
                                    Device device)
   {
      Log.i(TAG, "Registered");

      PrefsStore.putString("gcm_device_id", androidId);
      PrefsStore.putString("gcm_reg_id", deviceId);

      done.countDown();
   }

   /**
    * Also counts down, so the waiting thread is released. Nothing is saved, so isDeviceRegistered
    * stays false and a later settings success tries again.
    */
   private static void onRegistrationError(CountDownLatch done, VolleyError error)
   {
      Log.e(TAG, "Error registering", error);
      done.countDown();
   }

   /**
    * Needs a connected activity. If updates already run, a pending callback is ended instead of
    * requesting updates twice.
    */
   private void startLocationUpdates()
   {
      if(isConnected())
      {
         if(locationClient == null)
         {
            Log.i(TAG, "Start updates");
            locationClient = LocationServices.getFusedLocationProviderClient(activity);

            Task<Void> task = locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            task.addOnCompleteListener(activity, LocationController::logLocationUpdate);

            // The 5000 ms timeout is armed only when a caller is waiting on a callback.
            if(callback != null)
               handler.postDelayed(timeoutRunnable, 5000);
         }
         else if(callback != null)
         {
            Log.i(TAG, "Updates already started");
            callback.onFailed();
            callback = null;
         }
      }
      else
      {
         Log.w(TAG, "Not connected on start");
      }
   }

   /**
    * Fires 5 seconds after updates start unless a location result removed it first.
    */
   private void onLocationTimeout()
   {
      Log.i(TAG, "Runnable timeout");

      if(callback != null)
      {
         callback.onFailed();
         callback = null;
      }
      else
      {
         Log.w(TAG, "Runnable called with no callback");
      }
   }

   private static void logLocationUpdate(Task<Void> task)
   {
      Log.i(TAG, "Update request " + task.isSuccessful());
   }

   /**
    * Start of the request chain. With permission granted it checks settings. Without permission it
    * acts only when a callback is set, showing the rationale or asking directly; otherwise nothing
    * happens.
    */
   private void checkLocationPermission()
   {
      if(isConnected())
      {
         if(ContextCompat.checkSelfPermission(
               activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
               PackageManager.PERMISSION_GRANTED)
         {
            Log.i(TAG, "Have permission, check settings");

            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest);

            task.addOnCompleteListener(activity, settingsCallback);
         }
         else if(callback != null)
         {
            Log.i(TAG, "No permissions, check rationale");

            lastLocation = null;
            // True after the user has refused once, not permanently. The explanation dialog then
            // comes before the next request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                  activity, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
               if(!permissionRequested)
               {
                  Log.i(TAG, "Explain location");

                  // Stored so that disconnect can dismiss it if the activity leaves first.
                  dialog = new AlertDialog.Builder(activity).
                        setMessage(R.string.alert_permission_location).
                        setPositiveButton(android.R.string.ok, this::onRationaleAccepted).
                        setOnCancelListener(this::onRationaleCancelled).
                        create();

                  dialog.setOnDismissListener(this::onDialogDismissed);
                  dialog.show();
               }
            }
            else
            {
               if(!permissionRequested)
               {
                  Log.i(TAG, "Request permission");

                  permissionRequested = true;
                  ActivityCompat.requestPermissions(
                        activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
               }
            }
         }
      }
      else
      {
         Log.w(TAG, "Not connected on init");
      }
   }

   /**
    * registering is checked first, so a second settings success while a task runs only logs a
    * warning.
    */
   private void registerDeviceIfNeeded()
   {
      if(!registering)
      {
         if(!isDeviceRegistered())
         {
            registering = true;
            registerInBackground();
         }
      }
      else
      {
         Log.w(TAG, "Already registering device");
      }
   }

   /**
    * Returns the live list, not a copy, so callers see later additions and trims.
    */
   ArrayList<String> getRecentMessages()
   {
      return recentMessages;
   }

   public Location getLastLocation()
   {
      return lastLocation;
   }

   public int getMessageCount()
   {
      return messageCount;
   }

   /**
    * Replaces any earlier callback without calling it.
    */
   public void requestLocation(FailureCallback failureCallback)
   {
      callback = failureCallback;
      checkLocationPermission();
   }

   /**
    * Local broadcasts stay inside the app process; the caller unregisters through
    * LocalBroadcastManager.
    */
   public static void registerReceiver(Context context, ActionReceiver actionReceiver)
   {
      IntentFilter filter = new IntentFilter(Intents.ACTION_GCM_RECEIVED);
      LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, filter);
   }

   static void sendUpdateBroadcast()
   {
      Intent intent = new Intent(Intents.ACTION_GCM_RECEIVED);
      LocalBroadcastManager.getInstance(RkApplication.getInstance()).sendBroadcast(intent);
   }

   /**
    * Returns true when the result was for request code 11, telling the activity it was handled
    * here.
    */
   public boolean onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if(requestCode == 11)
      {
         if(resultCode == Activity.RESULT_OK)
         {
            Log.i(TAG, "Settings granted");
            // This path only starts updates; unlike the settings-success path, it doesn't call
            // registerDeviceIfNeeded.
            startLocationUpdates();
         }
         else
         {
            if(callback != null)
            {
               Log.i(TAG, "Settings denied");

               lastLocation = null;
               callback.onFailed();
               callback = null;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * grantResults can be empty when the permission prompt was interrupted, and that case is
    * treated as a denial. On a grant, the chain restarts at the permission check and moves on to
    * settings.
    */
   public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
                                             int[] grantResults)
   {
      if(requestCode == 10)
      {
         permissionRequested = false;

         if(grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            Log.i(TAG, "Location permission granted");
            checkLocationPermission();
         }
         else
         {
            if(callback != null)
            {
               Log.i(TAG, "Location permission denied");
               callback.onFailed();
               callback = null;
            }
         }

         return true;
      }

      return false;
   }

   public void clearMessages()
   {
      recentMessages.clear();
      messageCount = 0;
   }

   void addMessage(String message)
   {
      // Trims from the front, so the sixth message added removes the oldest one and the list stays
      // at five.
      recentMessages.add(message);

      if(recentMessages.size() > 5)
         recentMessages.remove(0);

      messageCount++;
   }

   /**
    * finishActivity(11) closes a settings dialog started with code 11. The timeout is removed and
    * the callback dropped without being called.
    */
   public void finishActivityIfCurrent(Activity deadActivity)
   {
      if(activity != null && activity == deadActivity)
      {
         activity.finishActivity(11);
         handler.removeCallbacks(timeoutRunnable);
         callback = null;
      }
   }

   /**
    * Connecting a different activity first disconnects the old one; connecting the same activity
    * again only logs a warning.
    */
   public void connect(Activity newActivity)
   {
      if(isConnected())
      {
         if(activity == newActivity)
         {
            Log.w(TAG, "Already connected");
         }
         else
         {
            Log.w(TAG, "Connecting new while connected");
            disconnect(activity);
         }
      }

      if(!isConnected())
      {
         Log.i(TAG, "Connecting");
         activity = newActivity;
      }
   }

   /**
    * Only the connected activity can disconnect. Updates are stopped and any dialog dismissed
    * before the activity reference is cleared.
    */
   public void disconnect(Activity newActivity)
   {
      if(activity != null)
      {
         if(activity == newActivity)
         {
            Log.i(TAG, "Disconnecting");

            if(locationClient != null)
            {
               locationClient.removeLocationUpdates(locationCallback);
               locationClient = null;
            }

            if(dialog != null)
            {
               dialog.dismiss();
               dialog = null;
            }

            activity.finishActivity(11);
            // Besides finishing code 11 again, this removes the timeout and drops the callback
            // without calling it.
            finishActivityIfCurrent(newActivity);

            lastLocation = null;
            activity = null;
         }
         else
         {
            Log.w(TAG, "Disconnecting unconnected activity");
         }
      }
      else
      {
         Log.w(TAG, "Disconnecting when not connected");
      }
   }

   public void cancelNotifications()
   {
      NotificationManager manager =
            (NotificationManager)RkApplication.getInstance().
                  getSystemService(Context.NOTIFICATION_SERVICE);

      if(manager != null)
         manager.cancelAll();
   }

   /**
    * Deletes the push token, so no more messages are sent to this device until it registers again.
    */
   public void unregister()
   {
      try
      {
         InstanceID.getInstance(RkApplication.getInstance()).deleteToken(SENDER_ID, "GCM");
      }
      catch(IOException e)
      {
         // The error is only logged, so the caller can't tell whether the token was deleted.
         Log.e(TAG, "Exception unregistering", e);
      }
   }

   /**
    * synchronized, so the AsyncTask path and GcmUpdateService can't register at the same time. It
    * blocks until the server answers, which is why both callers run it on worker threads.
    */
   synchronized void registerDevice()
   {
      try
      {
         Log.i(TAG, "Registering");

         InstanceID instance = InstanceID.getInstance(RkApplication.getInstance());
         // getToken may call the network and throws IOException, which the outer catch logs.
         String deviceId = instance.getToken(SENDER_ID, "GCM");

         String androidId =
               Settings.Secure.getString(RkApplication.getInstance().getContentResolver(),
                                         Settings.Secure.ANDROID_ID);
         // A count of one, released by whichever of the success or error handlers runs.
         CountDownLatch done = new CountDownLatch(1);

         ApiRequest<Device> request =
               new DeviceRegisterRequest(androidId, deviceId,
                     value -> onRegistered(androidId, deviceId, done, value),
                     error -> onRegistrationError(done, error), null);

         Services.getSessionStore().add(request);

         try
         {
            done.await();
         }
         catch(InterruptedException e)
         {
            Log.w(TAG, "Get id interrupted", e);
            // On interrupt the request is cancelled, nothing is saved, and the next check treats
            // the device as unregistered.
            request.cancel();
         }
      }
      catch(IOException e)
      {
         Log.e(TAG, "Exception registering", e);
      }
   }
}
