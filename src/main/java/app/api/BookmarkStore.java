/*
 * Keeps the user's bookmarks in memory and mirrors them to a private JSON file named Bookmarks.
 * The constructor starts an asynchronous load, and the list stays null until it finishes, so
 * addBookmark, removeBookmark and getBookmarks each check for null first. Each successful add or
 * remove calls saveBookmarks, which writes the serialized list on a background task and runs once
 * more afterwards if more changes arrived meanwhile. Each bookmark records a schedule, a time
 * zone, a location and a time snapped to a whole clip length from the schedule start.
 */
package app.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import model.Schedule;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

public final class BookmarkStore {
    private static final String tag = AppUtils.buildLogTag(BookmarkStore.class);
    /**
     * Step used to snap bookmark times, read from resources once per store.
     */
    private final int maxClipLengthMillis = RkApplication.getInstance().getResources().getInteger(R.integer.max_clip_length_millis);
    /**
     * Null until loading completes, then set on the main thread to the loaded list or an empty
     * one.
     */
    private ArrayList<Bookmark> bookmarks;
    /**
     * Marks a save requested while another was running; saveBookmarks runs again when the running
     * one finishes.
     */
    private boolean pendingSave;
    private boolean saving;

    public BookmarkStore() {
        this.saving = false;
        this.pendingSave = false;
        loadBookmarks();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadBookmarks() {
        new AsyncTask<Void, Void, ArrayList<Bookmark>>() {
            @Override
            protected ArrayList<Bookmark> doInBackground(Void... voids) {
                // Any failure, whether a missing file, a read error, bad JSON or running out of
                // memory, ends with an empty list, so onPostExecute always receives a list.
                ArrayList<Bookmark> loaded = null;
                FileInputStream fileInputStream = null;
                try {
                    File fileStreamPath = RkApplication.getInstance().getFileStreamPath("Bookmarks");
                    if (!fileStreamPath.exists()) {
                        Log.i(BookmarkStore.tag, "No bookmarks");
                    } else {
                        Log.i(BookmarkStore.tag, "Read bookmarks");
                        // Reads the whole file into one buffer sized from its length and parses it
                        // as a UTF-8 JSON array.
                        byte[] bytes = new byte[((int) fileStreamPath.length())];
                        fileInputStream = new FileInputStream(fileStreamPath);
                        fileInputStream.read(bytes, 0, bytes.length);
                        String json = new String(bytes, StandardCharsets.UTF_8);
                        loaded = ApiJson.scheduleItemsFromJson(new JSONArray(json));
                    }
                } catch (IOException | JSONException | OutOfMemoryError e) {
                    Log.e(BookmarkStore.tag, "Error reading bookmarks", e);
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            Log.e(BookmarkStore.tag, "Error closing stream", e);
                        }
                    }
                }
                if (loaded == null) {
                    loaded = new ArrayList<>();
                }
                return loaded;
            }

            @Override
            protected void onPostExecute(ArrayList<Bookmark> arrayList) {
                // Runs on the main thread, so callers on that thread see either null or the
                // complete list.
                BookmarkStore.this.bookmarks = arrayList;
            }
        }.execute(new Void[0]);
    }

    @SuppressLint("StaticFieldLeak")
    private void saveBookmarks() {
        // Saves never overlap: a call during a write only sets pendingSave, and several such calls
        // collapse into one follow-up save.
        if (this.saving) {
            Log.i(tag, "Already saving");
            this.pendingSave = true;
            return;
        }
        Log.i(tag, "Save bookmarks");
        this.saving = true;
        this.pendingSave = false;
        try {
            // The JSON string passed to execute is built on the calling thread, so this write
            // holds the list as it was at this call. Later changes are written by the follow-up
            // save.
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... strings) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        // MODE_PRIVATE replaces the file's contents.
                        fileOutputStream = RkApplication.getInstance().openFileOutput("Bookmarks", Context.MODE_PRIVATE);
                        fileOutputStream.write(strings[0].getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        Log.e(BookmarkStore.tag, "Error saving bookmarks", e);
                    } finally {
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                Log.e(BookmarkStore.tag, "Error closing stream", e);
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Clearing saving before the follow-up call lets that call start a write
                    // instead of flagging again.
                    BookmarkStore.this.saving = false;
                    if (BookmarkStore.this.pendingSave) {
                        BookmarkStore.this.saveBookmarks();
                    }
                }
            }.execute(ApiJson.scheduleItemsToJson(this.bookmarks).toString());
        } catch (JSONException e) {
            Log.e(tag, "Error saving bookmarks", e);
            // Resetting saving lets the next change try again; nothing is written for this one.
            this.saving = false;
        }
    }

    /**
     * Returns 0 when a bookmark was added and a save started, 1 when a matching one already
     * exists, and 2 when the list has not loaded yet.
     */
    public int addBookmark(Schedule schedule, String timeZone, Location location) {
        if (this.bookmarks == null) {
            Log.e(tag, "Add before loading");
            return 2;
        }
        // The offset into the schedule is clamped to the range from 0 to its duration: a call
        // before the start maps to the start, and one after the end maps to the end offset.
        long min = Math.min(Math.max(System.currentTimeMillis() - schedule.startTime, 0L), schedule.endTime - schedule.startTime);
        long start = schedule.startTime;
        // Example with a step of 30000: start 1000000 and now 1095000 give an offset of 95000,
        // which integer division snaps to 90000, so timestamp is 1090000.
        int step = this.maxClipLengthMillis;
        // Snap the offset into the schedule down to a whole clip length
        long timestamp = start + ((min / step) * step);
        boolean found = false;
        Iterator<Bookmark> it = this.bookmarks.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Bookmark next = it.next();
            // Duplicates are matched by schedule id and snapped time only, not by time zone or
            // location.
            if (next.schedule.id == schedule.id && next.timestamp == timestamp) {
                Log.i(tag, "Add existing");
                found = true;
                break;
            }
        }
        if (!found) {
            Log.i(tag, "Add bookmark");
            Bookmark bookmark = new Bookmark(schedule, timeZone, location, timestamp);
            this.bookmarks.add(bookmark);
            saveBookmarks();
        }
        return found ? 1 : 0;
    }

    /**
     * Matches by identity, not equals. getBookmarks copies only the list, so a Bookmark taken from
     * it still matches. Only the first match is removed, and only a removal triggers a save.
     */
    public void removeBookmark(Bookmark bookmark) {
        if (this.bookmarks == null) {
            Log.e(tag, "Delete before loading");
            return;
        }
        boolean found = false;
        int size = this.bookmarks.size();
        int i = 0;
        while (true) {
            if (i >= size) {
                break;
            } else if (this.bookmarks.get(i) == bookmark) {
                Log.i(tag, "Delete bookmark");
                this.bookmarks.remove(i);
                found = true;
                break;
            } else {
                i++;
            }
        }
        if (found) {
            saveBookmarks();
        } else {
            Log.w(tag, "Can't find bookmark");
        }
    }

    /**
     * Returns a new list on each call, so changes to it do not reach the store; before loading
     * completes it returns null.
     */
    public List<Bookmark> getBookmarks() {
        if (this.bookmarks != null) {
            return new ArrayList<>(this.bookmarks);
        }
        return null;
    }

    /**
     * Carries bookmarks between components as a Parcelable, with final fields. writeToParcel and
     * the Parcel constructor must keep the same field order: schedule, time zone, location,
     * timestamp.
     */
    public static class Bookmark implements Parcelable {
        public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator<Bookmark>() {
            @Override
            public Bookmark createFromParcel(Parcel parcel) {
                return new Bookmark(parcel);
            }

            @Override
            public Bookmark[] newArray(int i) {
                return new Bookmark[i];
            }
        };
        public final Schedule schedule;
        public final Location location;
        public final String timeZone;
        public final long timestamp;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeParcelable(this.schedule, 0);
            parcel.writeString(this.timeZone);
            parcel.writeParcelable(this.location, 0);
            parcel.writeLong(this.timestamp);
        }

        public Bookmark(Schedule schedule, String timeZone, Location location, long timestamp) {
            this.schedule = schedule;
            this.timeZone = timeZone;
            this.location = location;
            this.timestamp = timestamp;
        }

        private Bookmark(Parcel parcel) {
            // Bookmark's own class loader is used to find the Schedule and Location classes when
            // reading them back.
            ClassLoader classLoader = Bookmark.class.getClassLoader();
            this.schedule = parcel.readParcelable(classLoader);
            this.timeZone = parcel.readString();
            this.location = parcel.readParcelable(classLoader);
            this.timestamp = parcel.readLong();
        }
    }
}
