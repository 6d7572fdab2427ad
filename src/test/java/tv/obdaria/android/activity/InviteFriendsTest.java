package tv.obdaria.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.StandInAccount;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;
import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Issue 11 job 5: invite friends by Facebook, Twitter, and contacts by SMS or email. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    private ApiServer server;

    /** The device's contacts, as the contacts provider answers the app's two queries. */
    public static final class Contacts extends ContentProvider {
        private static final Object[][] ROWS = {
            // display_name, mimetype, data1, data2 (type)
            {"Dave Example", Email.CONTENT_ITEM_TYPE, "dave@example.com", Email.TYPE_HOME},
            {"Zoe Phone", Phone.CONTENT_ITEM_TYPE, "+15550100", Phone.TYPE_MOBILE},
            {"Zoe Phone", Email.CONTENT_ITEM_TYPE, "zoe@example.com", Email.TYPE_WORK},
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> mimetypes = uri.equals(Email.CONTENT_URI) ? List.of(Email.CONTENT_ITEM_TYPE) : Arrays.asList(args);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                if (mimetypes.contains(row[1])) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : projection) {
                        builder.add(column.equals(ContactsContract.Data.DISPLAY_NAME) ? row[0]
                                : column.equals(ContactsContract.Data.MIMETYPE) ? row[1]
                                : column.equals(ContactsContract.Data.DATA1) ? row[2]
                                : column.equals(ContactsContract.Data.DATA2) ? row[3] : null);
                    }
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void installContacts(boolean granted) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
    }

    /** A Facebook account whose user is signed in to the stand-in SDK. */
    static StandInAccount signInToFacebook(String... permissions) {
        StandInAccount account = new StandInAccount("77", "Fay Book", "fay@example.com", null, Set.of(permissions));
        StandInAccount.set(account);
        Date now = new Date();
        AccessToken.setCurrentAccessToken(new AccessToken(account.issueToken(), "stand-in-app", account.id,
                account.grantedPermissions, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(now.getTime() + 3_600_000), now, new Date(now.getTime() + 3_600_000)));
        return account;
    }

    @Before
    public void startServer() {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        StandInAccount.set(null);
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void invitesGoOutByFacebookTwitterSmsAndEmail() {
        TestSupport.signUp("inviter");
        installContacts(true);
        StandInAccount facebook = signInToFacebook();
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(invite);

        invite.findViewById(R.id.button_facebook).performClick();
        TestSupport.waitFor(() -> !facebook.posts.isEmpty());
        assertEquals("https://www.videoshare.example/download", facebook.posts.get(0).optString("link"));

        invite.findViewById(R.id.button_twitter).performClick();
        Intent tweet = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));

        // Message: phone and email contacts, sent by SMS to the checked ones.
        invite.findViewById(R.id.button_message).performClick();
        Intent sms = shadow.getNextStartedActivity();
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, sms).setup().get();
        ListView list = contacts.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
        assertFalse(contacts.findViewById(R.id.text_next).isEnabled());
        check(list, "+15550100");
        assertTrue(contacts.findViewById(R.id.text_next).isEnabled());
        contacts.findViewById(R.id.text_next).performClick();
        Intent sent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("smsto:" + Uri.encode("+15550100"), sent.getDataString());
        assertEquals(contacts.getString(R.string.message_invite_friends), sent.getStringExtra("sms_body"));
        assertTrue(contacts.isFinishing());

        // Email: email contacts only, sent by mail.
        invite.findViewById(R.id.button_email).performClick();
        contacts = Robolectric.buildActivity(ContactListActivity.class, shadow.getNextStartedActivity()).setup().get();
        ListView emails = contacts.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> emails.getAdapter().getCount() == 4);
        check(emails, "dave@example.com");
        check(emails, "zoe@example.com");
        contacts.findViewById(R.id.text_next).performClick();
        sent = shadowOf(contacts).getNextStartedActivity();
        assertEquals("mailto:", sent.getDataString());
        assertArrayEquals(new String[] {"dave@example.com", "zoe@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        invite.findViewById(R.id.text_done).performClick();
        assertTrue(invite.isFinishing());
    }

    private static void check(ListView list, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            android.widget.TextView text = row.findViewById(R.id.text_value);
            if (text != null && value.equals(text.getText().toString())) {
                ((CheckBox) row.findViewById(R.id.checkbox_contact)).setChecked(true);
                return;
            }
        }
        throw new AssertionError("no contact " + value);
    }

    @Test
    public void aFacebookInviteWithoutLoginAndADeniedContactsPermissionEndTheFlow() {
        TestSupport.signUp("nofriends");
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        invite.findViewById(R.id.button_facebook).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(invite.getString(R.string.toast_facebook_invite_failed), ShadowToast.getTextOfLatestToast());

        installContacts(false);
        invite.findViewById(R.id.button_email).performClick();
        ActivityController<ContactListActivity> controller =
                Robolectric.buildActivity(ContactListActivity.class, shadowOf(invite).getNextStartedActivity()).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(controller.get().isFinishing());
    }
}
