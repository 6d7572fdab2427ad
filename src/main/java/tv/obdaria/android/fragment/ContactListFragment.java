/*
 * Shows the device's contact data rows as a checkable list grouped under header rows, and sends an
 * invite to the checked entries. loadEmailContacts or loadPhoneContacts picks the source and calls
 * loadContacts. loadContacts either starts a CursorLoader over ContactsContract.Data or walks the
 * READ_CONTACTS permission flow, and onRequestPermissionsResult resumes loading once access is
 * granted. The loader callback rebuilds the shared contacts list, with header rows and earlier
 * selections carried over, and ContactAdapter renders it through HeaderView and ContactItemView.
 * Checkbox changes adjust selectedCount and notify the SelectionListener, and onSaveInstanceState
 * and onViewCreated carry the list, count, source and permission state across recreation.
 */
package tv.obdaria.android.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import cache.ImageCache;

import app.clip.Services;

import app.api.AppUtils;
import app.api.AvatarHelper;
import app.api.ParcelUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.view.RobotoTextView;

/**
 * The loader callback writes progressLayout and errorText, so onCreateView must have run before a
 * load can finish.
 */
public final class ContactListFragment extends BaseListFragment {
    // Public Interface

    public interface SelectionListener {
        /**
         * Receives the number of checked rows. It is called when the listener is set, after each
         * load or restore, and after each checkbox change that alters a row's state.
         */
        void onCountChanged(int count);
    }

    public void loadEmailContacts() {
        // Source 1 queries only email rows, and sendInvites then uses the email helper.
        loadContacts(1);
    }

    public void loadPhoneContacts() {
        // Source 2 queries phone and email rows, and sendInvites then uses the SMS helper.
        loadContacts(2);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        // The listener is called straight away so it shows a count from a list loaded before it
        // was attached, which means a null listener cannot be passed here.
        this.selectionListener.onCountChanged(selectedCount);
    }

    // Implementation

    private static final String TAG = AppUtils.buildLogTag(ContactListFragment.class);
    /**
     * Thumbnail edge in pixels, read once when the class is initialised. It serves as both width
     * and height for decoding and for the cache key.
     */
    private static final int thumbSize =
            RkApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.contact_thumb_size);

    /**
     * Flat display list of header rows and contact rows, shared by the adapter, the loader
     * callback, saved state and sendInvites. Each load replaces it with a new list.
     */
    private ArrayList<Contact> contacts = new ArrayList<>(0);
    private final ContactAdapter adapter = new ContactAdapter();
    private FrameLayout emptyView;
    private RobotoTextView errorText;
    private ListView listView;
    /**
     * Set when a cursor has been delivered and saved as "initialized". It lets recreation skip a
     * reload and stops a late permission grant from loading twice.
     */
    private boolean contactsLoaded = false;
    // 1 = email, 2 = phone and email
    private int source = 0;
    /**
     * Count of rows whose selected flag is true. It is rebuilt on each load and moved up or down
     * by checkbox changes.
     */
    private int selectedCount = 0;
    /**
     * True while a permission request is pending, so the rationale dialog is not shown again
     * meanwhile. It is saved across recreation.
     */
    private boolean processing = false;
    private FrameLayout progressLayout;
    private SelectionListener selectionListener;

    private void loadContacts(int source) {
        // The field is set and contactsLoaded cleared before the permission check, so a grant that
        // arrives later reloads with this source.
        this.source = source;
        contactsLoaded = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Contacts permission granted");

            // onCreateLoader, and with it the source check below, runs only when no loader with id
            // 0 exists yet. An existing loader is reused and its current data is delivered again
            // to these callbacks.
            LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                    // Columns are looked up by name in onLoadFinished, so their order here does
                    // not matter.
                    String[] projection = new String[]{
                        ContactsContract.CommonDataKinds.Contactables.DATA1,
                        ContactsContract.CommonDataKinds.Contactables.TYPE,
                        ContactsContract.CommonDataKinds.Contactables.LABEL,
                        ContactsContract.CommonDataKinds.Contactables.MIMETYPE,
                        ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Contactables.PHOTO_URI
                    };
                    String selection;
                    String[] selectionArgs;
                    // Reads the field at loader creation, not the method parameter.
                    if (ContactListFragment.this.source == 2) {
                        // Phone and email query
                        StringBuilder builder = new StringBuilder(32);
                        // Builds "mimetype = ? OR mimetype = ?", with the two arguments below
                        // bound in order: phone, then email.
                        builder.append(ContactsContract.CommonDataKinds.Contactables.MIMETYPE).append(" = ?");
                        builder.append(" OR ").append(ContactsContract.CommonDataKinds.Contactables.MIMETYPE).append(" = ?");
                        selection = builder.toString();
                        selectionArgs = new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                        };
                    } else {
                        // Email query
                        selection = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + " = ?";
                        selectionArgs = new String[]{ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
                    }
                    // Sorting by display name keeps each initial's rows together and alphabetical,
                    // so the groups below stay sorted and the map's insertion order follows the
                    // first letter seen.
                    String sort = ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME + " ASC";

                    // Uses the application context, so the loader holds no reference to the
                    // activity.
                    return new CursorLoader(RkApplication.getInstance(), ContactsContract.Data.CONTENT_URI,
                                            projection, selection, selectionArgs, sort);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> cursorLoader) {
                }

                @Override
                public void onLoadFinished(Loader<Cursor> cursorLoader,
                                           Cursor cursor) {
                    // Set before any row is processed, so later permission results do not reload.
                    contactsLoaded = true;

                    // Values checked in the previous list are collected so selections survive a
                    // reload. Matching is by value alone, so the same address on two contacts
                    // marks both rows.
                    ArrayList<String> selections = new ArrayList<>();
                    for (Contact contact : contacts) {
                        if (contact.isSelected()) {
                            selections.add(contact.value);
                        }
                    }
                    // Reset here and rebuilt only from rows re-marked in the loop, so the count
                    // matches the new list.
                    selectedCount = 0;

                    // Extract columns
                    int valueIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA1);
                    int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.TYPE);
                    int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.LABEL);
                    int mimetypeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.MIMETYPE);
                    int displayIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME);
                    int thumbIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.PHOTO_URI);

                    // Split list into sublists
                    ArrayList<Contact> symbolGroup = new ArrayList<>();
                    ArrayList<Contact> cjkGroup = new ArrayList<>();
                    LinkedHashMap<String, ArrayList<Contact>> groups =
                            new LinkedHashMap<>();
                    // Each cursor row is one data entry, so a contact with two emails yields two
                    // rows.
                    while (cursor.moveToNext()) {
                        String value = cursor.getString(valueIndex);
                        int type = cursor.getInt(typeIndex);
                        String label = cursor.getString(labelIndex);
                        String mimeType = cursor.getString(mimetypeIndex);
                        String displayName = cursor.getString(displayIndex);
                        String thumb = cursor.getString(thumbIndex);

                        Contact contact = new Contact(value, type, label, mimeType, displayName, thumb);
                        if (selections.contains(value)) {
                            // Mark known selected contacts
                            contact.setSelected(true);
                            selectedCount += 1;
                        }

                        // Grouping uses the first code point and needs a non-empty display name.
                        // For example, "émile" goes to letter group "É", "李" goes to the CJK
                        // group, and "+44 office" goes to the symbol group.
                        int codePoint = displayName.codePointAt(0);
                        if (Character.isLetter(codePoint)) {
                            if (isCjkCodePoint(codePoint)) {
                                cjkGroup.add(contact);
                            } else {
                                // Uppercases the code point and turns it back into a string, so a
                                // supplementary-plane letter gives a two-char key.
                                String key = new String(Character.toChars(Character.toUpperCase(codePoint)));
                                ArrayList<Contact> group = groups.get(key);
                                if (group == null) {
                                    group = new ArrayList<>();
                                    groups.put(key, group);
                                }
                                group.add(contact);
                            }
                        } else {
                            symbolGroup.add(contact);
                        }
                    }

                    // Build up the combined list
                    contacts = new ArrayList<>(cursor.getCount());

                    // Add symbol group if non empty
                    if (symbolGroup.size() > 0) {
                        // Header rows carry the mimetype "exampleapp" as a marker for
                        // getItemViewType. They have a null value and are never selected, so
                        // sendInvites skips them. The final order is "#", the letter groups in
                        // first-seen order, then CJK.
                        contacts.add(new Contact(null, -1, null, "exampleapp", "#", null));
                        contacts.addAll(symbolGroup);
                    }

                    // Add letter groups
                    for (Map.Entry<String, ArrayList<Contact>> entry : groups.entrySet()) {
                        contacts.add(new Contact(null, -1, null, "exampleapp", entry.getKey(), null));
                        contacts.addAll(entry.getValue());
                    }

                    // Add CJK group if non empty
                    if (cjkGroup.size() > 0) {
                        // The CJK group's header has an empty title.
                        contacts.add(new Contact(null, -1, null, "exampleapp", "", null));
                        contacts.addAll(cjkGroup);
                    }

                    // Prepare UI
                    progressLayout.setVisibility(View.GONE);
                    // The error text shows only when the query returned no rows and so no headers
                    // were added.
                    errorText.setVisibility((contacts.size() > 0) ? View.GONE : View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    if (selectionListener != null) {
                        selectionListener.onCountChanged(selectedCount);
                    }
                }
            };
            // The callbacks run on the main thread, so they can touch views and fields directly.
            LoaderManager.getInstance(this).initLoader(0, null, callbacks);
        } else {
            Log.i(TAG, "Contacts permission denied");
            // Ask for permission if need explanation
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission;
                // unless we are already processing the previous request explanation
                if (!processing) {
                    Log.i(TAG, "Explain contacts");
                    // OK re-requests the permission, and cancelling the dialog finishes the host
                    // activity. The dialog has no other button.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.alert_permission_contacts)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> requestContactsPermission(dialog, which))
                            .setOnCancelListener(dialog -> onExplanationCancelled(dialog))
                            .show();
                }
            } else {
                Log.i(TAG, "Request contact permission");
                // Request contacts permission once
                processing = true;
                // Request code 12 must match the check in onRequestPermissionsResult.
                requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, 12);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are cached in fields because the loader callback and onViewCreated update them
        // later.
        View root = inflater.inflate(R.layout.fragment_contact_list, container, false);

        emptyView = root.findViewById(android.R.id.empty);
        errorText = root.findViewById(R.id.text_error);
        progressLayout = root.findViewById(R.id.layout_progress);
        listView = root.findViewById(android.R.id.list);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ListView shows emptyView whenever the adapter count is zero.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        // Restore or reload happens only with saved state. On a fresh start nothing loads until
        // loadEmailContacts or loadPhoneContacts is called.
        if (savedInstanceState != null) {
            source = savedInstanceState.getInt("source");
            contactsLoaded = savedInstanceState.getBoolean("initialized");
            // The fast path needs a finished load and a permission still granted. If the
            // permission was revoked meanwhile, the code reloads instead and goes through the
            // request flow.
            if (contactsLoaded && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Contacts permission granted on reentry");

                // The list is rebuilt through Contact.CREATOR, including each row's selected flag.
                contacts = savedInstanceState.getParcelableArrayList("contacts");
                selectedCount = savedInstanceState.getInt("count");

                // This is an optimized return which will not reload contents
                adapter.notifyDataSetChanged();
                if (selectionListener != null) {
                    selectionListener.onCountChanged(selectedCount);
                }
            } else {
                if (contactsLoaded) {
                    Log.i(TAG, "Contacts permission denied on reentry");
                }
                // Restores the pending-request flag so that reloading does not open another
                // rationale dialog over the system prompt.
                processing = savedInstanceState.getBoolean("processing");
                loadContacts(source);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("source", source);
        outState.putBoolean("initialized", contactsLoaded);
        // The whole list, headers included, is saved, so restore needs no regrouping.
        outState.putParcelableArrayList("contacts", contacts);
        outState.putInt("count", selectedCount);
        outState.putBoolean("processing", processing);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared for any result, so a later denial can show the rationale again.
        processing = false;
        // An empty grantResults array, as for an interrupted request, or another request code
        // falls through to finishing the activity.
        if (requestCode == 12 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Contacts permission granted on request");
                // A load that already finished is not repeated.
                if (!contactsLoaded) {
                    loadContacts(source);
                }
                return;
            }
        }

        Log.i(TAG, "Contacts permission denied on request");
        // Finishing the host activity is the only outcome of a denial here.
        getActivity().finish();
    }

    public void sendInvites() {
        // Collects the values of checked rows in display order. Header rows are never checked, so
        // their null values never appear.
        ArrayList<String> recipients = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.isSelected()) {
                recipients.add(contact.value);
            }
        }
        // Source 2 goes to the SMS helper and source 1 to the email helper. With source 0, before
        // any load was requested, nothing is sent.
        if (source == 2) {
            AppUtils.sendSmsTo(getActivity(), recipients, getString(R.string.message_invite_friends));
        } else if (source == 1) {
            AppUtils.sendEmailWithBody(getActivity(), recipients, getString(R.string.app_name), getString(R.string.message_invite_friends));
        }
    }

    /**
     * Covers the Unicode CJK Unified Ideographs block and Extensions A through D. Kana and Hangul
     * fall outside these ranges, so they form letter groups keyed by their own character.
     */
    private boolean isCjkCodePoint(int cp) {
        return ((cp >= 0x4e00 && cp <= 0x9fff)
                || (cp >= 0x3400 && cp <= 0x4dbf)
                || (cp >= 0x20000 && cp <= 0x2a6df)
                || (cp >= 0x2a700 && cp <= 0x2b73f)
                || (cp >= 0x2b740 && cp <= 0x2b81f));
    }

    private void requestContactsPermission(DialogInterface dialog, int which) {
        // Set before the request, as on the direct path, to suppress a repeat dialog.
        processing = true;
        requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, 12);
    }

    private void onExplanationCancelled(DialogInterface dialog) {
        // Dismissing the explanation without OK leaves no permission, so the host activity is
        // closed.
        Log.i(TAG, "Explanation failed");
        getActivity().finish();
    }

    // Utility

    private static class Contact implements Parcelable {
        /**
         * DATA1 of the row, meaning the address or number, and null for header rows. It is the key
         * for keeping selections and the recipient in sendInvites.
         */
        public final String value;
        public final int type;
        public final String label;
        public final String mimeType;
        public final String displayName;
        public final String photoUri;
        /**
         * This is the only mutable state, and it is changed by the loader callback and the row
         * checkbox.
         */
        public boolean selected = false;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        // Parcelable

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The write order must match the read order in the Parcel constructor, field by field.
            parcel.writeString(value);
            parcel.writeInt(type);
            parcel.writeString(label);
            parcel.writeString(mimeType);
            parcel.writeString(displayName);
            parcel.writeString(photoUri);
            // The selected flag is parcelled too, so restored rows keep their checks.
            ParcelUtils.writeBoolean(parcel, selected);
        }

        private Contact(Parcel parcel) {
            this.value = parcel.readString();
            this.type = parcel.readInt();
            this.label = parcel.readString();
            this.mimeType = parcel.readString();
            this.displayName = parcel.readString();
            this.photoUri = parcel.readString();
            this.selected = ParcelUtils.readBoolean(parcel);
        }

        // Pass null for value, label, photoUri if header
        public Contact(String value, int type, String label, String mimeType, String displayName, String photoUri) {
            // For header rows displayName holds the group title, and mimeType holds the
            // "exampleapp" marker.
            this.value = value;
            this.type = type;
            this.label = label;
            this.mimeType = mimeType;
            this.displayName = displayName;
            this.photoUri = photoUri;
        }

        /**
         * Parcelable requires a static field named CREATOR, and getParcelableArrayList uses it on
         * restore.
         */
        public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
            @Override
            public Contact createFromParcel(Parcel parcel) {
                return new Contact(parcel);
            }

            @Override
            public Contact[] newArray(int size) {
                return new Contact[size];
            }
        };
    }

    private static class HeaderView extends FrameLayout {
        private final RobotoTextView titleText;

        public HeaderView(Context context) {
            super(context);
            // ListView.LayoutParams gives header rows the fixed height from contact_header_height.
            setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
                                                      getResources().getDimensionPixelSize(R.dimen.contact_header_height)));
            // The header layout is inflated into this frame, and its title view is looked up once.
            inflate(context, R.layout.list_item_contact_header, this);
            titleText = findViewById(R.id.text_title);
        }

        public void setTitle(String title) {
            titleText.setText(title);
        }
    }

    /**
     * Each call reads the fragment's current contacts field, so replacing that list and calling
     * notifyDataSetChanged is enough to refresh.
     */
    private class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it is not stable across reloads that change the list.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let ListView recycle header and contact views separately. getItemViewType
            // returns only 0 or 1, which stays below this count.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Contact contact = contacts.get(position);
            // The "exampleapp" mimetype set on header rows marks type 0, and every other mimetype
            // is a contact row.
            return contact.mimeType.equals("exampleapp") ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (getItemViewType(position) == 0) {
                // The instanceof check avoids casting a recycled view of the other kind.
                if (convertView instanceof HeaderView) {
                    view = convertView;
                } else {
                    view = new HeaderView(getActivity());
                }

                Contact contact = (Contact) getItem(position);
                HeaderView headerView = (HeaderView) view;
                headerView.setTitle(contact.displayName);
            } else {
                if (convertView instanceof ContactItemView) {
                    view = convertView;
                } else {
                    view = new ContactItemView(getActivity());
                }

                Contact contact = (Contact) getItem(position);
                ContactItemView itemView = (ContactItemView) view;
                // A reused row is rebound to the new contact, so every field it shows is set again
                // in bind.
                itemView.bind(contact);
            }
            return view;
        }
    }

    // Utility

    private class ContactItemView extends RelativeLayout {
        /**
         * The row whose selected flag the checkbox edits. It changes whenever the view is
         * recycled.
         */
        private Contact contact;
        private final CheckBox checkBox;
        private final ImageView thumbImage;
        private final RobotoTextView nameText;
        private final RobotoTextView typeText;
        private final RobotoTextView valueText;

        public ContactItemView(Context context) {
            super(context);

            setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            inflate(context, R.layout.list_item_contact, this);
            checkBox = findViewById(R.id.checkbox_contact);
            thumbImage = findViewById(R.id.image_thumb);
            nameText = findViewById(R.id.text_name);
            typeText = findViewById(R.id.text_type);
            valueText = findViewById(R.id.text_value);

            // The listener is installed once. Rebinding fires it, but onCheckChanged compares
            // against the bound contact, so no count changes.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));
        }

        public void bind(Contact contact) {
            // Assigned before setChecked. Otherwise the listener fired by setChecked would change
            // the previously bound contact and the count.
            this.contact = contact;
            checkBox.setChecked(contact.isSelected());

            nameText.setText(contact.displayName);

            CharSequence typeLabel;
            // Any mimetype other than email is labelled with phone type names.
            if (contact.mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                // Email
                typeLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), contact.type, contact.label);
            } else {
                // Phone
                typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), contact.type, contact.label);
            }
            // Type labels such as "Home" or "Mobile" are shown in upper case using the default
            // locale.
            typeText.setText(typeLabel.toString().toUpperCase());

            valueText.setText(contact.value);

            if (contact.photoUri == null) {
                thumbImage.setImageResource(R.drawable.thumbnail_default);
            } else {
                ImageCache imageCache = Services.getSessionStore().getBitmapCache();
                // The key includes size and scale type, so the same photo decoded for another size
                // is cached separately.
                String cacheKey = ImageCache.buildKey(contact.photoUri, thumbSize,
                                                      thumbSize,
                                                      thumbImage.getScaleType());

                Bitmap bitmap = imageCache.get(cacheKey);
                if (bitmap == null) {
                    // Decoded at thumbSize in both dimensions. A null result is not cached, so it
                    // is retried on the next bind.
                    bitmap = AvatarHelper.decodeSampledBitmap(Uri.parse(contact.photoUri),
                                                              thumbSize, thumbSize, false);
                    if (bitmap != null) {
                        imageCache.put(cacheKey, bitmap);
                    }
                }

                if (bitmap == null) {
                    // Use fallback thumbnail
                    thumbImage.setImageResource(R.drawable.thumbnail_default);
                } else {
                    thumbImage.setImageBitmap(bitmap);
                }
            }
        }

        private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
            // Guard so that calls from bind, where the state already matches, leave selectedCount
            // unchanged.
            if (contact.isSelected() != isChecked) {
                contact.setSelected(isChecked);
                if (isChecked) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
                if (selectionListener != null) {
                    selectionListener.onCountChanged(selectedCount);
                }
            }
        }
    }
}
