/*
 * Loads an image from the input URI, lets the user crop it, then writes the crop to the output URI
 * and returns that URI as the result. LoadTask decodes the source in the background, and SaveTask
 * writes the crop when Done is tapped. The progress bar's visibility serves as the busy flag that
 * keeps the Done item disabled. The menu may be built before or after loading ends, so each task
 * touches Done only if it exists and onCreateOptionsMenu checks the busy flag. Both tasks are
 * cancelled in onDestroy.
 */
package tv.obdaria.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import app.api.AppUtils;
import app.api.AvatarHelper;
import app.clip.Intents;

import host.BaseActivity;

import tv.obdaria.android.R;
import tv.obdaria.android.view.CropView;

public final class CropImageActivity extends BaseActivity {

    private static final String logTag = AppUtils.buildLogTag(CropImageActivity.class);

    private Uri sourceUri;
    private Uri outputUri;
    private CropView cropView;
    private ProgressBar progressBar;
    private LoadTask loadTask;
    private SaveTask saveTask;
    private MenuItem doneItem;

    /**
     * The progress bar doubles as the busy flag, so there is no separate boolean to keep in step.
     */
    private boolean isLoading() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        actionBarEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        cropView = findViewById(R.id.crop_view);
        progressBar = findViewById(R.id.progress);
        final Intent intent = getIntent();
        sourceUri = intent.getParcelableExtra(Intents.EXTRA_IMAGE_IN);
        outputUri = intent.getParcelableExtra(Intents.EXTRA_IMAGE_OUT);
        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_action_bar_crop_image, menu);
        doneItem = menu.findItem(R.id.menu_done);
        // If the menu is built while a task is still running, Done starts disabled, and LoadTask
        // enables it when it finishes.
        if (isLoading()) {
            doneItem.setEnabled(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadTask is always created in onCreate, while saveTask exists only after Done has been
        // tapped.
        loadTask.cancel(true);
        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            saveTask = new SaveTask();
            saveTask.execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... params) {
            final Boolean result = Boolean.FALSE;
            final Bitmap cropped = cropView.getCroppedBitmap();
            // Fails when the crop view returns no bitmap or saveBitmap reports failure; either way
            // the result is cancelled.
            if (cropped != null
                    && AvatarHelper.saveBitmap(cropped, outputUri)) {
                return Boolean.TRUE;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The reference comparison holds because doInBackground returns only the Boolean.TRUE
            // and Boolean.FALSE constants.
            if (result == Boolean.TRUE) {
                // The output URI is returned under the same extra key it arrived with.
                final Intent data = new Intent().putExtra(Intents.EXTRA_IMAGE_OUT, outputUri);
                setResult(RESULT_OK, data);
            } else {
                Log.e(logTag, "Error saving");
                AppUtils.showShortToast(R.string.toast_save_image_failed);
                setResult(RESULT_CANCELED);
            }
            finish();
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            if (doneItem != null) {
                doneItem.setEnabled(false);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(final Void... params) {
            // Decoded through AvatarHelper with an 800 by 800 target.
            return AvatarHelper.decodeSampledBitmap(sourceUri, 800, 800, true);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // Hiding the bar clears the busy state that isLoading reads, whether or not decoding
            // succeeded.
            progressBar.setVisibility(View.GONE);
            if (bitmap != null) {
                cropView.setBitmap(bitmap);
                if (doneItem != null) {
                    doneItem.setEnabled(true);
                }
            } else {
                // An image that cannot be decoded ends the activity at once, with a toast and a
                // cancelled result.
                Log.e(logTag, "Error loading");
                AppUtils.showShortToast(R.string.toast_load_image_failed);
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            if (doneItem != null) {
                doneItem.setEnabled(false);
            }
        }
    }
}
