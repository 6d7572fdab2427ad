/*
 * Shows a three-way rating prompt and routes the answer. Liking the app opens RateAppActivity, not
 * liking it opens FeedbackActivity, and "not sure" just closes the host activity. Both forward
 * paths start the next screen and then finish the host, so Back does not return to the prompt.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.obdaria.android.R;
import tv.obdaria.android.activity.FeedbackActivity;
import tv.obdaria.android.activity.RateAppActivity;
import tv.obdaria.android.view.RobotoTextView;

public final class LikeAppFragment extends BaseListFragment
{
    private RobotoTextView likeButton;
    private RobotoTextView dontLikeButton;
    private RobotoTextView notSureButton;

    /**
     * overridePendingTransition is called right after startActivity so the in and stay animations
     * apply to this switch. Finishing the host removes the prompt from the back stack.
     */
    private void onLikeClicked(View view)
    {
        final Activity activity = getActivity();

        final Intent nextIntent = new Intent(activity, RateAppActivity.class);
        startActivity(nextIntent);

        activity.overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
        activity.finish();
    }

    private void onDontLikeClicked(View view)
    {
        final Activity activity = getActivity();

        final Intent nextIntent = new Intent(activity, FeedbackActivity.class);
        startActivity(nextIntent);

        activity.overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
        activity.finish();
    }

    /**
     * Closes the host activity without opening another screen.
     */
    private void onNotSureClicked(View view) {
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final LikeAppFragment fragment = this;
        likeButton.setOnClickListener(v -> fragment.onLikeClicked(v));
        dontLikeButton.setOnClickListener(v -> fragment.onDontLikeClicked(v));
        notSureButton.setOnClickListener(v -> fragment.onNotSureClicked(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View baseView = inflater.inflate(R.layout.fragment_like_app, container, false);

        likeButton = (RobotoTextView) baseView.findViewById(R.id.button_like_it);
        dontLikeButton = (RobotoTextView) baseView.findViewById(R.id.button_dont_like_it);
        notSureButton = (RobotoTextView) baseView.findViewById(R.id.button_not_sure);

        return baseView;
    }

}
