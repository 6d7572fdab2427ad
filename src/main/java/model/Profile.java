/*
 * Models a user profile as an immutable value: copy rebuilds it with new counters and follow flag,
 * and the with* methods compute those from the current values. Changes spread as local broadcasts.
 * save sends the whole profile to ProfileChangeListeners, and broadcastFollowChange sends only the
 * new follow state to FollowStateListeners; each listener type has its own addListener overload.
 * Parcelling writes and reads all twenty-one fields in one fixed order.
 */
package model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import app.api.ParcelUtils;
import app.clip.Intents;
import broadcast.Broadcaster;

/**
 * A user profile. Immutable: the with* methods return changed copies, and save() tells the
 * registered ProfileChangeListeners about the new state.
 */
public final class Profile implements Parcelable {
    public final int id;
    public final String followId;
    public final String username;
    public final String name;
    public final String email;
    public final URL avatarOriginal;
    public final URL avatarDefault;
    public final URL avatarSmall;
    public final URL avatarMedium;
    public final URL avatarLarge;
    public final URL avatarXLarge;
    public final int numFollowers;
    public final int numFollowing;
    public final int numFollowingAll;
    public final int numPlays;
    public final int numClips;
    public final int numShares;
    public final boolean following;
    public final boolean verified;
    /**
     * May be null, and the parcel keeps null apart from an empty list.
     */
    public final ArrayList<String> favoriteNetworks;
    public final boolean welcomeFlowCompleted;

    public Profile(int id, String followId, String username, String name, String email,
                   URL avatarOriginal, URL avatarDefault, URL avatarSmall, URL avatarMedium,
                   URL avatarLarge, URL avatarXLarge, int numFollowers, int numFollowing,
                   int numFollowingAll, int numPlays, int numClips, int numShares,
                   boolean following, boolean verified, ArrayList<String> favoriteNetworks,
                   boolean welcomeFlowCompleted) {
        this.id = id;
        this.followId = followId;
        this.username = username;
        this.name = name;
        this.email = email;
        this.avatarOriginal = avatarOriginal;
        this.avatarDefault = avatarDefault;
        this.avatarSmall = avatarSmall;
        this.avatarMedium = avatarMedium;
        this.avatarLarge = avatarLarge;
        this.avatarXLarge = avatarXLarge;
        this.numFollowers = numFollowers;
        this.numFollowing = numFollowing;
        this.numFollowingAll = numFollowingAll;
        this.numPlays = numPlays;
        this.numClips = numClips;
        this.numShares = numShares;
        this.following = following;
        this.verified = verified;
        this.favoriteNetworks = favoriteNetworks;
        this.welcomeFlowCompleted = welcomeFlowCompleted;
    }

    /**
     * Only the five fields that the with* methods change are parameters. Identity, avatars,
     * numPlays, numShares, verified and the favourite networks are carried over unchanged.
     */
    private Profile copy(int numFollowers, int numFollowing, int numFollowingAll, int numClips,
                         boolean following) {
        return new Profile(id, followId, username, name, email, avatarOriginal, avatarDefault,
                avatarSmall, avatarMedium, avatarLarge, avatarXLarge, numFollowers, numFollowing,
                numFollowingAll, numPlays, numClips, numShares, following, verified,
                favoriteNetworks, welcomeFlowCompleted);
    }

    /** Flips following, and counts the viewer in or out of this profile's followers. */
    public Profile withToggledFollow() {
        // Example: following false with 10 followers gives following true with 11, and toggling
        // again gives false with 10.
        return copy(numFollowers + (following ? -1 : 1), numFollowing, numFollowingAll, numClips,
                !following);
    }

    public Profile withAddedClip() {
        // Only numClips changes, so 4 becomes 5.
        return copy(numFollowers, numFollowing, numFollowingAll, numClips + 1, following);
    }

    /** This (the signed-in) profile followed or unfollowed another profile. */
    public Profile withProfileFollowChange(boolean followed) {
        // numFollowingAll moves with both kinds of follow, and numFollowing only with profile
        // follows. Following 3 and all 7 become 4 and 8 on a follow, or 2 and 6 on an unfollow.
        int delta = followed ? 1 : -1;
        return copy(numFollowers, numFollowing + delta, numFollowingAll + delta, numClips, following);
    }

    /** This (the signed-in) profile followed or unfollowed a tag. */
    public Profile withTagFollowChange(boolean followed) {
        // A tag follow leaves numFollowing alone; all 7 becomes 8 on a follow and 6 on an
        // unfollow.
        return copy(numFollowers, numFollowing, numFollowingAll + (followed ? 1 : -1), numClips,
                following);
    }

    public void save() {
        // Sends this profile with ACTION_PROFILE_UPDATED, the action that ProfileChangeListener is
        // registered for.
        Broadcaster.send(new Intent(Intents.ACTION_PROFILE_UPDATED).putExtra(Intents.EXTRA_PROFILE, this));
    }

    public static void broadcastFollowChange(boolean following) {
        // Carries only the new flag and not the profile, so a FollowStateListener cannot tell
        // which profile changed.
        Broadcaster.send(new Intent(Intents.ACTION_FOLLOW_PROFILE).putExtra(Intents.EXTRA_FOLLOWING, following));
    }

    public static void addListener(Context context, ProfileChangeListener listener) {
        // The two overloads pick the action by listener type, so each listener hears only its own
        // broadcast.
        Broadcaster.getInstance(context).registerReceiver(listener,
                new IntentFilter(Intents.ACTION_PROFILE_UPDATED));
    }

    public static void addListener(Context context, FollowStateListener listener) {
        Broadcaster.getInstance(context).registerReceiver(listener,
                new IntentFilter(Intents.ACTION_FOLLOW_PROFILE));
    }

    /** Receives a profile saved with save(). */
    public static abstract class ProfileChangeListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null to onProfileChanged.
            onProfileChanged(intent.<Profile>getParcelableExtra(Intents.EXTRA_PROFILE));
        }

        public void onProfileChanged(Profile profile) {
        }
    }

    /** Receives the new state after the user followed or unfollowed a profile. */
    public static abstract class FollowStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, the unfollowed state.
            onFollowChanged(intent.getBooleanExtra(Intents.EXTRA_FOLLOWING, false));
        }

        public void onFollowChanged(boolean following) {
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a field added on one side must be added
     * at the same place on the other. MalformedURLException from readUrl reaches CREATOR.
     */
    private Profile(Parcel in) throws MalformedURLException {
        id = in.readInt();
        followId = in.readString();
        username = in.readString();
        name = in.readString();
        email = in.readString();
        avatarOriginal = ParcelUtils.readUrl(in, null);
        avatarDefault = ParcelUtils.readUrl(in, null);
        avatarSmall = ParcelUtils.readUrl(in, null);
        avatarMedium = ParcelUtils.readUrl(in, null);
        avatarLarge = ParcelUtils.readUrl(in, null);
        avatarXLarge = ParcelUtils.readUrl(in, null);
        numFollowers = in.readInt();
        numFollowing = in.readInt();
        numFollowingAll = in.readInt();
        numPlays = in.readInt();
        numClips = in.readInt();
        numShares = in.readInt();
        following = ParcelUtils.readBoolean(in);
        verified = ParcelUtils.readBoolean(in);
        // Flag 0 restores a null list. Otherwise the string list follows, so an empty list reads
        // back empty, not null.
        favoriteNetworks = in.readInt() == 0 ? null : in.createStringArrayList();
        welcomeFlowCompleted = ParcelUtils.readBoolean(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(followId);
        out.writeString(username);
        out.writeString(name);
        out.writeString(email);
        ParcelUtils.writeUrl(out, avatarOriginal);
        ParcelUtils.writeUrl(out, avatarDefault);
        ParcelUtils.writeUrl(out, avatarSmall);
        ParcelUtils.writeUrl(out, avatarMedium);
        ParcelUtils.writeUrl(out, avatarLarge);
        ParcelUtils.writeUrl(out, avatarXLarge);
        out.writeInt(numFollowers);
        out.writeInt(numFollowing);
        out.writeInt(numFollowingAll);
        out.writeInt(numPlays);
        out.writeInt(numClips);
        out.writeInt(numShares);
        ParcelUtils.writeBoolean(out, following);
        ParcelUtils.writeBoolean(out, verified);
        // Writes the presence flag that the reader checks before createStringArrayList.
        out.writeInt(favoriteNetworks == null ? 0 : 1);
        if (favoriteNetworks != null) {
            out.writeStringList(favoriteNetworks);
        }
        ParcelUtils.writeBoolean(out, welcomeFlowCompleted);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            try {
                return new Profile(in);
            } catch (MalformedURLException e) {
                // createFromParcel cannot throw checked exceptions, so a bad avatar URL becomes
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
