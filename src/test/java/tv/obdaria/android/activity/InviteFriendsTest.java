/*
 * Drives the invite screen through its Facebook, Twitter, SMS and email channels. The nested
 * Contacts provider answers the contact list's queries from a fixed table, and installContacts
 * registers it and optionally grants READ_CONTACTS. contacts() opens the contact list from the
 * intent a button started and answers its permission request, and send() ticks the matching rows
 * and returns the intent the list starts. The Facebook path uses the static StandInAccount and the
 * current AccessToken, which tearDown clears so each test starts signed out of Facebook.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.StandInAccount;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Invite friends by Facebook, Twitter, and contacts by SMS or email. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The device's contacts, as the contacts provider answers the app's two queries. */
    public static final class Contacts extends ContentProvider {
        /**
         * Each row is one contact data entry, with values in the order of COLUMNS; two rows share
         * a display name, which gives one contact both a phone number and an email address.
         */
        private static final Object[][] ROWS = { // display_name, mimetype, data1, data2 (type)
            {"Dave Example", Email.CONTENT_ITEM_TYPE, "dave@example.com", Email.TYPE_HOME},
            {"Zoe Phone", Phone.CONTENT_ITEM_TYPE, "+15550100", Phone.TYPE_MOBILE},
            {"Zoe Phone", Email.CONTENT_ITEM_TYPE, "zoe@example.com", Email.TYPE_WORK},
        };
        /**
         * Maps a projected column name to its index in a ROWS entry.
         */
        private static final List<String> COLUMNS = List.of(ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A query on the email content URI wants email rows only. Any other query is expected
            // to name its wanted mimetypes in the selection args; for instance, the phone and
            // email types together select all three rows.
            List<String> mimetypes = uri.equals(Email.CONTENT_URI) ? List.of(Email.CONTENT_ITEM_TYPE) : Arrays.asList(args);
            // The cursor takes the caller's projection, so values come back in the order asked.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                if (mimetypes.contains(row[1])) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : projection) {
                        // Columns the table lacks are answered with null; for projection {DATA1,
                        // _ID}, the first row yields its address and null.
                        builder.add(COLUMNS.contains(column) ? row[COLUMNS.indexOf(column)] : null);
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

    /**
     * Registers the provider under the contacts authority on every call; only a true argument
     * grants READ_CONTACTS, so the setUp call leaves the permission ungranted.
     */
    static void installContacts(boolean granted) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
    }

    @Before
    public void setUp() {
        TestSupport.signUp("inviter");
        // The permission starts ungranted so the contact list has to ask, and contacts() decides
        // the answer.
        installContacts(false);
    }

    @After
    public void tearDown() {
        StandInAccount.set(null);
        AccessToken.setCurrentAccessToken(null);
    }

    /** Opens the contact list the button starts and answers its contacts permission request. */
    private static ContactListActivity contacts(Activity invite, int button, boolean grant) {
        invite.findViewById(button).performClick();
        // The list is built from the intent the button started, so it runs with whatever that
        // intent carries.
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(contacts).getLastRequestedPermission();
        // A null request means the list did not ask, and then no answer is given.
        if (asked != null) {
            assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
            // The grant is applied before the result is delivered, so work the list starts on a
            // grant finds the permission in place.
            installContacts(grant);
            contacts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        return contacts;
    }

    /** Checks the contact row with this address or number, then sends the invites. */
    private static Intent send(ContactListActivity contacts, int rows, String... values) {
        ListView list = contacts.findViewById(android.R.id.list);
        // The count includes letter group rows. For SMS, three data rows plus the two groups for
        // the two names make 5; for email, two email rows plus two groups make 4.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == rows);
        // Sending stays disabled until a row is checked.
        assertFalse(contacts.findViewById(R.id.text_next).isEnabled());
        for (int i = 0; i < rows; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView value = row.findViewById(R.id.text_value);
            // Rows without a text_value view are skipped; a row is checked when its shown value is
            // one of the wanted ones.
            if (value != null && Arrays.asList(values).contains(value.getText().toString())) {
                ((CheckBox) row.findViewById(R.id.checkbox_contact)).setChecked(true);
            }
        }
        contacts.findViewById(R.id.text_next).performClick();
        // Sending finishes the list and starts the SMS or email intent, which is returned.
        assertTrue(contacts.isFinishing());
        return shadowOf(contacts).getNextStartedActivity();
    }

    @Test
    public void invitesGoOutByFacebookTwitterSmsAndEmail() {
        StandInAccount facebook = new StandInAccount("77", "Fay Book", "fay@example.com", null, Set.of());
        StandInAccount.set(facebook);
        Date now = new Date();
        // Both expiry dates are one hour (3,600,000 ms) after now and the refresh time is now, so
        // the token is current when the invite runs.
        AccessToken.setCurrentAccessToken(new AccessToken(facebook.issueToken(), "stand-in-app", facebook.id,
                facebook.grantedPermissions, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(now.getTime() + 3_600_000), now, new Date(now.getTime() + 3_600_000)));
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();

        invite.findViewById(R.id.button_facebook).performClick();
        // The post is made asynchronously and lands in the account's posts list.
        TestSupport.waitFor(() -> !facebook.posts.isEmpty());
        assertEquals("https://www.videoshare.example/download", facebook.posts.get(0).optString("link"));
        invite.findViewById(R.id.button_twitter).performClick();
        Intent tweet = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));

        // Message: phone and email rows in two letter groups, sent by SMS.
        Intent sms = send(contacts(invite, R.id.button_message, true), 5, "+15550100");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Uri.encode escapes the leading plus, so the expected data is smsto: followed by the
        // encoded number.
        assertEquals("smsto:" + Uri.encode("+15550100"), sms.getDataString());
        assertEquals(invite.getString(R.string.message_invite_friends), sms.getStringExtra("sms_body"));

        Intent email = send(contacts(invite, R.id.button_email, true), 4, "dave@example.com", "zoe@example.com");
        assertEquals("mailto:", email.getDataString());
        // Both checked addresses arrive in one EXTRA_EMAIL array, in list order.
        assertArrayEquals(new String[] {"dave@example.com", "zoe@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        invite.findViewById(R.id.text_done).performClick();
        assertTrue(invite.isFinishing());
    }

    @Test
    public void aFacebookInviteWithoutLoginAndADeniedContactsPermissionEndTheFlow() {
        // No AccessToken is set here, so the Facebook invite fails and shows the failure toast.
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        invite.findViewById(R.id.button_facebook).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(invite.getString(R.string.toast_facebook_invite_failed), ShadowToast.getTextOfLatestToast());
        // Denying READ_CONTACTS makes the contact list finish itself.
        assertTrue(contacts(invite, R.id.button_email, false).isFinishing());
    }
}
