/*
 * Shows four invite buttons. Message and email each start an activity with an intent built by
 * Intents, while Facebook and Twitter pass the request to the InviteListener set by the host.
 * onCreateView finds the buttons, and onViewCreated attaches their click handlers.
 */
package tv.obdaria.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.clip.Intents;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RobotoTextView;

public final class InviteFriendsFragment extends BaseListFragment
{
    private RobotoTextView messageButton;
    private RobotoTextView emailButton;
    private RobotoTextView facebookButton;
    private RobotoTextView twitterButton;

    private InviteListener inviteListener;

    /**
     * Implemented by the host to carry out the Facebook and Twitter invites, which this fragment
     * only forwards.
     */
    public interface InviteListener
    {

        public void onFacebookRequested();

        public void onTwitterRequested();

    }

    /**
     * Starts the activity from Intents.contactListAlternateIntent; the email button differs only
     * in using contactListIntent.
     */
    private void onMessageClicked(View view)
    {
        final Intent sendIntent = Intents.contactListAlternateIntent();
        startActivity(sendIntent);
    }

    private void onEmailClicked(View view)
    {
        final Intent sendIntent = Intents.contactListIntent();
        startActivity(sendIntent);
    }

    /**
     * setInviteListener must be called before this or the Twitter button can be tapped, because
     * the listener is called without a null check.
     */
    private void onFacebookClicked(View view) {
        inviteListener.onFacebookRequested();
    }

    private void onTwitterClicked(View view) {
        inviteListener.onTwitterRequested();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final InviteFriendsFragment fragment = this;
        // Buttons are wired here because onCreateView has already assigned them.
        messageButton.setOnClickListener(v -> fragment.onMessageClicked(v));
        emailButton.setOnClickListener(v -> fragment.onEmailClicked(v));
        facebookButton.setOnClickListener(v -> fragment.onFacebookClicked(v));
        twitterButton.setOnClickListener(v -> fragment.onTwitterClicked(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View baseView = inflater.inflate(R.layout.fragment_invite_friends, container, false);

        messageButton = (RobotoTextView) baseView.findViewById(R.id.button_message);
        emailButton = (RobotoTextView) baseView.findViewById(R.id.button_email);
        facebookButton = (RobotoTextView) baseView.findViewById(R.id.button_facebook);
        twitterButton = (RobotoTextView) baseView.findViewById(R.id.button_twitter);

        return baseView;
    }

    public void setInviteListener(InviteListener listener) {
        this.inviteListener = listener;
    }

}
