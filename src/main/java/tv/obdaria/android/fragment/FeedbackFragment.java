/*
 * Offers two buttons: one opens an email to the feedback address with a fixed subject, both taken
 * from string resources, and the other only goes back. Each ends by closing the host activity.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.AppUtils;

import java.util.Collections;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RobotoTextView;

public final class FeedbackFragment extends BaseListFragment {

	private RobotoTextView emailFeedbackButton;
	private RobotoTextView backButton;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emailFeedbackButton.setOnClickListener(this::onEmailFeedbackClick);
		backButton.setOnClickListener(this::onBackClick);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feedback, container, false);

		emailFeedbackButton = (RobotoTextView)view.findViewById(R.id.button_send_feedback);
		backButton = (RobotoTextView)view.findViewById(R.id.button_back);

		return view;
	}

	private void onEmailFeedbackClick(View v) {
		Activity activity = getActivity();
		AppUtils.sendEmail(
				activity,
				Collections.singletonList(getResources().getString(R.string.email_feedback)),
				getResources().getString(R.string.email_subject_feedback));
		// The activity is finished right after sendEmail returns, whether or not an email is
		// actually sent.
		activity.finish();
	}

	private void onBackClick(View v) {
		getActivity().finish();
	}

}
