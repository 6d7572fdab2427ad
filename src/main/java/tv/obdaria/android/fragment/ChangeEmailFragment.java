/*
 * A form that edits the user's email address: showProfile fills the field from a Profile, each
 * edit tells an optional EmailChangeListener whether the text is a well-formed address different
 * from the current one, and submitEmailChange sends a ChangeEmailRequest when it is. The request's
 * success handler stores and saves the returned profile, while its error handler unlocks the form
 * and turns the server error code into an inline message or a toast. The profile survives
 * recreation through the saved-instance Bundle, and it must be set before isEmailChangeable runs
 * because that method reads profile.email.
 */
package tv.obdaria.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.request.ChangeEmailRequest;

import app.api.AppUtils;

import errors.ApiErrors;

import host.BaseActivity;

import model.Profile;

import com.android.volley.VolleyError;

import tv.obdaria.android.R;

/**
 * Change the user's email address
 */

public final class ChangeEmailFragment extends BaseListFragment {
    private static final String TAG = AppUtils.buildLogTag(ChangeEmailFragment.class);



/**---------------------------------------------------------------------------EmailChangeListener---------------------------------------------------------------------------*/
    public interface EmailChangeListener {

        /**
         * onInputValidChanged fires after every edit with the current result of isEmailChangeable.
         * onChangeFinished reports whether the change request succeeded.
         */
        void onInputValidChanged(boolean valid);
        void onChangeFinished(boolean succeeded);

    }


    private TextView errorText;
    private EditText emailField;
    private ProgressBar progressBar;
    private Profile profile;
    private EmailChangeListener listener;


    /**
     * Success path: the listener is told first, then the returned profile replaces the current one
     * and is saved.
     */
    private void applyProfile(Profile profile) {

        if (listener != null) {
            listener.onChangeFinished(true);
        }

        this.profile = profile;

        profile.save();
    }


    /**
     * Unlocks the form before reporting failure so the user can edit and try again.
     */
    private void onChangeEmailError(VolleyError err) {

        Log.e(TAG, "Error changing email " + err);
        progressBar.setVisibility(View.GONE);
        emailField.setEnabled(true);

        if (listener != null) {
            listener.onChangeFinished(false);
        }

        // Codes 0 and 5 get inline messages under the field; any other code shows only a toast and
        // leaves errorText as it was.
        int code = ApiErrors.errorCode(err);

        if (code == 0) {
            errorText.setText(getString(R.string.alert_email_invalid));
            errorText.setVisibility(View.VISIBLE);
        } else if (code == 5) {
            errorText.setText(getString(R.string.alert_email_unavailable));
            errorText.setVisibility(View.VISIBLE);
        } else {
            AppUtils.showShortToast(R.string.toast_change_email_failed);
        }

    }


    private boolean isEmailChangeable() {

        String email = emailField.getText().toString();

        // Both conditions must hold: a valid address equal to the current one counts as not
        // changeable.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches() && !email.equals(profile.email);
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onViewCreated so the form keeps the same profile after recreation.
        outState.putParcelable("profile", profile);
    }


/**----------------------------------------------------------------------------- Fragment Overrides ---------------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_change_email, container, false);

        emailField = fragmentView.findViewById(R.id.edit_email);
        errorText = fragmentView.findViewById(R.id.text_error);
        progressBar = fragmentView.findViewById(R.id.progress);

        return fragmentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The restored profile refills the field before the text watcher is attached, so restoring
        // does not fire onInputValidChanged.
        if (savedInstanceState != null) {

            profile = savedInstanceState.getParcelable("profile");
            showProfile(profile);
        }

        emailField.addTextChangedListener(new TextWatcher() {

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

                if (listener != null) {
                    listener.onInputValidChanged(isEmailChangeable());
                }
            }

        });
    }


/**----------------------------------------------------------------------------- Public Methods -------------------------------------------------------------------------------*/
    public void submitEmailChange() {

        // Checked again at submit time instead of trusting the last reported validity.
        if (isEmailChangeable()) {

            progressBar.setVisibility(View.VISIBLE);
            // The field stays disabled until the error handler re-enables it.
            emailField.setEnabled(false);

            String email = emailField.getText().toString();

            // The cast requires the host activity to be a BaseActivity; otherwise a
            // ClassCastException is thrown.
            startRequest(new ChangeEmailRequest(email, (profile) -> applyProfile(profile), (err) -> onChangeEmailError(err), (BaseActivity) getActivity()));

        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.alert_email_invalid);
        }
    }

    public void setListener(EmailChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Must run after onCreateView, since emailField is assigned there.
     */
    public void showProfile(Profile profile) {

        this.profile = profile;

        // Populate the email field with existing email
        emailField.setText(profile.email);

        // Set cursor at last position
        emailField.setSelection(emailField.length());
    }
}
