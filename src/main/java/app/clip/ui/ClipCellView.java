/*
 * Shows one clip as a vertical list cell: it binds a Clip's fields into the inflated layout,
 * routes taps to intents, and sends vote and reclip requests whose callbacks replace the stored
 * clip and call notifyChanged on it. setClip must run before any tap or callback, since every
 * handler reads the stored clip. The two nullable request fields keep only one vote and one reclip
 * request in flight at a time. While attached, a media controller callback feeds playback states
 * to animateOverlay, which cross-fades the overlay with two alpha animators sharing one target.
 */
package app.clip.ui;

import app.clip.Intents;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import accountauth.AuthAccountManager;

import api.request.DeleteReclipRequest;
import api.request.CreateReclipRequest;
import api.request.ClipRequest;
import api.request.ClipVoteRequest;

import app.api.AppUtils;
import app.api.FontHelper;
import app.api.PrefsStore;
import app.api.TextLinkifier;
import app.clip.Services;
import app.playback.PlaybackSession;

import host.BaseActivity;

import model.Clip;
import model.Profile;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import tv.obdaria.android.R;
import tv.obdaria.android.activity.LikeAppActivity;
import tv.obdaria.android.view.CircularNetworkImageView;
import tv.obdaria.android.view.RkVideoView;
import tv.obdaria.android.view.RobotoTextView;

public final class ClipCellView extends LinearLayout
{
    private static final String TAG = AppUtils.buildLogTag( ClipCellView.class );
    /**
     * Groups digits by thousands for the plays label, so 1234567 becomes "1,234,567"; one static
     * instance serves every cell.
     */
    private static final DecimalFormat countFormat = new DecimalFormat( "###,###" );

    /**
     * Non-null while a create or delete reclip request is in flight; each of the four reclip
     * callbacks sets it back to null, and while it is set the share menu greys the reclip item and
     * sendShareRequest sends nothing.
     */
    private @Nullable Request<?> reclipRequest;
    /**
     * Non-null while a vote is in flight, so onFavoriteClick ignores further taps until
     * onVoteSuccess or onVoteError clears it.
     */
    private @Nullable ClipVoteRequest voteRequest;

    private final @NonNull PlaybackSession mediaHelper = Services.getPlaybackSession();
    /**
     * The same callback instance is registered on attach and unregistered on detach, so the two
     * calls always refer to one object.
     */
    private final @NonNull MediaControllerCompat.Callback mediaCallback = new PlaybackStateListener();
    /**
     * Stays null until the first non-null setClip; click handlers, the share menu and request
     * callbacks all read it and assume it has been set.
     */
    private @Nullable Clip clip;

    private RobotoTextView programText;
    private RobotoTextView callsignText;
    private RobotoTextView captionText;
    private RobotoTextView commentText;
    private RobotoTextView dateText;
    private RobotoTextView playsText;
    private CircularNetworkImageView avatarImage;
    private RkVideoView videoView;
    private ImageView shareButton;
    private ImageView moreButton;
    private ImageView favoriteButton;
    private ObjectAnimator showOverlayAnimator;
    private ObjectAnimator hideOverlayAnimator;
    private View overlayView;

    /**
     * Read by setClip for the text colour and by the click handlers, so a change after setClip
     * affects clicks at once but the colour only on the next setClip.
     */
    private boolean callsignEnabled = true;
    private boolean programEnabled = true;

    /// LIFECYCLE

    public ClipCellView( Context context )
    {
        this( context, null );
    }

    public ClipCellView( Context context, @Nullable AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    /**
     * The two shorter constructors chain here, so init runs exactly once per instance.
     */
    public ClipCellView( Context context, @Nullable AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init( context );
    }

    private void init( Context context )
    {
        setOrientation( VERTICAL );
        setBackgroundColor( ContextCompat.getColor( context, R.color.background ) );

        // Inflating with this as the root adds the layout's children to this view, which is why
        // the findViewById calls below find them.
        View.inflate( context, R.layout.view_clip_cell, this );

        this.programText = findViewById( R.id.text_program );
        this.callsignText = findViewById( R.id.text_callsign );
        this.captionText = findViewById( R.id.text_caption );
        this.commentText = findViewById( R.id.text_comment );
        this.dateText = findViewById( R.id.text_date );
        this.playsText = findViewById( R.id.text_plays );
        this.avatarImage = findViewById( R.id.image_avatar );
        this.videoView = findViewById( R.id.view_video );
        this.shareButton = findViewById( R.id.button_share );
        this.moreButton = findViewById( R.id.button_more );
        this.favoriteButton = findViewById( R.id.button_favorite );
        this.overlayView = findViewById( R.id.layout_overlay );

        // Set up click handlers.
        this.programText.setOnClickListener( this::onProgramClick );
        this.callsignText.setOnClickListener( this::onCallsignClick );
        this.avatarImage.setOnClickListener( this::onAvatarClick );
        this.shareButton.setOnClickListener( this::onShareClick );
        this.moreButton.setOnClickListener( this::onMoreClick );
        this.favoriteButton.setOnClickListener( this::onFavoriteClick );

        // Let the linked username in the caption receive clicks.
        this.captionText.setMovementMethod( LinkMovementMethod.getInstance() );

        // Animators fading the overlay in and out.
        this.showOverlayAnimator = new ObjectAnimator();
        // Only the show animator makes the overlay visible (at its start) and only the hide
        // animator makes it invisible (at its end), so visibility follows whichever fade ran last.
        this.showOverlayAnimator.setTarget( overlayView );
        this.showOverlayAnimator.setPropertyName( "alpha" );
        this.showOverlayAnimator.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( Animator animator )
            {
                overlayView.setVisibility( VISIBLE );
            }

            @Override
            public void onAnimationEnd( Animator animator )
            { }

            @Override
            public void onAnimationCancel( Animator animator )
            { }

            @Override
            public void onAnimationRepeat( Animator animator )
            { }
        } );

        this.hideOverlayAnimator = new ObjectAnimator();
        this.hideOverlayAnimator.setTarget( overlayView );
        this.hideOverlayAnimator.setPropertyName( "alpha" );
        this.hideOverlayAnimator.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( Animator animator )
            { }

            @Override
            public void onAnimationEnd( Animator animator )
            {
                overlayView.setVisibility( INVISIBLE );
            }

            @Override
            public void onAnimationCancel( Animator animator )
            { }

            @Override
            public void onAnimationRepeat( Animator animator )
            { }
        } );

    }

    /**
     * Resetting the video also brings the overlay back, and it stays until onPlaybackStateChange
     * reports this view's media as playing or buffering.
     */
    public void resetPlayback()
    {
        videoView.reset();

        // Show the overlay until the playback state reports playing or buffering.
        this.animateOverlay( true );
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The controller is looked up at attach time; if none exists the cell gets no playback
        // updates and its overlay keeps its last state.
        MediaControllerCompat controller = this.mediaHelper.getController();
        if ( controller != null )
        { controller.registerCallback( this.mediaCallback ); }
        else
        { Log.e( TAG, "No controller" ); }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Unregisters on detach so a recycled or removed cell no longer reacts to playback
        // changes.
        MediaControllerCompat controller = this.mediaHelper.getController();
        if ( controller != null )
        { controller.unregisterCallback( this.mediaCallback ); }
        else
        { Log.e( TAG, "No controller" ); }
    }

    public void setCallsignEnabled( boolean callsignEnabled )
    {
        this.callsignEnabled = callsignEnabled;
    }

    public void setProgramEnabled( boolean programEnabled )
    {
        this.programEnabled = programEnabled;
    }

    /**
     * A null clip is ignored, leaving the previous content shown.
     */
    public void setClip( @Nullable Clip clip )
    {
        if ( clip == null )
        { return; }

        // If set for the first time or if new clip is different, change the media; otherwise
        // only refresh the thumbnail.
        if ( this.clip == null || !this.clip.id.equals( clip.id ) )
        { this.videoView.setClipMedia( clip, true ); }
        else
        { this.videoView.setThumbnail( clip.thumbnailUrl.toString() ); }

        // Assigned only after the media decision above, because that check compares against the
        // previous clip's id.
        this.clip = clip;

        this.programText.setText( clip.schedule.details.title );
        this.programText.setTextColor( programEnabled ?
                ContextCompat.getColor( getContext(), R.color.teal_1 ) :
                ContextCompat.getColor( getContext(), R.color.grey_1 )
        );
        this.callsignText.setText( this.clip.schedule.station.name );
        this.callsignText.setTextColor( this.callsignEnabled ?
                ContextCompat.getColor( getContext(), R.color.teal_1 ) :
                ContextCompat.getColor( getContext(), R.color.grey_1 )
        );

        this.dateText.setText( AppUtils.formatRelativeTime( this.clip.timeCreated, 0 ) );
        // The plural form is chosen from the raw count while the shown number is the grouped one,
        // e.g. 1500 gives the "other" form with "1,500".
        this.playsText.setText(
                getResources().getQuantityString(
                        R.plurals.label_plays,
                        this.clip.numPlays,
                        countFormat.format( this.clip.numPlays )
                )
        );
        this.avatarImage.setProfile( this.clip.owner );
        this.updateFavoriteIcon( this.clip.vote );

        // Zero comments shows an add label; any other count uses the plural "see comments" text
        // with AppUtils.formatCount applied.
        this.commentText.setText(
                this.clip.numComments == 0 ?
                        getResources().getString( R.string.label_comment_add ) :
                        getResources().getQuantityString(
                                R.plurals.label_comments_see,
                                this.clip.numComments,
                                AppUtils.formatCount( this.clip.numComments )
                        )
        );
        this.commentText.setOnClickListener( this::onCommentClick );

        // TextUtils.isEmpty covers both null and "", and in that case only the owner's username is
        // shown, made clickable over its full length.
        if ( TextUtils.isEmpty( this.clip.caption ) )
        {
            SpannableStringBuilder linkedUsername = new SpannableStringBuilder( this.clip.owner.username );
            linkedUsername.setSpan(
                    new ClipLinkSpan( this.clip.owner ),
                    0,
                    this.clip.owner.username.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );

            this.captionText.setText( linkedUsername );
        }
        else
        {
            this.captionText.setText(
                    buildLinkedCaption( this.clip.caption, this.clip.owner )
            );
        }
    }

    // Event handling.

    private void onPlaybackStateChange( PlaybackStateCompat state )
    {
        // The overlay hides only while this cell's video is the current media and the state is
        // buffering or playing; any other state, or another cell's media, shows it.
        if ( this.videoView.isCurrentMedia() )
        {
            @PlaybackStateCompat.State int playbackState = state.getState();
            this.animateOverlay(
                    !( playbackState == PlaybackStateCompat.STATE_BUFFERING ||
                            playbackState == PlaybackStateCompat.STATE_PLAYING )
            );
        }
        else
        {
            this.animateOverlay( true );
        }
    }

    private void onCommentClick( View v )
    {
        // The second argument is true exactly when the clip has no comments yet.
        getContext().startActivity( Intents.commentListIntent( this.clip, this.clip.numComments == 0 ) );
    }

    private void onProgramClick( View v )
    {
        if ( programEnabled )
        {
            // A clip with a show opens the tag list for that show; otherwise it falls back to the
            // program list built from the schedule details.
            if ( this.clip.schedule.details.show != null )
            { getContext().startActivity( Intents.clipListByTagIntent( this.clip.schedule.details.show ) ); }
            else
            { getContext().startActivity( Intents.clipListByProgramIntent( this.clip.schedule.details ) ); }
        }
    }

    private void onCallsignClick(View v)
    {
        // When disabled the tap does nothing, matching the grey colour setClip gave the text.
        if ( this.callsignEnabled )
        {
            getContext().startActivity(
                    Intents.clipListByTagIntent( this.clip.schedule.station.network )
            );
        }
    }

    private void onAvatarClick(View v)
    {
        getContext().startActivity(
                Intents.profileIntent( this.clip.owner )
        );
    }

    private void onShareClick( View v )
    {
        this.showShareMenu();
    }

    private void onMoreClick( View v )
    {
        getContext().startActivity( Intents.moreIntent( this.clip ) );
    }

    private void onFavoriteClick( View v )
    {
        // A tap while voteRequest is set is dropped, so a second tap cannot send a request built
        // from a stale clip.vote.
        if ( this.voteRequest == null )
        {
            // 1 is an upvote, 0 no vote.
            int newVoteStatus = this.clip.vote == 1 ? 0 : 1;
            // Toggling from 1 gives new 0 and delta -1; from 0 gives new 1 and delta +1; any value
            // other than 1 goes to 1 with delta 1 minus that value.
            int deltaStatus = newVoteStatus - this.clip.vote;
            // The icon updates before the server answers. The clip itself only changes in
            // onVoteSuccess, so onVoteError can restore the icon from clip.vote.
            this.updateFavoriteIcon( newVoteStatus );
            this.voteRequest = new ClipVoteRequest(
                    this.clip.id,
                    newVoteStatus,
                    result -> this.onVoteSuccess( deltaStatus, newVoteStatus, result ),
                    u -> this.onVoteError( u ),
                    ( BaseActivity ) getContext()
            );
            // The request is queued on the session store; its lambdas run later and capture the
            // delta and new status computed here.
            Services.getSessionStore().add( this.voteRequest );
        }
    }

    private void onShareMenuItemClick(
            ListPopupWindow menu,
            boolean ownClip,
            boolean reclipPending,
            AdapterView adapterView,
            View view,
            int option,
            long id
    )
    {
        // The menu is dismissed first, which also recycles the icon TypedArray through the dismiss
        // listener set in showShareMenu.
        menu.dismiss();

        // Positions 0, 1 and 2 are the same for both menus and map to share types 1, 2 and 3
        // respectively.
        if ( option <= 2 )
        {
            int type;
            if ( option == 0 )
            { type = 1; }
            else if ( option == 1 )
            { type = 2; }
            else
            { type = 3; }

            getContext().startActivity( Intents.shareClipIntent( this.clip, type ) );
        }

        // Own clips have no reclip row, so their later rows sit one position higher: with offset
        // -1, position 3 is SMS, 4 copy link, 5 embed and 6 other share; for other users position
        // 3 is reclip and 4 to 7 follow.
        int offset;
        if ( ownClip )
        {
            offset = -1;
        }
        else
        {
            offset = 0;
            // reclipPending was captured when the menu opened, so a request started after that
            // still blocks here through the guard inside sendShareRequest.
            if ( option == 3 && !reclipPending )
            { this.sendShareRequest(); }
        }

        if ( option == 4 + offset )
        {
            // SMS.
            Services.getPreferenceStore().recordSmsShare( this.clip );
            AppUtils.sendSms( ( Activity )getContext(), this.getShareClipText() );
        }
        else if ( option == 5 + offset )
        {
            // Copy link.
            Services.getPreferenceStore().recordLinkCopy( this.clip );
            ClipboardManager clipboard = ( ClipboardManager )
                    getContext().getSystemService( Context.CLIPBOARD_SERVICE );
            // Without a clipboard service nothing is copied and no toast is shown, though the copy
            // was already recorded above.
            if ( clipboard != null )
            {
                clipboard.setPrimaryClip(
                        ClipData.newPlainText( this.clip.schedule.details.title, this.clip.shareUrl.toString() )
                );
                AppUtils.showShortToast( R.string.toast_copy_to_clipboard );
            }
        }
        else if ( option == 6 + offset )
        {
            // Embed.
            getContext().startActivity( Intents.embedCodeIntent( this.clip ) );
        }
        else if ( option == 7 + offset )
        {
            // Other share.
            Services.getPreferenceStore().recordOtherShare( this.clip );
            AppUtils.shareText(
                    ( Activity )getContext(),
                    getResources().getString( R.string.app_name ),
                    this.getShareClipText()
            );
        }
    }

    private void onClipRefreshed( Clip c )
    {
        // The refreshed clip has the same id, so setClip only updates the thumbnail rather than
        // reloading media.
        this.setClip( c );
        this.clip.notifyChanged( false );
    }

    private void onReclipSuccess( Clip c )
    {
        this.reclipRequest = null;
        this.setClip( c );
        this.clip.notifyChanged( false );
        AppUtils.showShortToast( R.string.toast_reclip_success );
    }

    private void onUnreclipSuccess( Void aVoid )
    {
        this.reclipRequest = null;
        // The delete response carries no clip, so the reclip flag is flipped on the local copy
        // instead.
        this.setClip( this.clip.withReclipToggled() );
        this.clip.notifyChanged( false );
        AppUtils.showShortToast( R.string.toast_unreclip_success );
    }

    private void onUnreclipError( VolleyError e )
    {
        this.reclipRequest = null;
        // A missing network response yields status 0, which falls into the failure branch below.
        int status = e.networkResponse != null ? e.networkResponse.statusCode : 0;
        if ( status == 404 )
        {
            // 404: Reclip not found for current profile, meaning it probably was unreclipped.
            this.setClip( this.clip.withReclipToggled() );
            this.clip.notifyChanged( false );
            AppUtils.showShortToast( R.string.toast_unreclip_success );
        }
        else
        {
            Log.e( TAG, "Error unreclipping", e );
            AppUtils.showShortToast( R.string.toast_unreclip_failed );
        }
    }

    private void onReclipError( VolleyError e )
    {
        this.reclipRequest = null;
        // Only a response body can mark the clip as already reclipped; a missing body or
        // unparsable JSON leaves alreadyReclipped false and ends in the failure toast.
        byte[] bytes = e.networkResponse != null ? e.networkResponse.data : null;
        boolean alreadyReclipped = false;

        if ( bytes != null )
        {
            try
            {
                // new String(bytes) decodes with the platform default charset.
                String s = new String( bytes );
                JSONObject raw = new JSONObject( s );
                JSONObject detail;
                if ( raw.has( "detail" ) )
                {
                    detail = raw.getJSONObject( "detail" );
                    // The details carry no error code, so the message text must be matched.
                    if ( detail.has( "__all__" ) && detail
                            .getJSONArray( "__all__" )
                            .getString( 0 )
                            .equals( "Reclip with this Profile and Clip already exists." ) )
                    { alreadyReclipped = true; }
                }
            }
            catch ( JSONException e1 )
            {
                Log.e( TAG, "JSON error", e1 );
            }
        }

        if ( alreadyReclipped )
        {
            // Treat an existing reclip as success and fetch the current clip.
            this.setClip( this.clip.withReclipToggled() );
            this.clip.notifyChanged( false );
            AppUtils.showShortToast( R.string.toast_reclip_success );
            // The refresh requests the clip again so that fields other than the toggled flag match
            // the server; onClipRefreshed then rebinds it.
            this.refreshClip();
        }
        else
        {
            Log.e( TAG, "Error reclipping", e );
            AppUtils.showShortToast( R.string.toast_reclip_failed );
        }
    }

    private void onVoteSuccess( int deltaStatus, int newStatus, Void aVoid )
    {
        this.voteRequest = null;
        // Only the clip object is replaced here; setClip is not called, as the icon was already
        // updated in onFavoriteClick.
        this.clip = this.clip.withVoteDelta( deltaStatus );
        this.clip.notifyChanged( true );

        if ( newStatus == 1 )
        {
            // Each successful upvote raises a stored counter; the prompt opens when it reaches
            // exactly 4 and the flag is still unset, e.g. counts 1 to 3 do nothing, 4 opens it
            // once and sets the flag so later upvotes never open it again.
            int upvotes = PrefsStore.getInt( "upvote_count", 0 ) + 1;
            PrefsStore.putInt( "upvote_count", upvotes );

            Activity activity = ( Activity )getContext();
            if ( activity != null &&
                    !PrefsStore.getBoolean( "like_app_displayed", false ) &&
                    upvotes == 4 )
            {
                PrefsStore.putBoolean(
                        "like_app_displayed",
                        true
                );
                activity.startActivity( new Intent( activity, LikeAppActivity.class ) );
                activity.overridePendingTransition(
                        R.anim.anim_activity_in,
                        R.anim.anim_activity_stay
                );
            }
        }
    }

    private void onVoteError( VolleyError e )
    {
        Log.e( TAG, "Error voting", e );
        this.voteRequest = null;
        // clip.vote was never changed for the failed vote, so it still holds the status to
        // restore.
        this.updateFavoriteIcon( this.clip.vote );
        AppUtils.showShortToast( R.string.toast_favorite_clip_failed );
    }

    /**
     * Static because it only logs; a failed refresh leaves the locally toggled clip in place.
     */
    private static void onRefreshError( VolleyError e )
    { Log.e( TAG, "Error refreshing", e ); }

    /**
     * Only status 1 draws the filled icon; every other value draws the outline.
     */
    private void updateFavoriteIcon( int status )
    {
        this.favoriteButton.setImageResource( status == 1 ?
                R.drawable.icon_clip_favorite_filled :
                R.drawable.icon_clip_favorite
        );
    }

    private void showShareMenu()
    {
        final AuthAccountManager.AccountInfo accountInfo =
                Services.getUserSettings().getAccountInfo();
        // The clip counts as the user's own only when an account is signed in and its user id
        // matches the owner id.
        final boolean ownClip = accountInfo != null &&
                this.clip.owner.id == accountInfo.userId;
        // Titles and icons come from paired arrays for the same case, so position n of one must
        // describe position n of the other.
        final String[] optionTexts =
                getResources().getStringArray( ownClip ?
                        R.array.array_share_menu_current_user_titles :
                        R.array.array_share_menu_other_user_titles
                );
        final TypedArray optionIcons =
                getResources().obtainTypedArray( ownClip ?
                        R.array.array_share_menu_current_user_icons :
                        R.array.array_share_menu_other_user_icons
        );
        // Captured once when the menu opens and handed to the click handler, so the handler sees
        // the state the menu was built with.
        final boolean reclipPending = this.reclipRequest != null;
        final ShareMenuAdapter adapter = new ShareMenuAdapter( optionTexts, optionIcons );
        ListPopupWindow shareMenu = new ListPopupWindow( getContext() );
        shareMenu.setModal( true );
        shareMenu.setAdapter( adapter );
        shareMenu.setAnchorView( this.shareButton );
        shareMenu.setWidth(
                getResources().getDimensionPixelSize(
                        R.dimen.clip_share_menu_width
                )
        );
        shareMenu.setInputMethodMode( ListPopupWindow.INPUT_METHOD_NOT_NEEDED );
        shareMenu.setOnItemClickListener( ( p, v, pos, id ) ->
                this.onShareMenuItemClick(
                        shareMenu,
                        ownClip,
                        reclipPending,
                        p, v, pos, id
                )
        );
        // The TypedArray is recycled on dismiss, so the adapter may read icons only while this
        // menu is showing.
        shareMenu.setOnDismissListener( optionIcons::recycle );
        shareMenu.show();
    }

    private void sendShareRequest()
    {
        Request<?> request;

        // A second call while a reclip request is in flight is ignored.
        if ( this.reclipRequest == null )
        {
            // A reclipped clip gets a delete request and any other clip a create request; both set
            // reclipRequest until a callback clears it.
            if ( this.clip.reclipped )
            {
                request = new DeleteReclipRequest(
                        this.clip.id,
                        v -> this.onUnreclipSuccess( v ),
                        u -> this.onUnreclipError( u ),
                        ( BaseActivity ) getContext()
                );
            }
            else
            {
                request = new CreateReclipRequest(
                        this.clip.id,
                        c -> this.onReclipSuccess( c ),
                        u -> this.onReclipError( u ),
                        ( BaseActivity ) getContext()
                );
            }

            this.reclipRequest = request;
            Services.getSessionStore().add( this.reclipRequest );
        }
    }

    private void refreshClip()
    {
        Services.getSessionStore().add( new ClipRequest(
                this.clip.id,
                c -> this.onClipRefreshed( c ),
                u -> onRefreshError( u ),
                ( BaseActivity ) getContext()
        ) );
    }

    /**
     * An empty caption gives the share message resource with the URL inserted; otherwise the
     * result is the caption, a space, then the URL.
     */
    private @NonNull String getShareClipText()
    {
        String caption = this.clip.caption;
        String clipUrl = this.clip.shareUrl.toString();

        return caption.isEmpty() ?
                getResources().getString( R.string.message_share_clip, clipUrl ) :
                String.format( "%s %s", caption, clipUrl );
    }

    private @NonNull CharSequence buildLinkedCaption( @NonNull String text, Profile user )
    {
        // The username and a space are prepended before linkifying, so for a 5-character username
        // the profile span covers indices 0 to 5 and the caption starts at 6.
        SpannableStringBuilder text2 = TextLinkifier.linkifyText(
                getContext(),
                user.username + " " + text
        );
        text2.setSpan(
                new ClipLinkSpan( user ),
                0,
                user.username.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );

        return text2;
    }

    private void animateOverlay( boolean showing )
    {
        // A fade already running in the requested direction is left alone; otherwise the new fade
        // takes as long as the opposite one had run, e.g. a hide 120 ms in turns into a 120 ms
        // show, and 200 ms when nothing was running.
        if ( showing && !this.showOverlayAnimator.isStarted() )
        {
            // Try to reverse hide overlay animator's current time, and cancel in any case.
            long duration = this.hideOverlayAnimator.isStarted() ?
                    this.hideOverlayAnimator.getCurrentPlayTime() : 200;
            // Cancel must precede start: cancelling a running hide also fires its end callback,
            // setting INVISIBLE, and the show's start callback then sets VISIBLE again.
            this.hideOverlayAnimator.cancel();
            this.showOverlayAnimator.setDuration( duration );
            // Starting from the current alpha lets an interrupted fade reverse from where it
            // stopped instead of jumping.
            this.showOverlayAnimator.setFloatValues( overlayView.getAlpha(), 1 );
            this.showOverlayAnimator.start();
        }
        else if ( !showing && !this.hideOverlayAnimator.isStarted() )
        {
            // Try to reverse show overlay animator's current time, and cancel in any case.
            long duration = this.showOverlayAnimator.isStarted() ?
                    this.showOverlayAnimator.getCurrentPlayTime() : 200;
            this.showOverlayAnimator.cancel();
            this.hideOverlayAnimator.setDuration( duration );
            this.hideOverlayAnimator.setFloatValues( overlayView.getAlpha(), 0 );
            this.hideOverlayAnimator.start();
        }
    }

    /// NESTED

    private class ShareMenuAdapter extends BaseAdapter
    {
        /**
         * Holds the menu titles and their icons; both arrays are indexed by the same list
         * position.
         */
        private final @NonNull String[] list;
        private final @NonNull TypedArray icons;

        public ShareMenuAdapter( @NonNull String[] list, @NonNull TypedArray icons )
        {
            this.list = list;
            this.icons = icons;
        }

        @Override
        public int getCount()
        { return this.list.length; }

        @Override
        public Object getItem(int position)
        {
            // Out-of-range positions are logged and give null instead of throwing.
            if ( position < 0 || position >= this.list.length )
            {
                Log.e( TAG, "Bad position" );
                return null;
            }
            else
            { return this.list[ position ]; }
        }

        @Override
        public long getItemId(int position)
        { return position; }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // Reuse a recycled text view, otherwise inflate the menu item layout.
            final RobotoTextView view;
            // A recycled row may still carry the teal or grey_8 colour of the reclip row, so its
            // colour is reset to grey_2.
            if ( convertView instanceof RobotoTextView )
            {
                view = ( RobotoTextView )convertView;
                view.setTextColor( ContextCompat.getColor( getContext(), R.color.grey_2 ) );
            }
            else
            {
                view = ( RobotoTextView )View.inflate(
                        getContext(),
                        R.layout.list_item_clip_cell_menu,
                        null
                );
            }

            // Set text and apply icon drawable to left view.
            view.setText( this.list[ position ] );
            view.setCompoundDrawablesWithIntrinsicBounds( this.icons.getDrawable( position ), null, null, null );

            // Ownership is worked out again for every row, in the same way as showShareMenu does.
            boolean ownClip = false;
            AuthAccountManager.AccountInfo accountInfo = Services.getUserSettings().getAccountInfo();
            if ( accountInfo != null && ClipCellView.this.clip.owner.id == accountInfo.userId )
            { ownClip = true; }

            // The reclip item turns into unreclip once the clip is reclipped, and is greyed out
            // while a reclip request is pending.
            if ( !ownClip && position == 3 )
            {
                if ( ClipCellView.this.clip.reclipped )
                {
                    view.setText( R.string.menu_clip_share_unreclip );
                    view.setTextColor( ContextCompat.getColor( getContext(), R.color.teal_1 ) );
                    view.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable( getContext(), R.drawable.icon_clip_share_unreclip ),
                            null,
                            null,
                            null
                    );
                }

                // A pending request greys the row and shows the reclip icon, overriding the
                // unreclip styling set just above.
                if ( ClipCellView.this.reclipRequest != null )
                {
                    view.setTextColor( ContextCompat.getColor( getContext(), R.color.grey_8 ) );
                    view.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable( getContext(), R.drawable.icon_clip_share_reclip ),
                            null,
                            null,
                            null
                    );
                }
            }

            return view;
        }
    }

    /**
     * Forwards only playback state changes from the media controller to this cell.
     */
    private class PlaybackStateListener extends MediaControllerCompat.Callback
    {
        @Override
        public void onPlaybackStateChanged( PlaybackStateCompat state )
        { onPlaybackStateChange( state ); }
    }

    /**
     * Clickable span over a username that opens the given profile's page.
     */
    private class ClipLinkSpan extends ClickableSpan
    {
        private @NonNull final Profile target;

        public ClipLinkSpan( @NonNull Profile target )
        {
            this.target = target;
        }

        @Override
        public void onClick( View widget )
        {
            getContext().startActivity(
                    Intents.profileIntent( this.target )
            );
        }

        @Override
        public void updateDrawState( @NonNull TextPaint ds )
        {
            // Not calling super.updateDrawState leaves out the default link underline and colour;
            // the link is drawn bold and teal.
            ds.setTypeface( FontHelper.getTypeface( Typeface.BOLD ) );
            ds.setColor( ContextCompat.getColor( getContext(), R.color.teal_1 ));
        }
    }
}
