/*
 * Builds the settings screen from an XML preference resource in onCreate, looks up each preference
 * by its string key, and attaches a change or click handler to it. The Facebook, Twitter and
 * Reddit switches only forward their new state to the SettingsListener the host supplies through
 * setListener. The host can push state back with the setXChecked methods. Turning notifications
 * off sends a device delete request, unregisters the location controller and removes the two
 * stored device ids. The time zone summary is kept equal to the label of the chosen entry.
 */
package tv.obdaria.android.fragment;

import app.api.AppUtils;
import app.api.PrefsStore;
import app.clip.Intents;
import app.clip.Services;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;

import api.request.DeleteDeviceRequest;

import com.android.volley.VolleyError;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

public final class SettingsFragment extends PreferenceFragment {
  /**
   * Implemented by the host; each method receives the switch's new checked state right after the
   * user flips it, before the preference stores the value.
   */
  public interface SettingsListener {
    void onRedditChanged(boolean enable);
    void onFacebookChanged(boolean enable);
    void onTwitterChanged(boolean enable);
  }

  private static final String TAG = AppUtils.buildLogTag(SettingsFragment.class);

  private SwitchPreference facebookPreference;
  private SwitchPreference twitterPreference;
  private SwitchPreference redditPreference;
  private CheckBoxPreference notificationsPreference;
  private ListPreference timeZonePreference;
  private Preference inviteFriendsPreference;
  private Preference rateAppPreference;
  private Preference aboutPreference;
  private Preference termsPreference;

  /**
   * Stays null until setListener is called, and the three social change handlers call it directly,
   * so the host must set it before the user can flip a switch.
   */
  private SettingsListener listener = null;

  /**
   * Runs all three steps without waiting for the server: the request finishes later through
   * onGcmDeleted or onGcmDeleteError, which only log, so the stored ids are removed whether or not
   * the delete succeeds.
   */
  private void unregisterGcm() {
    // The device is identified to the server by its ANDROID_ID.
    String deviceId = Settings.Secure.getString(RkApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

    // unregister from server
    Services.getSessionStore().add(new DeleteDeviceRequest(deviceId,
                                                               SettingsFragment::onGcmDeleted,
                                                               SettingsFragment::onGcmDeleteError, null));

    // unregister from google
    Services.getLocationController().unregister();

    // clear shared prefs
    PrefsStore.remove("gcm_device_id");
    PrefsStore.remove("gcm_reg_id");
  }

  private static void onGcmDeleted(Void response) {
    Log.i(TAG, "Gcm device deleted");
  }

  private static void onGcmDeleteError(VolleyError error) {
    Log.e(TAG, "Error deleting gcm device", error);
  }

  private boolean onTimeZoneChanged(Preference preference, Object value) {
    // findIndexOfValue maps the new stored value to its position in the entry values, and the
    // label at the same position in entries becomes the summary, so the two lists must stay
    // aligned; a value at index 2 shows entries[2].
    int index = timeZonePreference.findIndexOfValue((String) value);

    // update summary
    preference.setSummary(timeZonePreference.getEntries()[index].toString());
    // Returning true lets the preference store the new value; false would reject the change.
    return true;
  }

  private boolean onNotificationsChanged(Preference preference, Object value) {
    boolean enabled = (boolean) value;

    // Only switching off acts here; switching on just stores the new value.
    if (!enabled)
      unregisterGcm();

    return true;
  }

  private boolean onInviteFriendsClicked(Preference preference) {
    startActivity(Intents.inviteFriendsIntent());
    return true;
  }

  private static boolean onRateAppClicked(Preference preference) {
    AppUtils.openPlayStore();
    return true;
  }

  private boolean onFacebookChanged(Preference preference,
                                    Object value) {
    boolean enabled = (boolean) value;
    // The switch keeps the user's value whatever the host does with it; the host can set it back
    // with setFacebookChecked.
    listener.onFacebookChanged(enabled);
    return true;
  }

  private boolean onTwitterChanged(Preference preference,
                                   Object value) {
    boolean enabled = (boolean) value;
    listener.onTwitterChanged(enabled);
    return true;
  }

  private boolean onRedditChanged(Preference preference,
                                  Object value) {
    boolean enabled = (boolean) value;
    listener.onRedditChanged(enabled);
    return true;
  }

  private boolean onAboutClicked(Preference preference) {
    AppUtils.openUrlInBrowser(getActivity(), getString(R.string.url_about));
    return true;
  }

  private boolean onTermsClicked(Preference preference) {
    AppUtils.openUrlInBrowser(getActivity(), getString(R.string.url_terms_of_service));
    return true;
  }

  /**
   * Calling setChecked in code does not run the change listener, so the host is not told about its
   * own change.
   */
  public void setTwitterChecked(boolean enabled) {
    twitterPreference.setChecked(enabled);
  }

  public void updateFacebookSummary(boolean enabled) {
    // With the switch off, or with no stored account name, the summary is cleared to null.
    String accountName = enabled ? PrefsStore.getString("fb_page_account_name",
                                                        null)
        : null;
    facebookPreference.setSummary(accountName);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before any findPreference call, since the preferences only exist once the resource
    // is loaded.
    addPreferencesFromResource(R.xml.preference_settings);

    // time zone
    timeZonePreference = (ListPreference) findPreference(getString(R.string.preference_key_time_zone));
    timeZonePreference.setOnPreferenceChangeListener(this::onTimeZoneChanged);

    // update summary for time zone
    ListPreference pref = timeZonePreference;
    // The change listener fires only on user edits, so the summary for the already stored value is
    // set once here.
    pref.setSummary(pref.getEntries()[pref.findIndexOfValue(pref.getValue())]);

    // notifications
    notificationsPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_notifications));
    notificationsPreference.setOnPreferenceChangeListener(this::onNotificationsChanged);

    // invite friends
    inviteFriendsPreference = findPreference(getString(R.string.preference_key_invite_friends));
    inviteFriendsPreference.setOnPreferenceClickListener(this::onInviteFriendsClicked);

    // rate app
    rateAppPreference = findPreference(getString(R.string.preference_key_rate_app));
    rateAppPreference.setOnPreferenceClickListener(SettingsFragment::onRateAppClicked);

    // facebook
    facebookPreference = (SwitchPreference) findPreference(getString(R.string.preference_key_facebook));
    facebookPreference.setOnPreferenceChangeListener(this::onFacebookChanged);

    // Each creation matches the summary to the restored switch state.
    updateFacebookSummary(facebookPreference.isChecked());

    // twitter status
    twitterPreference = (SwitchPreference) findPreference(getString(R.string.preference_key_twitter));
    twitterPreference.setOnPreferenceChangeListener(this::onTwitterChanged);

    // reddit
    redditPreference = (SwitchPreference) findPreference(getString(R.string.preference_key_reddit));
    redditPreference.setOnPreferenceChangeListener(this::onRedditChanged);

    // about
    aboutPreference = findPreference(getString(R.string.preference_key_about));
    aboutPreference.setOnPreferenceClickListener(this::onAboutClicked);

    // terms
    termsPreference = findPreference(getString(R.string.preference_key_terms_of_service));
    termsPreference.setOnPreferenceClickListener(this::onTermsClicked);

    // remove debug category
    PreferenceCategory pc = (PreferenceCategory) findPreference(getString(R.string.preference_key_category_debug));
    // The debug category may be absent from the resource, hence the null check; when it is present
    // it is removed from the screen.
    if(pc != null)
      getPreferenceScreen().removePreference(pc);
  }

  /**
   * Unlike setTwitterChecked and setRedditChecked, this also refreshes the account name summary.
   */
  public void setFacebookChecked(boolean enabled) {
    facebookPreference.setChecked(enabled);
    updateFacebookSummary(enabled);
  }

  public void setListener(SettingsListener value) {
    listener = value;
  }

  public void setRedditChecked(boolean enabled) {
    redditPreference.setChecked(enabled);
  }
}
