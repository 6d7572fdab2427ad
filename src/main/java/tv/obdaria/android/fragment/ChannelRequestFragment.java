/*
 * Inflates the channel-request layout and, once the view exists, wires its email button to
 * sendChannelRequestEmail, which passes one recipient and a subject, both read from string
 * resources, to AppUtils.sendEmail.
 */
package tv.obdaria.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.AppUtils;

import java.util.Collections;

import tv.obdaria.android.R;

/**
 * Lets users request new channels. When the email button is tapped, an email to the feedback
 * address is composed with the channel request subject.
 */
public final class ChannelRequestFragment extends BaseListFragment {


/**------------------------------------------------------------------------------------ Fields --------------------------------------------------------------------------------*/
    private TextView emailButton;


/**--------------------------------------------------------------------------- Private Helper Methods -------------------------------------------------------------------------*/
    private void sendChannelRequestEmail(View view) {

        // The feedback address goes in a one-element list because sendEmail takes a list of
        // recipients.
        AppUtils.sendEmail(getActivity(),
                Collections.singletonList(getResources().getString(R.string.email_feedback)),
                getResources().getString(R.string.email_subject_channel_request));
    }


/**----------------------------------------------------------------------------- Fragment Overrides ---------------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_channel_request, container, false);


        emailButton = fragmentView.findViewById(R.id.button_email_us);

        return fragmentView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Attached here because emailButton is assigned in onCreateView, which runs first.
        emailButton.setOnClickListener(this::sendChannelRequestEmail);
    }


}
