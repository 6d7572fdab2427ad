/*
 * A two-field form that changes an account password: text watchers keep an optional
 * PasswordFormListener told whether both fields are non-blank, and leaving the new-password field
 * runs the local checks. submitPasswordChange runs those checks, then disables the fields, shows
 * progress and passes the trimmed passwords to the user-settings service with a
 * PasswordChangeCallback held in pendingCallback. That callback unlocks the form, maps the result
 * code to inline errors or toasts and reports the outcome to the listener. onDestroyView detaches
 * any callback still pending.
 */
package tv.obdaria.android.fragment;

import accountauth.AuthAccountManager;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.AppUtils;

import app.clip.Services;

import tv.obdaria.android.R;

/**
 * Display change password form for regular account.
 */

public final class ChangePasswordFragment extends BaseListFragment {
    private static final String TAG = AppUtils.buildLogTag(ChangePasswordFragment.class);


    /**
     * onSubmitEnabledChanged follows the field contents. onChangeFinished reports whether the
     * change request succeeded.
     */
    public interface PasswordFormListener {

        void onChangeFinished(boolean succeeded);
        void onSubmitEnabledChanged(boolean enabled);

    }



    /**
     * Both paths clear pendingCallback and re-enable the fields before any other UI update.
     */
    private class PasswordChangeCallback extends AuthAccountManager.PasswordCallback {

        @Override
        public void onSuccess() {

            progressBar.setVisibility(View.GONE);
            pendingCallback = null;
            setInputsEnabled(true);

            if (listener != null) {
                listener.onChangeFinished(true);
            }

        }

        @Override
        public void onError(int errorCode) {

            Log.e(TAG, "Error changing password " + errorCode);

            progressBar.setVisibility(View.GONE);
            pendingCallback = null;
            setInputsEnabled(true);

            // Codes 7, 8 and 10 show an inline error under the matching field; 9 and any other
            // code show a toast instead.
            switch (errorCode) {
                case 9: // not a password account
                    AppUtils.showShortToast(R.string.toast_non_password_account);
                    break;

                case 7: { // old password too short
                    int minPasswordLength = getResources().getInteger(R.integer.min_password_length);
                    oldPasswordError.setText(getString(R.string.alert_password_length, minPasswordLength));
                    oldPasswordError.setVisibility(View.VISIBLE);
                    break;
                }

                case 8: { // new password too short
                    int minPasswordLength = getResources().getInteger(R.integer.min_password_length);
                    newPasswordError.setText(getString(R.string.alert_password_length, minPasswordLength));
                    newPasswordError.setVisibility(View.VISIBLE);
                    break;
                }

                case 10: // new password equals old one
                    newPasswordError.setText(R.string.alert_password_equal);
                    newPasswordError.setVisibility(View.VISIBLE);
                    break;

                default:
                    AppUtils.showShortToast(R.string.toast_change_password_failed);
                    break;

             }

            // Failure is reported after the error UI is in place, for every code.
            if (listener != null) {
                listener.onChangeFinished(false);
            }

        }

    }


/*-------------------------------------------------------------------------- Fields ---------------------------------------------------------------------------------------*/
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private TextView oldPasswordError;
    private TextView newPasswordError;
    private ProgressBar progressBar;

    private PasswordFormListener listener;
    /**
     * Non-null only while a request is running; onDestroyView detaches it if the view goes away
     * first.
     */
    private PasswordChangeCallback pendingCallback;


/**--------------------------------------------------------------------------- Private Helper Methods -------------------------------------------------------------------------*/
    private void updateSubmitEnabled() {

        if (listener != null) {

            // True only when both fields contain something besides whitespace; length and equality
            // are left to validateInputs. Example: old "abc" and new "  " gives false.
            listener.onSubmitEnabledChanged(!oldPasswordField.getText().toString().trim().isEmpty()
                    && !newPasswordField.getText().toString().trim().isEmpty());

        }
    }


    private void onNewPasswordFocusChanged(View view, boolean focusGained) {
        // Runs the checks only when focus leaves the new-password field.
        if (!focusGained)
            validateInputs();
    }


    private void setInputsEnabled(boolean enabled) {
        oldPasswordField.setEnabled(enabled);
        newPasswordField.setEnabled(enabled);
    }



    /**
     * Clears both error labels, then runs the checks. Both checks write to newPasswordError, so
     * when both fail the equality message replaces the length message. An empty new password skips
     * the length check, but with an empty old password it still fails the equality check. Example:
     * with a minimum of 8, new "abc" gives the length error and false.
     */
    private boolean validateInputs() {

        boolean valid = true;
        oldPasswordError.setText("");
        oldPasswordError.setVisibility(View.GONE);
        newPasswordError.setText("");
        newPasswordError.setVisibility(View.GONE);

        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        int minPasswordLength = getResources().getInteger(R.integer.min_password_length);

        if (newPassword.length() > 0 && newPassword.length() < minPasswordLength) {
            valid = false;
            String errorMessage = getString(R.string.alert_password_length, minPasswordLength);
            newPasswordError.setText(errorMessage);
            newPasswordError.setVisibility(View.VISIBLE);
            // The red colour stays until the new-password watcher resets it on the next edit.
            newPasswordField.setTextColor(Color.RED);
        }

        if (oldPassword.equals(newPassword)) {
            valid = false;
            String errorMessage = getString(R.string.alert_password_equal);
            newPasswordError.setText(errorMessage);
            newPasswordError.setVisibility(View.VISIBLE);
            newPasswordField.setTextColor(Color.RED);
        }

        return valid;
    }



/**------------------------------------------------------------------------------- Fragment Overrides ---------------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_change_password, container, false);

        oldPasswordField = fragmentView.findViewById(R.id.edit_old_password);
        newPasswordField = fragmentView.findViewById(R.id.edit_new_password);
        oldPasswordError = fragmentView.findViewById(R.id.text_error_old_password);
        newPasswordError = fragmentView.findViewById(R.id.text_error_new_password);
        progressBar = fragmentView.findViewById(R.id.progress);

        return fragmentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        oldPasswordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // empty
            }


            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // empty
            }


            @Override
            public void afterTextChanged(Editable editable) {
                // Only the submit-enabled state is updated; the old password is not trimmed while
                // typing.
                updateSubmitEnabled();
            }
        });

        newPasswordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // empty
            }


            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // empty
            }


            @Override
            public void afterTextChanged(Editable editable) {

                // Any edit clears the red colour set by validateInputs.
                newPasswordField.setTextColor(Color.parseColor("black"));
                String unTrimmedPassword = newPasswordField.getText().toString();
                String trimmedPassword = unTrimmedPassword.trim();

                // Leading and trailing whitespace is removed as the user types; setText re-enters
                // this watcher, which then finds the text already trimmed and stops, and
                // setSelection puts the cursor at the end.
                if (!unTrimmedPassword.equals(trimmedPassword)) {
                    newPasswordField.setText(trimmedPassword);
                    newPasswordField.setSelection(trimmedPassword.length());
                }

                updateSubmitEnabled();
            }
        });

        // Leaving the field shows errors before the user submits.
        newPasswordField.setOnFocusChangeListener((view1, focusGained) -> onNewPasswordFocusChanged(view1, focusGained));
    }



/**--------------------------------------------------------------------------- Public Methods ---------------------------------------------------------------------------------*/
    public void submitPasswordChange() {

        boolean isValidInput = validateInputs();

        if (isValidInput) {

            progressBar.setVisibility(View.VISIBLE);
            setInputsEnabled(false);

            // The old password is trimmed only here; the new one is already trimmed by its
            // watcher.
            String oldPassword = oldPasswordField.getText().toString().trim();
            String newPassword = newPasswordField.getText().toString().trim();

            // Kept so onDestroyView can detach it if the view is destroyed before the result
            // arrives.
            pendingCallback = new PasswordChangeCallback();

            Services.getUserSettings().changePassword(oldPassword, newPassword, pendingCallback);

        } else {
            // On failed checks the fields stay enabled and the listener receives a fresh
            // submit-enabled state.
            updateSubmitEnabled();
        }
    }

    public void setListener(PasswordFormListener listener) {
        this.listener = listener;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The callback's handlers touch this fragment's views, so a pending one is detached when
        // those views are destroyed.
        AuthAccountManager.PasswordCallback callback = pendingCallback;
        if (callback != null) {
            callback.detach();
        }
    }
}
