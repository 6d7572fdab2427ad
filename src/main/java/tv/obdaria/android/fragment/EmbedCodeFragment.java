/*
 * The host passes a clip to loadEmbedCode, and while the request runs the progress bar shows and
 * copying is disabled. A successful response is recorded in the preference store, kept for
 * instance state and shown in a scrollable view. A missing URL or a failed request shows a toast
 * and closes the activity.
 */
package tv.obdaria.android.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.request.StringRequest;

import app.api.AppUtils;
import app.clip.Services;

import model.Clip;

import com.android.volley.VolleyError;

import tv.obdaria.android.R;

/**
 * Fetches a clip's embed code from its embedCodeUrl, shows it, and copies it to the clipboard.
 */
public final class EmbedCodeFragment extends BaseListFragment {

	/**
	 * Kept so a recreated fragment can fetch again if no code had arrived before it was destroyed.
	 */
	private Clip clip;
	private String embedCode;

	private TextView embedCodeView;
	private TextView copyButton;
	private ProgressBar progressBar;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("code", embedCode);
		outState.putParcelable("clip", clip);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A saved code is shown without a new request; if none had arrived, the saved clip is
		// loaded again. On first creation nothing loads until the host calls loadEmbedCode.
		if(savedInstanceState != null) {
			embedCode = savedInstanceState.getString("code");

			if(embedCode != null) {
				embedCodeView.setText(embedCode);
			} else {
				clip = savedInstanceState.getParcelable("clip");
				loadEmbedCode(clip);
			}
		}

		embedCodeView.setMovementMethod(new ScrollingMovementMethod());

		copyButton.setOnClickListener(this::onCopyClick);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_embed_code, container, false);

		embedCodeView = (TextView)view.findViewById(R.id.text_embed_code);
		copyButton = (TextView)view.findViewById(R.id.button_copy_code);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);

		return view;
	}

	public void loadEmbedCode(Clip clip) {
		this.clip = clip;

		if(clip.embedCodeUrl == null) {
			AppUtils.showShortToast(R.string.toast_get_embed_code_failed);
			getActivity().finish();
		} else {
			progressBar.setVisibility(View.VISIBLE);
			copyButton.setEnabled(false);

			startRequest(new StringRequest(clip.embedCodeUrl.toString(),
					this::showEmbedCode,
					this::onEmbedCodeError));
		}
	}

	private void showEmbedCode(String embedCode) {
		// Records the clip passed to loadEmbedCode before the text is shown.
		Services.getPreferenceStore().recordEmbedCode(clip);
		this.embedCode = embedCode;
		embedCodeView.setText(embedCode);
		progressBar.setVisibility(View.GONE);
		copyButton.setEnabled(true);
	}

	private void onEmbedCodeError(VolleyError error) {
		AppUtils.showShortToast(R.string.toast_get_embed_code_failed);
		getActivity().finish();
	}

	private void onCopyClick(View v) {
		// Copies the last fetched code under the app name as its label; if no clipboard service is
		// returned, the click does nothing.
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboard != null) {
			ClipData clip = ClipData.newPlainText(getString(R.string.app_name), embedCode);
			clipboard.setPrimaryClip(clip);
			AppUtils.showShortToast(R.string.toast_copy_to_clipboard);
		}
	}

}
