/*
 * Lets the user edit their display name, username and avatar, and submits the changes. The profile
 * comes from saved state or a CurrentProfileRequest and fills the fields; only after that are text
 * watchers attached. From then on every edit sets the edited flag and recomputes whether submit is
 * allowed, which the host learns through ProfileEditListener. Username edits are debounced on a
 * main-thread handler and checked with the server before submit can be enabled. The host calls
 * saveProfile, which sends name and username; on success it uploads any locally chosen avatar,
 * renames the account if the username changed, and saves the returned profile.
 */
package tv.obdaria.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.api.AppUtils;
import app.api.AvatarHelper;
import app.clip.Intents;
import app.clip.Services;

import api.request.CurrentProfileRequest;
import api.request.ProfileUpdateRequest;
import api.request.RegisterUsernameRequest;

import broadcast.Broadcaster;

import errors.ApiErrors;

import host.BaseActivity;

import model.Profile;

import com.android.volley.VolleyError;

import java.util.Objects;

import tv.obdaria.android.R;
import tv.obdaria.android.activity.ChangePasswordActivity;
import tv.obdaria.android.view.CircularNetworkImageView;
import tv.obdaria.android.view.ClearableEditText;

public final class EditProfileFragment extends BaseListFragment {

	private static final String TAG = AppUtils.buildLogTag(EditProfileFragment.class);

	/**
	 * Callback to the host: onSubmitStateChanged carries whether saving is allowed right now, and
	 * onSaveResult reports how a saveProfile call ended.
	 */
	public interface ProfileEditListener {

		void onSubmitStateChanged(boolean enabled);

		void onSaveResult(boolean success);

	}

	/**
	 * Posts UsernameCheckRunnable on the main looper; it is created in onCreate, and its pending
	 * callback is removed in onDestroy.
	 */
	private Handler handler;
	private UsernameCheckRunnable usernameCheckRunnable;
	private Profile.ProfileChangeListener profileChangeListener;

	/**
	 * Pause, read from resources in onAttach, that must pass after the last username keystroke
	 * before the availability request is sent.
	 */
	private int searchDelayMillis;

	private CircularNetworkImageView avatarView;
	private ClearableEditText nameField;
	private ClearableEditText usernameField;
	private ProgressBar progressBar;
	private TextView emailView;
	private TextView passwordView;
	private TextView usernameErrorView;

	private ProfileEditListener editListener;

	/**
	 * Local image chosen through the picker, stored with its type; when set it takes the place of
	 * the server avatar in the view and is uploaded after a successful save.
	 */
	private Uri imageUri;
	private String imageType;
	/**
	 * Starts true so an untouched username does not block submit; only checkUsername and its two
	 * request callbacks change it.
	 */
	private boolean usernameValid = true;
	/**
	 * Set by any change to the name, the username or the avatar; submit stays disabled while it is
	 * false.
	 */
	private boolean edited = false;

	private Profile profile;
	private AvatarHelper.PictureChooser imagePicker;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The profile, the chosen image and the edited flag survive recreation, so a restored
		// fragment shows the same pending edits without reloading.
		outState.putParcelable("profile", profile);
		outState.putParcelable("image", imageUri);
		outState.putString("type", imageType);
		outState.putBoolean("edited", edited);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		avatarView.setDefaultImageResId(R.drawable.icon_upload_photo);

		if(savedInstanceState != null) {
			profile = savedInstanceState.getParcelable("profile");
			imageUri = savedInstanceState.getParcelable("image");
			imageType = savedInstanceState.getString("type");
			edited = savedInstanceState.getBoolean("edited");
		}

		// Redraws a previously chosen local image; otherwise the URL is cleared so the upload
		// placeholder set above shows until populateFields applies the profile avatar.
		if(imageUri != null) {
			setAvatarImage(imageUri, imageType);
		} else {
			avatarView.setImageUrl(null);
		}

		// A restored profile is shown directly; only a fresh fragment fetches it from the server.
		if(profile != null) {
			populateFields(profile);
		} else {
			loadProfile();
		}

		// onAvatarClick disables the form before opening the picker, and both callbacks enable it
		// again; only a chosen image counts as an edit.
		imagePicker = new AvatarHelper.PictureChooser(this, new AvatarHelper.PictureChooser.ChooserCallback() {

			@Override
			public void onImageChosen(Uri uri, String type) {
				setFormEnabled(true);
				setAvatarImage(uri, type);
				edited = true;
				updateSubmitState();
			}

			@Override
			public void onCancelled() {
				setFormEnabled(true);
			}

		});

		avatarView.setOnClickListener(this::onAvatarClick);
		passwordView.setOnClickListener(this::onChangePasswordClick);
		emailView.setOnClickListener(this::onProfileLinkClick);

		// The null check means a recreated view does not register a second listener for the same
		// fragment instance.
		if(profileChangeListener == null) {
			profileChangeListener = new Profile.ProfileChangeListener() {

				@Override
				public void onProfileChanged(Profile profile) {
					// Accepts broadcast changes only for the profile being edited, matched by id;
					// the fields already on screen are not refreshed.
					if(EditProfileFragment.this.profile != null &&
							EditProfileFragment.this.profile.id == profile.id) {
						EditProfileFragment.this.profile = profile;
					}
				}

			};

			Profile.addListener(getActivity(), profileChangeListener);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker gets the result first and returns true when it consumed it; any other result
		// goes to the base class.
		if(!imagePicker.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		searchDelayMillis = getResources().getInteger(R.integer.search_delay_millis);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler(Looper.getMainLooper());
		usernameCheckRunnable = new UsernameCheckRunnable();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);

		avatarView = (CircularNetworkImageView)view.findViewById(R.id.image_avatar);
		nameField = (ClearableEditText)view.findViewById(R.id.edit_name);
		usernameField = (ClearableEditText)view.findViewById(R.id.edit_username);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		emailView = (TextView)view.findViewById(R.id.text_email);
		passwordView = (TextView)view.findViewById(R.id.text_password);
		usernameErrorView = (TextView)view.findViewById(R.id.text_username_error);

		return view;
	}

	public void setEditListener(ProfileEditListener editListener) {
		this.editListener = editListener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(profileChangeListener != null) {
			Broadcaster.getInstance(requireActivity())
					.unregisterReceiver(profileChangeListener);
		}

		// Drops a pending username check so it does not run after the fragment is destroyed.
		handler.removeCallbacks(usernameCheckRunnable);
	}

	/**
	 * Called by the host; the form stays disabled with the progress bar shown until
	 * onProfileUpdated or onProfileUpdateFailed runs.
	 */
	public void saveProfile() {
		progressBar.setVisibility(View.VISIBLE);
		setFormEnabled(false);

		String name = nameField.getText().toString().trim();
		String username = usernameField.getText().toString().trim();

		// The third and fourth arguments are null here, while FavoriteNetworksListFragment passes
		// its favorite ids as the third. The trimmed username is captured so onProfileUpdated can
		// compare it with the old one.
		submitRequest(new ProfileUpdateRequest(name,
				username,
				null,
				null,
				updatedProfile -> onProfileUpdated(username, updatedProfile),
				this::onProfileUpdateFailed,
				(BaseActivity)getActivity()));
	}

	public void setFormEnabled(boolean enabled) {
		avatarView.setEnabled(enabled);
		nameField.setEnabled(enabled);
		usernameField.setEnabled(enabled);
		emailView.setEnabled(enabled);
		passwordView.setEnabled(enabled);
	}

	/**
	 * All three conditions must hold. Example: edited is true and the username is available, but
	 * the name "  " trims to empty, so submit stays disabled.
	 */
	private void updateSubmitState() {
		if(editListener != null) {
			editListener.onSubmitStateChanged(
					edited &&
					usernameValid &&
					!nameField.getText().toString().trim().isEmpty());
		}
	}

	/**
	 * Empty input marks the username invalid without a request, and input equal to the current
	 * profile's username is valid without a request; any other input asks the server. Both colors
	 * are resolved up front so the callbacks can apply them.
	 */
	private void checkUsername(String username) {
		int entryTextColor = ContextCompat.getColor(requireContext(), R.color.grey_2);
		int errorTextColor = ContextCompat.getColor(requireContext(), R.color.red);

		if(!TextUtils.isEmpty(username)) {
			if(profile == null ||
					!username.equals(profile.username)) {
				startRequest(new RegisterUsernameRequest(
						username,
						result -> onUsernameAvailable(entryTextColor, result),
						error -> onUsernameCheckError(errorTextColor, entryTextColor, error)));
			} else {
				usernameValid = true;
				usernameErrorView.setVisibility(View.GONE);
				usernameField.setTextColor(entryTextColor);
				updateSubmitState();
			}
		} else {
			usernameValid = false;
			usernameErrorView.setVisibility(View.GONE);
			usernameField.setTextColor(entryTextColor);
			updateSubmitState();
		}
	}

	private void onUsernameAvailable(int entryTextColor, Void result) {
		usernameValid = true;
		usernameErrorView.setVisibility(View.GONE);
		usernameField.setTextColor(entryTextColor);
		updateSubmitState();
	}

	private void onUsernameCheckError(int errorTextColor, int entryTextColor, VolleyError error) {
		// Only error code 4 marks the username as rejected and shows the error; any other failure
		// counts as valid, so it does not block submit.
		if(ApiErrors.errorCode(error) == 4) {
			usernameValid = false;
			usernameErrorView.setVisibility(View.VISIBLE);
			usernameField.setTextColor(errorTextColor);
		} else {
			usernameValid = true;
			usernameErrorView.setVisibility(View.GONE);
			usernameField.setTextColor(entryTextColor);
		}
		updateSubmitState();
	}

	private void onProfileLoaded(Profile profile) {
		progressBar.setVisibility(View.GONE);
		setFormEnabled(true);
		populateFields(profile);
	}

	/**
	 * With no profile there is nothing to edit, so the host activity is closed.
	 */
	private void onProfileLoadFailed(VolleyError error) {
		Log.e(TAG, "Error loading profile", error);
		AppUtils.showShortToast(R.string.toast_load_profile_failed);
		requireActivity().finish();
	}

	private void onAvatarClick(View v) {
		setFormEnabled(false);
		imagePicker.showPicker();
	}

	private void onChangePasswordClick(View v) {
		startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
	}

	private void onProfileLinkClick(View v) {
		Intent intent = Intents.changeEmailIntent(profile);
		startActivity(intent);
	}

	private void onProfileUpdated(String newUsername, Profile updatedProfile) {
		progressBar.setVisibility(View.GONE);
		setFormEnabled(true);
		// Must run before profile is replaced on the next line, because the comparison is against
		// the username the edit started from.
		boolean usernameChanged = !profile.username.equals(newUsername);
		profile = updatedProfile;

		// The avatar is uploaded separately, after the profile update has succeeded, and only when
		// a local image was chosen.
		if(imageUri != null) {
			AvatarHelper.uploadAvatar(imageUri, imageType);
		}

		if(usernameChanged) {
			Services.getUserSettings()
					.renameAccount(newUsername);
		}

		if(editListener != null) {
			editListener.onSaveResult(true);
		}

		// The returned profile is saved after the host has been told the save succeeded.
		updatedProfile.save();
	}

	private void onProfileUpdateFailed(VolleyError error) {
		Log.e(TAG, "Error updating profile", error);
		progressBar.setVisibility(View.GONE);
		setFormEnabled(true);
		AppUtils.showShortToast(R.string.toast_update_profile_failed);

		if(editListener != null) {
			editListener.onSaveResult(false);
		}
	}

	/**
	 * The form stays disabled until onProfileLoaded enables it; onProfileLoadFailed closes the
	 * activity instead.
	 */
	private void loadProfile() {
		progressBar.setVisibility(View.VISIBLE);
		setFormEnabled(false);

		startRequest(new CurrentProfileRequest(
				this::onProfileLoaded,
				this::onProfileLoadFailed,
				(BaseActivity)getActivity()));
	}

	private void setAvatarImage(Uri image, String type) {
		imageUri = image;
		imageType = type;

		// Decodes the image scaled to a square whose sides equal the avatar-upload dimension, and
		// puts the bitmap straight into the view rather than loading it from a URL.
		int imageSize = getResources().getDimensionPixelSize(R.dimen.image_avatar_upload);
		Bitmap b = AvatarHelper.decodeSampledBitmap(imageUri, imageSize, imageSize, true);
		avatarView.setImageBitmapDirect(b);
	}

	/**
	 * The fields are filled before the watchers are attached, so the initial text does not set
	 * edited or start a username check. Each call adds another pair of watchers.
	 */
	private void populateFields(Profile profile) {
		this.profile = profile;
		nameField.setText(profile.name);
		usernameField.setText(this.profile.username);

		// A locally chosen image takes priority over the server avatar. A default-avatar URL falls
		// back to the upload placeholder. avatarOriginal must not be null here, or requireNonNull
		// throws.
		if(imageUri == null &&
				!Objects.requireNonNull(this.profile.avatarOriginal)
						.toString()
						.contains("default_avatar")) {
			avatarView.setProfile(this.profile);
		}

		usernameField.addTextChangedListener(new UsernameWatcher());
		nameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				edited = true;
				updateSubmitState();
			}

		});
	}

	/**
	 * One instance is reused for every check; afterTextChanged stores the latest username in it
	 * before posting, so only the last value typed is checked.
	 */
	private class UsernameCheckRunnable implements Runnable {

		public String username;

		@Override
		public void run() {
			checkUsername(username);
		}

	}

	private class UsernameWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		@SuppressLint("DefaultLocale")
		public void afterTextChanged(Editable s) {
			// Each keystroke cancels the pending check and restarts the delay. For example, typing
			// "ab" and then "abc" within searchDelayMillis sends one request, for "abc". An entry
			// that is empty after trimming is checked at once and marked invalid.
			edited = true;
			handler.removeCallbacks(usernameCheckRunnable);
			String username = s.toString()
					.toLowerCase()
					.trim();
			usernameCheckRunnable.username = username;
			// Delay the availability check until typing pauses
			if(username.isEmpty()) {
				checkUsername(null);
			} else {
				handler.postDelayed(usernameCheckRunnable, searchDelayMillis);
			}
		}

	}

}
