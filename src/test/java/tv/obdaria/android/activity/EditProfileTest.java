/*
 * Drives the profile edit screen and its email and password screens under Robolectric, against the
 * server that the TestSupport.Server rule provides. Each test signs up its own user first, because
 * the screens load the current profile from that server. The helpers open the edit screen and wait
 * for the profile to load, type a username and then let the main looper run, and read whether the
 * save item is enabled. The crop helper runs the crop screen that the avatar chooser started and
 * feeds its result back. The tests then check the result on the server through TestSupport.api.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.clip.Intents;
import app.clip.Services;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Edit the profile, with the avatar from the camera or the gallery, cropped and uploaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {
    /**
     * The screens talk to this server; tests call server.api.stop() to make the requests that
     * follow fail.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Writes a 60 by 40 RGB image, all black because a new BufferedImage is zero-filled, as PNG.
     * The try-with-resources closes the stream the caller passed in, even when the write throws,
     * so callers hand over ownership of it.
     */
    private static void writePhoto(OutputStream out) throws Exception {
        try (OutputStream o = out) {
            ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", o);
        }
    }

    /**
     * The username field is filled only once the profile has arrived from the server. Waiting for
     * it means each test starts from the loaded profile, not from an empty form.
     */
    private static EditProfileActivity openEditProfile() {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TestSupport.waitFor(() -> ((EditText) edit.findViewById(R.id.edit_username)).length() > 0);
        return edit;
    }

    /**
     * After setting the text, it moves the main looper clock on by one second so that work the
     * change posted with a delay of up to a second runs before the caller checks the result.
     */
    private static void typeUsername(Activity edit, String username) {
        ((EditText) edit.findViewById(R.id.edit_username)).setText(username);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Reads menu_save from the options menu that Robolectric keeps for the activity; the first
     * test shows it is disabled until a field has changed.
     */
    private static boolean saveEnabled(Activity edit) {
        return shadowOf(edit).getOptionsMenu().findItem(R.id.menu_save).isEnabled();
    }

    /** Runs the crop screen the chooser started and hands its result back to the edit screen. */
    private static CropImageActivity crop(Activity edit, boolean done) {
        // The chooser must have started the crop screen; asserting the class here makes a wrong
        // path fail at once rather than at a later wait.
        Intent request = shadowOf(edit).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), request.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        // Two ways out: the crop screen finishes by itself, as it does with a file it cannot read,
        // or it hides its progress view once the image is loaded.
        TestSupport.waitFor(() -> crop.isFinishing() || crop.findViewById(R.id.progress).getVisibility() == View.GONE);
        // With done false, nothing is clicked, and the next wait relies on the crop screen giving
        // up by itself.
        if (done) {
            shadowOf(crop).clickMenuItem(R.id.menu_done);
        }
        TestSupport.waitFor(crop::isFinishing);
        // Passes the original request intent back so the edit screen's result handling can match
        // it, with whatever result code and data the crop screen set.
        shadowOf(edit).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return crop;
    }

    @Test
    public void nameUsernameAndACameraPhotoCroppedAreSavedAndUploaded() throws Exception {
        TestSupport.signUp("editor");
        // Registers an activity with an IMAGE_CAPTURE filter in the DEFAULT category so the
        // capture intent resolves. Without such an app, the second test shows that the gallery
        // opens straight away and no chooser dialog appears.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter("android.media.action.IMAGE_CAPTURE");
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
        EditProfileActivity edit = openEditProfile();
        // Nothing has changed yet, so save must be off.
        assertFalse(saveEnabled(edit));

        ((EditText) edit.findViewById(R.id.edit_name)).setText("Ed Itor");
        typeUsername(edit, "ed_new");
        TestSupport.waitFor(() -> saveEnabled(edit));

        // A photo from the camera app (through the file provider), cropped.
        edit.findViewById(R.id.image_avatar).performClick();
        // Item 0 of the chooser dialog starts the camera intent checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shot = shadowOf(edit).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", shot.getAction());
        // Acts as the camera app: it writes the image to the content URI from the "output" extra,
        // then returns RESULT_OK with no data intent.
        writePhoto(edit.getContentResolver().openOutputStream(shot.getParcelableExtra("output")));
        shadowOf(edit).receiveResult(shot, Activity.RESULT_OK, null);
        crop(edit, true);

        shadowOf(edit).clickMenuItem(R.id.menu_save);
        TestSupport.waitFor(edit::isFinishing);
        // A one-element array, so the lambda below can hand the fetched profile out to the
        // assertions.
        JSONObject[] profile = new JSONObject[1];
        TestSupport.waitFor(() -> {
            try {
                profile[0] = TestSupport.api("GET", "/api/v3/profiles/current/", null);
                // The screen finishes before the upload is known to be done, so this polls until
                // the avatar URL points into /media/avatars/.
                return profile[0].getJSONObject("avatar").getString("original").contains("/media/avatars/");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Ed Itor", profile[0].getString("name"));
        assertEquals("ed_new", profile[0].getString("username"));
        // Besides the server, the local account info also takes the new username.
        assertEquals("ed_new", Services.getUserSettings().getAccountInfo().accountName);
    }

    @Test
    public void aTakenUsernameACancelledGalleryAnUnreadablePhotoAndAFailedSaveAreReported() throws Exception {
        // Registering "taken" first makes the availability check reject that name.
        FindPeopleTest.register("taken");
        TestSupport.signUp("unlucky");
        EditProfileActivity edit = openEditProfile();

        typeUsername(edit, "taken");
        TextView usernameError = edit.findViewById(R.id.text_username_error);
        // While the error is shown, save stays disabled; typing the user's own name again hides
        // the error.
        TestSupport.waitFor(usernameError::isShown);
        assertFalse(saveEnabled(edit));
        typeUsername(edit, "unlucky");
        TestSupport.waitFor(() -> !usernameError.isShown());

        // Without a camera app the gallery opens at once; coming back without a picture is a failure.
        edit.findViewById(R.id.image_avatar).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        // Returning from the gallery with RESULT_CANCELED counts as a failed load, yet the avatar
        // stays clickable for another try.
        assertEquals(edit.getString(R.string.toast_load_image_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.findViewById(R.id.image_avatar).isEnabled());

        // A picked file that is no image: the crop screen gives up.
        File notAnImage = new File(edit.getCacheDir(), "notes.txt");
        // A plain text file in the cache directory, handed to the crop screen as if it were the
        // picked image.
        java.nio.file.Files.writeString(notAnImage.toPath(), "not a picture");
        edit.findViewById(R.id.image_avatar).performClick();
        gallery = shadowOf(edit).getNextStartedActivity();
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
        // Clears the earlier toast, which has the same text, so the assertion below can only pass
        // on a toast raised after the crop step.
        ShadowToast.reset();
        crop(edit, false);
        assertEquals(edit.getString(R.string.toast_load_image_failed), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.edit_name)).setText("Un Lucky");
        TestSupport.waitFor(() -> saveEnabled(edit));
        // The API stops only after save is enabled. The click then fails, the wait ends when save
        // is enabled again, and the screen stays open.
        server.api.stop();
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        TestSupport.waitFor(() -> saveEnabled(edit));
        assertEquals(edit.getString(R.string.toast_update_profile_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    /** The avatar the server holds for the signed-in user. */
    private static String serverAvatar() {
        // Checked exceptions become AssertionError so the method can be called inside waitFor
        // lambdas.
        try {
            return TestSupport.api("GET", "/api/v3/profiles/current/", null).getJSONObject("avatar").getString("original");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aCroppedPhotoGoneBeforeTheUploadIsReportedAndNotSent() throws Exception {
        TestSupport.signUp("vanisher");
        EditProfileActivity edit = openEditProfile();
        // Records the avatar as it is before the save, so a later change can be detected.
        String before = serverAvatar();

        // A photo from the gallery, cropped; the cropped file is deleted (say, by a cleaner app) before the save.
        File photo = new File(edit.getCacheDir(), "photo.png");
        writePhoto(new FileOutputStream(photo));
        edit.findViewById(R.id.image_avatar).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // EXTRA_IMAGE_OUT in the crop result is the file URI of the cropped image, which the test
        // deletes before saving.
        Uri cropped = shadowOf(crop(edit, true)).getResultIntent().getParcelableExtra(Intents.EXTRA_IMAGE_OUT);
        assertTrue(new File(cropped.getPath()).delete());

        ShadowToast.reset();
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // Ends on a toast or on any change of the server avatar, so an upload that was sent anyway
        // fails the assertions below instead of timing out.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !before.equals(serverAvatar()));
        assertEquals(edit.getString(R.string.toast_upload_avatar), ShadowToast.getTextOfLatestToast());
        // The avatar on the server is still the old one, so nothing was uploaded.
        assertEquals(before, serverAvatar());
    }

    /**
     * Same lookup as saveEnabled, but for menu_done.
     */
    private static boolean doneEnabled(Activity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_done).isEnabled();
    }

    @Test
    public void theEmailIsChangedUnlessInvalidOrTaken() throws Exception {
        FindPeopleTest.register("other");
        TestSupport.signUp("mover");
        EditProfileActivity edit = openEditProfile();
        // The email row starts ChangeEmailActivity, which is built from the intent the edit screen
        // started.
        edit.findViewById(R.id.text_email).performClick();
        ChangeEmailActivity change = Robolectric.buildActivity(ChangeEmailActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        EditText email = change.findViewById(R.id.edit_email);
        // Filled in with the address that sign-up gave this user.
        assertEquals("mover@example.com", email.getText().toString());

        email.setText("not-an-email");
        // A malformed address keeps done disabled. A well-formed one enables it, even though that
        // address belongs to the user registered above.
        assertFalse(doneEnabled(change));
        email.setText("other@example.com");
        assertTrue(doneEnabled(change));
        shadowOf(change).clickMenuItem(R.id.menu_done);
        TextView error = change.findViewById(R.id.text_error);
        // The server turns the address down: the error text appears, done is enabled again, and
        // the screen stays open for another try.
        TestSupport.waitFor(error::isShown);
        assertEquals(change.getString(R.string.alert_email_unavailable), error.getText().toString());
        assertTrue(doneEnabled(change));
        assertFalse(change.isFinishing());

        email.setText("moved@example.com");
        shadowOf(change).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(change::isFinishing);
        // The new address has reached the server profile.
        assertEquals("moved@example.com", TestSupport.api("GET", "/api/v3/profiles/current/", null).getString("email"));
    }

    @Test
    public void thePasswordIsChangedAfterTheLengthEqualityAndOldPasswordChecks() throws Exception {
        TestSupport.signUp("keyholder");
        EditProfileActivity edit = openEditProfile();
        edit.findViewById(R.id.text_password).performClick();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        EditText oldPassword = change.findViewById(R.id.edit_old_password);
        EditText newPassword = change.findViewById(R.id.edit_new_password);
        TextView oldError = change.findViewById(R.id.text_error_old_password);
        TextView newError = change.findViewById(R.id.text_error_new_password);
        // The length message, formatted with a minimum of 6, is used for both the local check and
        // the server's answer.
        String length = change.getString(R.string.alert_password_length, 6);

        oldPassword.setText(TestSupport.PASSWORD);
        newPassword.setText("abc");
        shadowOf(change).clickMenuItem(R.id.menu_done);
        // No wait is needed: a new password that is too short is reported as soon as done is
        // clicked.
        assertEquals(length, newError.getText().toString());
        newPassword.setText(TestSupport.PASSWORD);
        shadowOf(change).clickMenuItem(R.id.menu_done);
        // A new password equal to the old one is reported in the same field.
        assertEquals(change.getString(R.string.alert_password_equal), newError.getText().toString());

        // The server's answers: an old password too short, then a wrong one.
        oldPassword.setText("abc");
        newPassword.setText("newpass1");
        shadowOf(change).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(oldError::isShown);
        // The server's answer that the old password is too short appears under the old-password
        // field, with the same length message.
        assertEquals(length, oldError.getText().toString());
        oldPassword.setText("wrongpass");
        shadowOf(change).clickMenuItem(R.id.menu_done);
        // A wrong old password gives a toast instead of a field error, and the screen stays open.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(change.getString(R.string.toast_change_password_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        oldPassword.setText(TestSupport.PASSWORD);
        shadowOf(change).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(change::isFinishing);
        // Proves the change by getting a token with the password grant and the new password.
        assertTrue(TestSupport.api("POST", "/api/v3/oauth2/access_token/?grant_type=password&username=keyholder"
                + "&password=newpass1&client_id=obdaria-android&client_secret=obdaria-android-secret", null).has("access_token"));
    }
}
