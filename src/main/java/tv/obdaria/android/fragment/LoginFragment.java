/*
 * Collects a username and password and signs in through the AuthAccountManager from Services,
 * reporting to a LoginListener supplied by the host. A text watcher tells the host whether both
 * fields are filled so it can enable its submit action, and the host then calls login. login shows
 * the progress overlay and passes an inner LoginCallback. On error the callback restores input and
 * shows a dialog or inline error; on success it hands the resulting Intent to the listener.
 */
package tv.obdaria.android.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import accountauth.AuthAccountManager;

import app.api.AppUtils;

import app.clip.Intents;
import app.clip.Services;

import links.WebLinks;

import tv.obdaria.android.R;

public final class LoginFragment extends BaseListFragment
{
    private static final String logTag = AppUtils.buildLogTag(LoginFragment.class);
    private LoginCallback loginCallback;

    private EditText usernameField;
    private EditText passwordField;
    private TextView forgotText;

    private TextView errorText;
    private FrameLayout progressLayout;

    private LoginListener loginListener;
    private AuthAccountManager sessionManager;

    /**
     * Host callbacks. setLoginListener must be called before any typing or login result, since the
     * listener is called without a null check.
     */
    public interface LoginListener
    {
        public void onLoginError();

        public void onLoginSuccess(Intent intent);

        public void onFormValidChanged(boolean validForm);
    }

    private void onForgotClicked(View view)
    {
        final Intent forgotIntent = Intents.webIntent(WebLinks.forgotPasswordUrl());
        startActivity(forgotIntent);
    }

    /**
     * true hides the progress overlay and enables input; false shows it and disables input. login
     * passes false and onError passes true.
     */
    private void setLoading(boolean active)
    {
        progressLayout.setVisibility(active ? View.GONE : View.VISIBLE);
        usernameField.setEnabled(active);
        passwordField.setEnabled(active);
        forgotText.setEnabled(active);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // An existing account pre-fills the username and locks it, so only the password can be
        // edited.
        sessionManager = Services.getUserSettings();
        final AuthAccountManager.AccountInfo accountInfo = sessionManager.getAccountInfo();
        if (accountInfo != null)
        {
            usernameField.setText(accountInfo.accountName);
            usernameField.setEnabled(false);
        }

        final TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // The form is valid only when both trimmed fields are non-empty, so whitespace
                // alone counts as empty. Any edit also hides the last error.
                final String usernameText = usernameField.getText().toString().trim();
                final String passwordText = passwordField.getText().toString().trim();

                loginListener.onFormValidChanged(!usernameText.isEmpty() && !passwordText.isEmpty());
                errorText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        };

        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        final LoginFragment fragment = this;
        forgotText.setOnClickListener(v -> fragment.onForgotClicked(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View baseView = inflater.inflate(R.layout.fragment_login, container, false);

        usernameField = (EditText) baseView.findViewById(R.id.edit_username);
        passwordField = (EditText) baseView.findViewById(R.id.edit_password);
        forgotText = (TextView) baseView.findViewById(R.id.text_forgot);

        errorText = (TextView) baseView.findViewById(R.id.text_error);
        progressLayout = (FrameLayout) baseView.findViewById(R.id.layout_progress);

        return baseView;
    }

    /** Login to the account with the entered information */
    public void login()
    {
        errorText.setVisibility(View.INVISIBLE);
        setLoading(false);

        // Both values are trimmed before sending, the password included, matching the validity
        // check in the text watcher.
        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString().trim();

        // Kept in a field so onDestroy can detach it while the login is pending.
        loginCallback = new LoginCallback();
        sessionManager.login(username, password, loginCallback);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The field is non-null only while a login is pending, because both result methods clear
        // it.
        if (loginCallback != null) {
            loginCallback.detach();
        }
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    private class LoginCallback extends AuthAccountManager.LoginCallback
    {
        @Override
        public void onError(int reason)
        {
            Log.e(logTag, "Error logging in " + reason);
            // Cleared so onDestroy has nothing to detach once a result has arrived.
            loginCallback = null;

            loginListener.onLoginError();

            setLoading(true);
            // 12: user blocked, 11: email not verified
            if (reason == 12 || reason == 11)
            {
                // Blocked and unverified accounts get a dialog with a matching message; every
                // other reason shows the inline error text.
                new AlertDialog.Builder(getActivity())
                        .setMessage(reason == 12 ? R.string.alert_user_blocked : R.string.alert_unverified_email)
                        .setNegativeButton(android.R.string.ok, null)
                        .show();
            }
            else {
                errorText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The progress overlay stays visible on success; the listener decides what to do with the
         * returned Intent.
         */
        @Override
        public void onSuccess(Intent intent)
        {
            loginCallback = null;
            loginListener.onLoginSuccess(intent);
        }

    }

}
