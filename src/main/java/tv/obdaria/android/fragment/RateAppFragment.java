/*
 * Backs a rating prompt with two buttons: one opens the Play Store through AppUtils, the other
 * declines, and both close the host activity.
 */
package tv.obdaria.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.AppUtils;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RobotoTextView;

public final class RateAppFragment extends BaseListFragment {

    private RobotoTextView rateButton;
    private RobotoTextView noButton;

    private void onRateClick(View v) {
        // The host activity is finished right after the store is opened, so the prompt does not
        // stay behind it.
        AppUtils.openPlayStore();
        getActivity().finish();
    }

    private void onNoClick(View view) {
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        rateButton.setOnClickListener(v -> onRateClick(v));
        noButton.setOnClickListener(view1 -> onNoClick(view1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        // The buttons are found here and given listeners in onViewCreated, which runs after this
        // view is returned.
        View view = inflater.inflate(R.layout.fragment_rate_app, parent, false);
        rateButton = (RobotoTextView) view.findViewById(R.id.button_rate);
        noButton = (RobotoTextView) view.findViewById(R.id.button_no);
        return view;
    }
}
