/*
 * Runs a sign-up form for a plain email/password account or a Facebook or Twitter account, and
 * reports to a host AccountListener whether it can be submitted. Each edit to name, email or
 * password recomputes the submit state. Username edits are debounced through a main-thread Handler
 * and checked against the server first. For a social provider, the host supplies credentials
 * through onCredentialsReceived, which fills the form from the Graph API or a Twitter
 * verify-credentials request. submitRegistration hands the form to AuthAccountManager with an
 * AccountCreateCallback, and a successful creation then fetches or uploads the chosen avatar.
 * setListener must run before setProvider and before any edit, because listener is used without a
 * null check.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import accountauth.AuthAccountManager;
import accountauth.AuthAccountManager.ProfileCallback;

import errors.ApiErrors;

import api.request.RegisterUsernameRequest;
import api.request.VerifyCredentialsRequest;

import app.api.AppUtils;
import app.api.AvatarHelper;
import app.api.AvatarHelper.PictureChooser;

import app.clip.Services;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;

import model.TwitterUser;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import tv.obdaria.android.R;
import tv.obdaria.android.view.CircularNetworkImageView;

/**
 * Network requests for the username check and Twitter verification go through the inherited
 * startRequest.
 */
public final class CreateAccountFragment extends BaseListFragment
{
    private static final String LOG_TAG = AppUtils.buildLogTag(CreateAccountFragment.class);

    /**
     * Each key below saves one field in onSaveInstanceState, and onViewCreated reads it back.
     */
    private static final String BUNDLE_IMAGE = "image";
    private static final String BUNDLE_TYPE = "type";

    private static final String BUNDLE_TOKEN = "token";
    private static final String BUNDLE_SECRET = "secret";

    private static final String BUNDLE_URL = "url";

    private static final String BUNDLE_SIGNUP_PENDING = "signup";

    private static final String BUNDLE_PROVIDER = "provider";

    private CircularNetworkImageView avatarImage;
    private EditText nameEdit;
    private EditText usernameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView usernameError;
    private TextView emailError;
    private TextView passwordError;
    private TextView termsText;
    private FrameLayout progressLayout;

    /**
     * One of the AccountProvider values. NONE means a password sign-up, which shows the password
     * field and requires it to be filled.
     */
    private int provider = AccountProvider.NONE;
    /**
     * Starts false and is set only by a username check result or by clearing the field, and submit
     * stays disabled while it is false.
     */
    private boolean usernameAvailable = false;
    /**
     * Set when account creation fails with expired credentials, so the next onCredentialsReceived
     * resubmits instead of refetching the profile.
     */
    private boolean signupPending = false;

    private AccountListener listener;
    private PictureChooser socialLoginHelper;

    /**
     * A locally picked avatar (imageUri with its MIME type) or a remote one (imageUrl); where both
     * are set, onViewCreated and onSuccess use imageUrl.
     */
    private Uri imageUri;
    private String imageType;
    private String imageUrl = null;
    /**
     * Provider credentials from onCredentialsReceived, used by the Twitter verify request and by
     * createSocialProfile.
     */
    private String token;
    private String secret;

    private Handler handler;
    /**
     * Read from a resource in onAttach; the username search waits this long after the last
     * keystroke.
     */
    private int searchDelayMillis;
    /**
     * A single reusable task; its query is overwritten before each post so removeCallbacks can
     * cancel the pending one.
     */
    private UsernameSearchTask searchTask;
    /**
     * Holds the in-flight creation callback so onDestroy can detach it; it is cleared once the
     * callback reports a result.
     */
    private ProfileCallback createCallback;

    public interface AccountListener
    {
        /**
         * resetSession is true after rejected or expired credentials, and false when the provider
         * login is only being started or more permissions are needed.
         */
        void onProviderRetry(int retryProvider, boolean resetSession);

        void onSubmitEnabledChanged(boolean enabled);

        void onAccountCreated(Intent extras);
        void onRegistrationFailed();
    }

    public interface AccountProvider
    {
        int NONE = 0;
        int FACEBOOK = 1;
        int TWITTER = 2;
    }

    /**
     * Codes passed to ProfileCallback.onError that get special handling. Any other code shows a
     * generic toast.
     */
    public interface ErrorCodes
    {
        /**
         * The server reports a taken username here as 2, while the username check request reports
         * it as 4 in onUsernameCheckFailed.
         */
        int USERNAME_EXISTS_ERROR = 2;
        int EMAIL_EXISTS_ERROR = 3;
        int EXPIRED_CREDENTIALS = 6;
    }

    private class UsernameSearchTask implements Runnable
    {
        public String query;

        @Override
        public void run()
        {
            searchUsername(query);
        }
    }

    private class UsernameWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s)
        {
            // Cancelling before reposting gives the debounce: typing "a" then "ab" within the
            // delay produces one search, for "ab", once the delay has passed after the last key.
            handler.removeCallbacks(searchTask);

            // The query is lowercased and trimmed, so "  Bob " searches for "bob", while
            // submitRegistration sends the trimmed text without lowercasing it.
            String query = s.toString().toLowerCase().trim();
            searchTask.query = query;

            if (query.isEmpty())
            {
                // Clearing the field resets availability at once instead of waiting for the delay.
                searchUsername(null);
            }
            else
            {
                handler.postDelayed(searchTask, searchDelayMillis);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s,
                                      int start,
                                      int count,
                                      int after) {}

        @Override
        public void onTextChanged(CharSequence s,
                                  int start,
                                  int before,
                                  int count) {}
    }

    /**
     * Stores token and secret from the pair. A retry after an expired-credentials error submits
     * right away; otherwise the provider's profile prefills the form, and for NONE nothing further
     * happens.
     */
    public void onCredentialsReceived(Pair<String, String> credentials)
    {
        token = credentials.first;
        secret = credentials.second;

        if (signupPending)
        {
            signupPending = false;
            submitRegistration();
        }
        else if (provider == AccountProvider.FACEBOOK)
        {
            fetchFacebookUser();
        }
        else if (provider == AccountProvider.TWITTER)
        {
            fetchTwitterUser();
        }
    }

    private void applyTwitterUser(TwitterUser user)
    {
        Log.i(LOG_TAG, "Fetched TW user data");

        setFormEnabled(true);

        String url = TextUtils.isEmpty(user.profileImageUrl) || !user.profileImageUrl.startsWith("http://") ?
            user.profileImageUrl :
            user.profileImageUrl.replaceFirst("http://", "https://");

        nameEdit.setText(user.name);
        usernameEdit.setText(user.screenName);

        avatarImage.setImageUrl(url);

        // Kept so onSuccess fetches the avatar from this URL after the account is created.
        imageUrl = url;
    }

    private void onTwitterUserError(VolleyError e)
    {
        NetworkResponse response = e.networkResponse;

        // A 401 means the stored credentials were rejected, so the host redoes the provider login
        // with a session reset. Any other failure, including one with no response, shows a toast
        // and closes the activity.
        if (response != null && response.statusCode == 401)
        {
            Log.w(LOG_TAG, "Bad social credentials, reset");
            listener.onProviderRetry(provider, true);
        }
        else
        {
            Log.w(LOG_TAG, "Failed to fetch TW user data");

            AppUtils.showShortToast(R.string.toast_twitter_connect_failed);
            requireActivity().finish();
        }
    }

    private void onAvatarClick(View v)
    {
        // The form stays disabled while the picker is open, and both PictureChooser callbacks
        // re-enable it.
        setFormEnabled(false);
        socialLoginHelper.showPicker();
    }

    private void onEmailFocusChanged(View v, boolean hasFocus)
    {
        //  Validate once the field loses focus
        if (!hasFocus)
        {
            validateEmail();
        }
    }

    private void onPasswordFocusChanged(View v, boolean hasFocus)
    {
        //  Validate once the field loses focus
        if (!hasFocus)
        {
            validatePassword();
        }
    }

    private void onTermsClick(View v)
    {
        AppUtils.openUrlInBrowser(requireActivity(), getString(R.string.url_terms_of_service));
    }

    private boolean validateEmail()
    {
        // Matches the raw field text, whereas updateSubmitState matches the trimmed text.
        boolean isValid = Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches();

        if (!isValid)
        {
            emailError.setText(R.string.alert_email_invalid);
            emailError.setVisibility(View.VISIBLE);
            emailEdit.setTextColor(ContextCompat.getColor(requireContext(), R.color.red));
        }
        else
        {
            emailError.setVisibility(View.GONE);
            emailEdit.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_2));
        }

        return isValid;
    }

    private boolean validatePassword()
    {
        Resources r = getResources();
        String password = passwordEdit.getText().toString().trim();
        // The minimum comes from a resource and is also formatted into the error text. With a
        // minimum of 6, the trimmed password "abc" fails and "abcdef" passes.
        int minLength = r.getInteger(R.integer.min_password_length);
        boolean isValid = true;

        if (password.length() < minLength)
        {
            String error = getString(R.string.alert_password_length, minLength);
            passwordError.setText(error);
            passwordError.setVisibility(View.VISIBLE);
            passwordEdit.setTextColor(ContextCompat.getColor(requireContext(), R.color.red));
            isValid = false;
        }
        else
        {
            passwordError.setVisibility(View.GONE);
            passwordEdit.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_2));
        }

        return isValid;
    }

    private void setLocalImage(Uri path, String type)
    {
        imageUri = path;
        imageType = type;

        Resources r = getResources();
        int imageDimension = r.getDimensionPixelSize(R.dimen.image_avatar_upload);
        // Decodes a bitmap sampled to the upload avatar size instead of full resolution and shows
        // it directly.
        Bitmap bitmap = AvatarHelper.decodeSampledBitmap(path, imageDimension, imageDimension, true);

        avatarImage.setImageBitmapDirect(bitmap);
        // Clearing the URL makes onSuccess upload this local file instead of fetching a social
        // picture.
        imageUrl = null;
    }

    private void updatePasswordVisibility()
    {
        // A social sign-up has no password, so both the field and its error are hidden.
        int visibility = provider == AccountProvider.NONE ? View.VISIBLE : View.GONE;

        passwordEdit.setVisibility(visibility);
        passwordError.setVisibility(visibility);
    }

    /**
     * Submit is enabled only with a confirmed username, a non-empty name and username, and an
     * email that matches the pattern after trimming. A password is required only when provider is
     * NONE. The result is recomputed from every text watcher and every username check result.
     */
    private void updateSubmitState()
    {
        String name = nameEdit.getText().toString().trim();
        String username = usernameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();

        boolean isValid = usernameAvailable && Patterns.EMAIL_ADDRESS.matcher(email).matches() && !name.isEmpty() &&
            !username.isEmpty() && !email.isEmpty();

        isValid = isValid && (provider != AccountProvider.NONE || !password.isEmpty());
        listener.onSubmitEnabledChanged(isValid);
    }

    private void searchUsername(String query)
    {
        // Both colours are resolved once and captured by the request callbacks.
        int validColor = ContextCompat.getColor(requireContext(), R.color.grey_2);
        int invalidColor = ContextCompat.getColor(requireContext(), R.color.red);

        if (!TextUtils.isEmpty(query))
        {
            RegisterUsernameRequest request = new RegisterUsernameRequest(
                query,
                v -> onUsernameAvailable(validColor, v),
                e -> onUsernameCheckFailed(invalidColor, validColor, e));

            startRequest(request);
        }
        else
        {
            // An empty query makes no request and counts the username as unavailable.
            usernameAvailable = false;
            usernameError.setVisibility(View.GONE);
            usernameEdit.setTextColor(validColor);
            updateSubmitState();
        }
    }

    private void fetchFacebookUser()
    {
        Log.i(LOG_TAG, "Fetch FB user data");
        setFormEnabled(false);
        // Asks for id, name and email with the current Facebook token, and onFacebookGraphResult
        // gets the result. The form stays disabled until that succeeds.
        GraphRequest request = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken(),
            (object, response) -> onFacebookGraphResult(object, response));

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");

        request.setParameters(parameters);
        request.executeAsync();
    }

    private void fetchTwitterUser()
    {
        Log.i(LOG_TAG, "Fetch TW user data");
        setFormEnabled(false);
        // Sends the stored token and secret. A success prefills the form through applyTwitterUser,
        // and a failure goes to onTwitterUserError.
        startRequest(new VerifyCredentialsRequest(token, secret, u -> applyTwitterUser(u), e -> onTwitterUserError(e)));
    }

    private void onUsernameAvailable(int validColor, Void v)
    {
        usernameAvailable = true;
        usernameError.setVisibility(View.GONE);
        usernameEdit.setTextColor(validColor);
        updateSubmitState();
    }

    private void onUsernameCheckFailed(int invalidColor, int validColor, VolleyError e)
    {
        int errorCode = ApiErrors.errorCode(e);
        // Only server code 4 marks the name as taken. Any other failure, such as a network error,
        // leaves usernameAvailable true so submit is not blocked.
        boolean isUsernameTaken = errorCode == 4;

        usernameAvailable = !isUsernameTaken;
        usernameError.setVisibility(isUsernameTaken ? View.VISIBLE : View.GONE);
        usernameEdit.setTextColor(isUsernameTaken ? invalidColor : validColor);
        updateSubmitState();
    }

    /**
     * With no error and an email, the form is filled. With no email, the email permission is
     * missing and the login is retried without a reset. A LOGIN_RECOVERABLE error retries with a
     * reset, and any other error shows a toast and closes the activity.
     */
    private void onFacebookGraphResult(JSONObject o, GraphResponse graphResponse)
    {
        FacebookRequestError error = Objects.requireNonNull(graphResponse).getError();

        if (error == null)
        {
            if (Objects.requireNonNull(o).has("email"))
            {
                try
                {
                    Log.i(LOG_TAG, "Fetched FB user data");

                    nameEdit.setText(o.getString("name"));
                    emailEdit.setText(o.getString("email"));
                    setFormEnabled(true);
                    // The email comes from Facebook and stays read-only, and setFormEnabled also
                    // keeps it disabled while provider is FACEBOOK.
                    emailEdit.setEnabled(false);

                    Profile profile = Profile.getCurrentProfile();

                    if (profile != null)
                    {
                        // Requests a 500 by 500 pixel profile picture, stored so onSuccess can
                        // fetch it after creation.
                        String imageUrl = profile.getProfilePictureUri(500, 500).toString();
                        avatarImage.setImageUrl(imageUrl);
                        this.imageUrl = imageUrl;
                    }
                    else
                    {
                        Log.w(LOG_TAG, "No profile");
                    }
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, "Error parsing FB user data", e);
                    AppUtils.showShortToast(R.string.toast_facebook_connect_failed);

                    Activity activity = getActivity();

                    if (activity != null)
                    {
                        activity.finish();
                    }
                }
            }
            else
            {
                Log.e(LOG_TAG, "No email permissions, refresh");
                listener.onProviderRetry(provider, false);
            }
        }
        else if (error.getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE)
        {
            Log.e(LOG_TAG, "Recoverable error, reset");
            listener.onProviderRetry(provider, true);
        }
        else
        {
            Log.e(LOG_TAG, "Failed to fetch FB user data");
            AppUtils.showShortToast(R.string.toast_facebook_connect_failed);

            Activity activity = getActivity();

            if (activity != null)
            {
                activity.finish();
            }
        }
    }

    /**
     * The email is checked first. A password sign-up also validates the password, and a social
     * sign-up sends token, secret and provider instead. A failed check reports
     * onRegistrationFailed and sends nothing.
     */
    public void submitRegistration()
    {
        if (validateEmail())
        {
            String name = nameEdit.getText().toString().trim();
            String username = usernameEdit.getText().toString().trim();
            String email = emailEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();

            AuthAccountManager am = Services.getUserSettings();
            // Each submission makes a new callback and stores it in createCallback so onDestroy
            // can detach it.
            ProfileCallback callback = createCallback = new AccountCreateCallback();

            if (provider == AccountProvider.NONE)
            {
                if (validatePassword())
                {
                    // The form stays disabled, with the progress overlay shown, until
                    // AccountCreateCallback re-enables it or the account is created.
                    setFormEnabled(false);
                    am.createProfile(name, username, email, password, callback);
                }
                else
                {
                    Log.w(LOG_TAG, "Register called with invalid password");
                    listener.onRegistrationFailed();
                }
            }
            else
            {
                setFormEnabled(false);
                am.createSocialProfile(name, username, email, token, secret, provider, callback);
            }
        }
        else
        {
            Log.w(LOG_TAG, "Register called with invalid email");
            listener.onRegistrationFailed();
        }
    }

    public void setFormEnabled(boolean enabled)
    {
        // The progress overlay is visible exactly while the form is disabled.
        progressLayout.setVisibility(enabled ? View.GONE : View.VISIBLE);

        avatarImage.setEnabled(enabled);
        nameEdit.setEnabled(enabled);
        usernameEdit.setEnabled(enabled);
        // For Facebook the email stays disabled even when the form is enabled, because it comes
        // from the Graph API.
        emailEdit.setEnabled(provider != AccountProvider.FACEBOOK && enabled);
        passwordEdit.setEnabled(enabled);
    }

    public void setListener(AccountListener listener)
    {
        this.listener = listener;
    }

    public void setProvider(int newProvider)
    {
        // Updates password visibility, then at once asks the host to start this provider's login
        // without resetting the session; this happens for NONE too.
        provider = newProvider;
        updatePasswordVisibility();
        listener.onProviderRetry(provider, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only non-view state is saved here; the fields' text is not put into this bundle.
        savedInstanceState.putParcelable(BUNDLE_IMAGE, imageUri);
        savedInstanceState.putString(BUNDLE_TYPE, imageType);
        savedInstanceState.putString(BUNDLE_TOKEN, token);
        savedInstanceState.putString(BUNDLE_SECRET, secret);
        savedInstanceState.putString(BUNDLE_URL, imageUrl);
        savedInstanceState.putBoolean(BUNDLE_SIGNUP_PENDING, signupPending);
        savedInstanceState.putInt(BUNDLE_PROVIDER, provider);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null)
        {
            imageUri = savedInstanceState.getParcelable(BUNDLE_IMAGE);
            imageType = savedInstanceState.getString(BUNDLE_TYPE);
            token = savedInstanceState.getString(BUNDLE_TOKEN);
            secret = savedInstanceState.getString(BUNDLE_SECRET);
            imageUrl = savedInstanceState.getString(BUNDLE_URL);
            signupPending = savedInstanceState.getBoolean(BUNDLE_SIGNUP_PENDING);
            provider = savedInstanceState.getInt(BUNDLE_PROVIDER);

            // After a restore the form is re-enabled, even if a request was running when the state
            // was saved.
            updatePasswordVisibility();
            setFormEnabled(true);
        }

        avatarImage.setDefaultImageResId(R.drawable.icon_upload_photo);

        // The avatar comes from the URL if set, otherwise from the local URI, otherwise the
        // default upload icon.
        if (imageUrl != null)
        {
            avatarImage.setImageUrl(imageUrl);
        }
        else if (imageUri != null)
        {
            setLocalImage(imageUri, imageType);
        }
        else
        {
            avatarImage.setImageUrl(null);
        }

        // Rebuilt with each view, and onActivityResult passes picker results to it.
        socialLoginHelper = new PictureChooser(
            this,
            new PictureChooser.ChooserCallback()
            {
                @Override
                public void onCancelled()
                {
                    setFormEnabled(true);
                }

                @Override
                public void onImageChosen(Uri path, String type)
                {
                    setFormEnabled(true);
                    setLocalImage(path, type);
                }
            });

        avatarImage.setOnClickListener(v -> onAvatarClick(v));

        TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                updateSubmitState();
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {}

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {}
        };

        nameEdit.addTextChangedListener(watcher);
        // The username has its own debounced watcher, and its submit state is refreshed from the
        // search result instead of on each keystroke.
        usernameEdit.addTextChangedListener(new UsernameWatcher());
        emailEdit.addTextChangedListener(watcher);
        emailEdit.setOnFocusChangeListener((v, hasFocus) -> onEmailFocusChanged(v, hasFocus));
        passwordEdit.addTextChangedListener(watcher);
        passwordEdit.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocusChanged(v, hasFocus));
        termsText.setOnClickListener(v -> onTermsClick(v));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The chooser returns false for results that are not its own, and only those go to the
        // superclass.
        if (!socialLoginHelper.onActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        searchDelayMillis = getResources().getInteger(R.integer.search_delay_millis);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so UsernameWatcher and onDestroy can use handler and
        // searchTask.
        handler = new Handler(Looper.getMainLooper());
        searchTask = new UsernameSearchTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        avatarImage = view.findViewById(R.id.image_avatar);
        nameEdit = view.findViewById(R.id.edit_name);
        usernameEdit = view.findViewById(R.id.edit_username);
        emailEdit = view.findViewById(R.id.edit_email);
        passwordEdit = view.findViewById(R.id.edit_password);
        usernameError = view.findViewById(R.id.text_username_error);
        emailError = view.findViewById(R.id.text_email_error);
        passwordError = view.findViewById(R.id.text_password_error);
        termsText = view.findViewById(R.id.text_terms);
        progressLayout = view.findViewById(R.id.layout_progress);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (createCallback != null)
        {
            // A creation still in flight has its callback detached, and any queued username search
            // is cancelled when the fragment is destroyed.
            createCallback.detach();
        }

        handler.removeCallbacks(searchTask);
    }

    /**
     * Receives the result of createProfile or createSocialProfile, then re-enables the form or
     * hands the created account to the host.
     */
    private class AccountCreateCallback extends ProfileCallback
    {
        @Override
        public void onError(int errorCode)
        {
            Log.i(LOG_TAG, "Error creating account " + errorCode);

            // Clears createCallback and resets every field colour and error, then marks only the
            // field named by the code.
            setFormEnabled(true);
            createCallback = null;
            listener.onRegistrationFailed();

            int black = ContextCompat.getColor(requireContext(), R.color.grey_2);
            int red = ContextCompat.getColor(requireContext(), R.color.red);

            usernameEdit.setTextColor(black);
            emailEdit.setTextColor(black);
            passwordEdit.setTextColor(black);

            usernameError.setVisibility(View.GONE);
            emailError.setVisibility(View.GONE);
            passwordError.setVisibility(View.GONE);

            switch (errorCode)
            {
                case ErrorCodes.USERNAME_EXISTS_ERROR:
                    usernameError.setVisibility(View.VISIBLE);
                    usernameEdit.setTextColor(red);
                    break;
                case ErrorCodes.EMAIL_EXISTS_ERROR:
                    emailError.setText(R.string.alert_email_unavailable);
                    emailError.setVisibility(View.VISIBLE);
                    emailEdit.setTextColor(red);
                    break;
                // Sets signupPending and asks the host to redo the provider login with a reset, so
                // the next onCredentialsReceived resubmits on its own.
                case ErrorCodes.EXPIRED_CREDENTIALS:
                    signupPending = true;
                    listener.onProviderRetry(provider, true);
                    break;
                default:
                    // Any code other than the three handled above only shows a generic toast.
                    AppUtils.showShortToast(R.string.toast_signup_failed);
            }
        }

        @Override
        public void onSuccess(Intent extras)
        {
            Log.i(LOG_TAG, "Account creation success");

            // A social picture URL is fetched, a locally picked image is uploaded, and with
            // neither no avatar call is made.
            if (imageUrl != null)
            {
                AvatarHelper.fetchAvatar(imageUrl);
            }
            else if (imageUri != null)
            {
                AvatarHelper.uploadAvatar(imageUri, imageType);
            }

            createCallback = null;
            listener.onAccountCreated(extras);
            // Refreshes the preference store after the host has been told the account exists.
            Services.getPreferenceStore().refresh(getActivity());
        }
    }
}
