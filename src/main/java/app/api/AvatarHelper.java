/*
 * Builds a numbered badge bitmap, decodes image Uris down to a requested size with optional EXIF
 * rotation, and uploads a profile picture. An upload starts in uploadAvatar, either with a local
 * Uri or through fetchAvatar, which first downloads a URL to a cache file. The static
 * pendingUpload holds the request in flight, so a new upload cancels the previous one, and the
 * request's callbacks clear it. PictureChooser runs the picking flow inside a Fragment: showPicker
 * opens the camera or the gallery, and the host forwards onActivityResult. Each successful pick
 * goes through CropImageActivity before the callback receives the cropped JPEG Uri.
 */
package app.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import api.request.AvatarUploadRequest;

import app.clip.Intents;
import app.clip.Services;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import model.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.activity.CropImageActivity;

public final class AvatarHelper {
    private static final String tag = AppUtils.buildLogTag(AvatarHelper.class);
    /**
     * Shared by every caller. uploadAvatar sets it, and it is cleared when that request succeeds
     * or fails, so a later upload can cancel one that is still running.
     */
    private static AvatarUploadRequest pendingUpload;

    /**
     * Draws the drawable into a square bitmap whose sides equal its intrinsic width; the intrinsic
     * height is not used. It then paints a red circle of the badge radius r, centred at (width -
     * r, r) so it touches the top and right edges, and writes the count in white at its centre. A
     * drawable id that resolves to null throws NullPointerException.
     */
    public static Bitmap createBadgeBitmap(int drawableRes, int count) {
        Context app = RkApplication.getInstance();
        Drawable drawable = ContextCompat.getDrawable(app, drawableRes);
        int intrinsicWidth = Objects.requireNonNull(drawable).getIntrinsicWidth();
        Bitmap badge = Bitmap.createBitmap(intrinsicWidth, intrinsicWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(badge);
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicWidth);
        drawable.draw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        int dimensionPixelSize = app.getResources().getDimensionPixelSize(R.dimen.activity_badge_radius);
        canvas.drawCircle(intrinsicWidth - dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, paint);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(app.getResources().getDimensionPixelSize(R.dimen.activity_badge_text));
        textPaint.setFakeBoldText(true);
        textPaint.setTypeface(FontHelper.getTypeface(0));
        // Math.min caps the number, so 150 prints "99"; negative counts pass through unchanged, so
        // -3 prints "-3".
        String num = Integer.toString(Math.min(count, 99));
        Rect rect = new Rect();
        textPaint.getTextBounds(num, 0, num.length(), rect);
        // Horizontal centering correction for texts containing the digit 1
        float offsetScale = 1.0f;
        // The x position is the circle centre minus half the text width times this scale, so a
        // larger scale moves the text further left. A lone "1" uses 1.5, "11" uses 1.25, and any
        // other text containing a 1, such as "12", uses 1.2.
        if (count == 1) {
            offsetScale = 1.5f;
        } else if (count == 11) {
            offsetScale = 1.25f;
        } else if (num.contains("1")) {
            offsetScale = 1.2f;
        }
        // The y position is the circle centre plus half the text-bounds height, which centres the
        // drawn glyph box vertically on the circle rather than the baseline.
        canvas.drawText(num, (intrinsicWidth - dimensionPixelSize) - ((rect.width() / 2.0f) * offsetScale), dimensionPixelSize + (rect.height() / 2.0f), textPaint);
        return badge;
    }

    // Largest power of two that keeps the decoded image at least as large as the target
    private static int calculateInSampleSize(int srcWidth, int srcHeight, int targetWidth, int targetHeight) {
        // The smaller ratio is used so that neither side drops below its target. For example, a
        // 4000x3000 source with a 1000x750 target gives min 4.0; f goes 1, 2, 4 and stops because
        // 8 > 4, returning 4. A target larger than the source gives a min below 2, so the result
        // is 1.
        double min = Math.min(((double) srcWidth) / ((double) targetWidth), ((double) srcHeight) / ((double) targetHeight));
        float f = 1.0f;
        while (true) {
            float doubled = 2.0f * f;
            if (!(doubled <= min)) {
                return (int) f;
            }
            f = doubled;
        }
    }

    /**
     * Reads the Uri up to three times: bounds only, then a subsampled decode, then the EXIF header
     * if applyOrientation is set. Returns null when the bounds are not both positive or the pixel
     * decode fails. If the later scale-and-rotate step runs out of memory, the decoded bitmap is
     * returned unchanged. A reqWidth or reqHeight of 0 leaves that side free, as
     * calculateTargetSize defines.
     */
    public static Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight, boolean applyOrientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        try {
            InputStream openInputStream = RkApplication.getInstance().getContentResolver().openInputStream(uri);
            try {
                // With inJustDecodeBounds set, only options.outWidth and outHeight are filled and
                // no pixels are allocated.
                BitmapFactory.decodeStream(openInputStream, null, options);
                if (openInputStream != null) {
                    openInputStream.close();
                }
            } catch (Throwable error) {
                if (openInputStream != null) {
                    try {
                        openInputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
        } catch (IOException e) {
            Log.e(tag, "Error decoding", e);
        }
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        if (srcWidth > 0 && srcHeight > 0) {
            // Swapping the argument order reuses one helper for both sides. For example, a
            // 1000x1000 request on a 4000x3000 source gives targetWidth 1000 and targetHeight 750,
            // keeping the 4:3 aspect.
            int targetWidth = calculateTargetSize(reqWidth, reqHeight, srcWidth, srcHeight);
            int targetHeight = calculateTargetSize(reqHeight, reqWidth, srcHeight, srcWidth);
            options.inJustDecodeBounds = false;
            // Subsampling only steps by powers of two and stops at or above the target, so the
            // matrix below finishes any remaining reduction.
            options.inSampleSize = calculateInSampleSize(srcWidth, srcHeight, targetWidth, targetHeight);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (InputStream stream = RkApplication.getInstance().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException | OutOfMemoryError e2) {
                Log.e(tag, "Error decoding", e2);
            }
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Scaling applies only when the decoded bitmap exceeds the target on either side,
                // and it then sets both sides to exactly the target size. A bitmap already within
                // the target keeps its size.
                if (!(width <= targetWidth && height <= targetHeight)) {
                    matrix.setScale(((float) targetWidth) / ((float) width), ((float) targetHeight) / ((float) height));
                }
                if (applyOrientation) {
                    try (InputStream stream = RkApplication.getInstance().getContentResolver().openInputStream(uri)) {
                        // The EXIF rotations turn the image clockwise; any other orientation adds
                        // no rotation. The rotation is
                        // applied after the scale, so a 90 or 270 turn yields a targetHeight by
                        // targetWidth bitmap.
                        int orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            matrix.postRotate(180.0f);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            matrix.postRotate(90.0f);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            matrix.postRotate(270.0f);
                        }
                    } catch (IOException e3) {
                        Log.e(tag, "Error decoding", e3);
                    }
                }
                // An identity matrix means no scale and no rotation, so the decoded bitmap is
                // returned as is. The source is recycled only after the new bitmap exists; if
                // createBitmap runs out of memory, the untransformed bitmap is kept and returned.
                if (!matrix.isIdentity()) {
                    try {
                        Bitmap source = bitmap;
                        bitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
                        source.recycle();
                    } catch (OutOfMemoryError e4) {
                        Log.e(tag, "Error transforming", e4);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Success callback of the upload request: it empties the slot so the next upload has nothing
     * to cancel, then saves the returned profile.
     */
    private static void onUploadSuccess(Profile profile) {
        pendingUpload = null;
        profile.save();
    }

    /**
     * Failure callback of the request built in uploadAvatar. Unlike reportUploadError, it also
     * clears pendingUpload.
     */
    private static void resetAndReportUploadError(VolleyError requestError) {
        Log.e(tag, "Error uploading", requestError);
        pendingUpload = null;
        AppUtils.showShortToast(R.string.toast_upload_avatar);
    }

    /**
     * Used when fetchAvatar's download fails. That download never sets pendingUpload, so nothing
     * is cleared here, but the user sees the same upload toast.
     */
    private static void reportUploadError(VolleyError requestError) {
        Log.e(tag, "Error uploading", requestError);
        AppUtils.showShortToast(R.string.toast_upload_avatar);
    }

    /**
     * Writes the bitmap as JPEG at quality 100 and returns whether compress reported success. An
     * IOException from opening or closing the stream is logged and yields false; other throwables
     * are rethrown after the stream is closed.
     */
    public static boolean saveBitmap(Bitmap bitmap, Uri uri) {
        boolean saved = false;
        try {
            OutputStream openOutputStream = RkApplication.getInstance().getContentResolver().openOutputStream(uri);
            try {
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, openOutputStream);
                if (openOutputStream != null) {
                    openOutputStream.close();
                }
            } catch (Throwable error) {
                if (openOutputStream != null) {
                    try {
                        openOutputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
        } catch (IOException e) {
            Log.e(tag, "Error saving", e);
        }
        return saved;
    }

    public static void uploadAvatar(Uri uri, String mimeType) {
        // Only one upload runs at a time: a request still in flight is cancelled before the new
        // one replaces it.
        if (pendingUpload != null) {
            pendingUpload.cancel();
        }
        // The upload is always named avatar.jpg, whatever mimeType says, and the user id is read
        // from the account info at call time.
        pendingUpload = new AvatarUploadRequest(Services.getUserSettings().getAccountInfo().userId, uri, mimeType, "avatar.jpg", profile -> AvatarHelper.onUploadSuccess(profile), requestError -> AvatarHelper.resetAndReportUploadError(requestError));
        Services.getSessionStore().add(pendingUpload);
    }

    public static void fetchAvatar(String url) {
        // Downloads the image at url and passes the saved file to uploadAvatar as JPEG. A failed
        // download is reported with the upload error toast.
        Services.getSessionStore().add(new Request<File>(Request.Method.GET, url, requestError -> AvatarHelper.reportUploadError(requestError)) {
            @Override
            protected void deliverResponse(File file) {
                AvatarHelper.uploadAvatar(Uri.fromFile(file), "image/jpeg");
            }

            @Override
            protected Response<File> parseNetworkResponse(NetworkResponse httpResponse) {
                File cacheDir = RkApplication.getInstance().getCacheDir();
                // Every fetch writes the same cache file name, so a later fetch overwrites the
                // bytes of an earlier one.
                File file = new File(cacheDir, "profile.jpg");
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(httpResponse.data);
                    fileOutputStream.flush();
                    // The parsed cache headers are attached to the success response. An
                    // IOException while writing becomes a ParseError, which goes to the request's
                    // error listener.
                    return Response.success(file, HttpHeaderParser.parseCacheHeaders(httpResponse));
                } catch (IOException e) {
                    return Response.error(new ParseError(e));
                }
            }
        });
    }

    /**
     * Returns the size along the primary axis that fits within maxPrimary by maxSecondary while
     * keeping the source aspect; a bound of 0 means that bound is unset. With both bounds 0, the
     * source size is kept. With only maxSecondary set, the source is scaled by maxSecondary /
     * actualSecondary. With only maxPrimary set, it is returned directly.
     */
    private static int calculateTargetSize(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }
        if (maxPrimary == 0) {
            return (int) (actualPrimary * (((double) maxSecondary) / ((double) actualSecondary)));
        }
        if (maxSecondary == 0) {
            return maxPrimary;
        }
        double ratio = ((double) actualSecondary) / ((double) actualPrimary);
        // With both bounds set, the secondary bound wins when the primary bound would overflow it.
        // For example, primary 3000, secondary 4000 and bounds 1000 by 1000 give ratio 1.333; 1333
        // exceeds 1000, so the result is 1000 / 1.333 = 750.
        return maxPrimary * ratio > maxSecondary ? (int) (maxSecondary / ratio) : maxPrimary;
    }

    /**
     * Each showPicker call starts one pick flow, and results come back through onActivityResult,
     * which the host fragment must forward. Request codes 5, 6 and 7 are consumed here, so the
     * host must not use them for its own requests.
     */
    public static final class PictureChooser {
        private static final String tag = AppUtils.buildLogTag(PictureChooser.class);
        /**
         * File names are timestamped to the second, so two captures within the same second share a
         * name.
         */
        private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        /**
         * Static, so the capture Uri outlives this instance. launchCamera sets it, and
         * handleCameraResult reads and clears it.
         */
        private static Uri pendingCameraUri;
        private final Activity activity;
        private final ChooserCallback callback;
        private final Fragment fragment;
        private final boolean hasCameraApp;
        private final File storageDir;

        public PictureChooser(Fragment fragment, ChooserCallback chooserCallback) {
            this.fragment = fragment;
            this.activity = fragment.getActivity();
            this.callback = chooserCallback;
            // The fragment must be attached, because a null activity throws here. Whether a camera
            // app exists is checked only once, at construction.
            this.hasCameraApp = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(Objects.requireNonNull(this.activity).getPackageManager()) != null;
            this.storageDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }

        private void launchCrop(Uri uri) {
            // The crop output goes to a new timestamped file in the same pictures directory.
            // handleCropResult reads the Uri back from EXTRA_IMAGE_OUT of the result intent.
            File file = new File(this.storageDir, timestampFormat.format(new Date()) + "_profileCropped.jpg");
            this.fragment.startActivityForResult(new Intent(RkApplication.getInstance(), CropImageActivity.class).putExtra(Intents.EXTRA_IMAGE_IN, uri).putExtra(Intents.EXTRA_IMAGE_OUT, Uri.fromFile(file)), 7);
        }

        private void launchGallery() {
            // EXTRA_LOCAL_ONLY asks the picker for content already on the device. If no app
            // handles the intent, a toast is shown instead.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            try {
                this.fragment.startActivityForResult(intent, 6);
            } catch (ActivityNotFoundException e) {
                Log.e(tag, "Error getting picture", e);
                AppUtils.showShortToast(R.string.toast_load_pictures_failed);
            }
        }

        private void handleCropResult(int resultCode, Intent intent) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen image is always reported as JPEG.
                this.callback.onImageChosen(intent.getParcelableExtra(Intents.EXTRA_IMAGE_OUT), "image/jpeg");
            } else {
                this.callback.onCancelled();
            }
        }

        private void handleGalleryResult(int resultCode, Intent intent) {
            Uri data;
            boolean cropping = false;
            // Only a successful result carrying a data Uri moves on to cropping. A cancelled pick,
            // a missing intent or a missing Uri each show the toast and report cancellation.
            if (resultCode == Activity.RESULT_OK && intent != null && (data = intent.getData()) != null) {
                cropping = true;
                launchCrop(data);
            }
            if (!cropping) {
                AppUtils.showShortToast(R.string.toast_load_image_failed);
                this.callback.onCancelled();
            }
        }

        private void handleCameraResult(int resultCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes to the Uri passed as EXTRA_OUTPUT and returns no data, which is
                // why the Uri is stored. It is cleared whatever the result.
                launchCrop(pendingCameraUri);
            } else {
                this.callback.onCancelled();
            }
            pendingCameraUri = null;
        }

        private void onPickCancelled(DialogInterface dialogInterface, int i) {
            this.callback.onCancelled();
        }

        private void onPickItemSelected(DialogInterface dialogInterface, int i) {
            // Index 0 of the array_load_picture items opens the camera, and any other index opens
            // the gallery, so the array's order must match.
            if (i == 0) {
                launchCamera();
            } else {
                launchGallery();
            }
        }

        /**
         * Cancelling the dialog with back or an outside touch reports cancellation, just as the
         * Cancel button does.
         */
        private void onPickDismissed(DialogInterface dialogInterface) {
            this.callback.onCancelled();
        }

        private void launchCamera() {
            File file = new File(this.storageDir, timestampFormat.format(new Date()) + "_profile.jpg");
            // The authority string must match a FileProvider the app declares, or getUriForFile
            // throws. The grant flags below let the camera app write to this content Uri.
            pendingCameraUri = FileProvider.getUriForFile(this.activity, "tv.obdaria.fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.fragment.startActivityForResult(intent, 5);
        }

        public void showPicker() {
            // Without a camera app there is no choice to offer, so the gallery opens directly.
            if (!this.hasCameraApp) {
                launchGallery();
            } else {
                new AlertDialog.Builder(this.activity).setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> onPickCancelled(dialogInterface, i)).setItems(this.fragment.getResources().getStringArray(R.array.array_load_picture), (dialogInterface, i) -> onPickItemSelected(dialogInterface, i)).setOnCancelListener(dialogInterface -> onPickDismissed(dialogInterface)).show();
            }
        }

        // Request codes: 5 camera, 6 gallery, 7 crop
        public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Returns true when the request code belongs to this chooser and false otherwise, so
            // the caller can handle its own codes.
            if (requestCode == 5) {
                handleCameraResult(resultCode);
                return true;
            } else if (requestCode == 6) {
                handleGalleryResult(resultCode, intent);
                return true;
            } else if (requestCode != 7) {
                return false;
            } else {
                handleCropResult(resultCode, intent);
                return true;
            }
        }

        /**
         * Receives the cropped image Uri with its MIME type, or a cancellation from the dialog,
         * the camera, the gallery or the crop step.
         */
        public interface ChooserCallback {
            void onCancelled();

            void onImageChosen(Uri uri, String mimeType);
        }
    }
}
