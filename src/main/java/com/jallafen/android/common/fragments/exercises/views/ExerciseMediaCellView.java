/*
 * Exercise cell that shows either a looping video or a still thumbnail, together with a loading
 * spinner and a mute toggle. updateMainUi reads the "exercise" entry, gives both views the
 * stream's aspect ratio and picks which one is visible. Playback is handled separately by
 * startVideo and stopVideo, which are public and not called within this class. Players are shared
 * through the Video singleton's cache, keyed by stream URL, and so are the mute and autoplay
 * preferences, so one cell's choices carry over to the next. The cell listens to player events to
 * keep the spinner and the autoplay preference current.
 */
package com.jallafen.android.common.fragments.exercises.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.services.Video;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class ExerciseMediaCellView extends ItemView implements Player.EventListener {

    private static final String TAG = "ExerciseMediaCellView";

    /*
     * Data
     */

    private Exercise exercise;

    /*
     * UI properties
     */

    @PIView
    private PlayerView canvasView;
    @PIView
    private ImageView mainImageView;
    @PIView
    private View activityIndicatorView;
    @PIView
    private TextView muteButtonView;

    /*
     * UI data
     */

    private SimpleExoPlayer player;

    /*
     * Initialisation
     */

    public ExerciseMediaCellView(Context themedContext, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        // Uses the base constructor that also takes a selection delegate; setupItemButtonView
        // reports to that delegate.
        super(themedContext, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context themedContext) {
        // The inflated layout supplies the views that the @PIView fields and @PIMethod methods
        // refer to.
        PowerInflater.inflate(this, themedContext, R.layout.view_exercise_media_cell);
    }

    /*
     * Controls
     */

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a "view" selection of kind "exercise", with the id turned into text by
                // the empty-string concatenation. exercise is read at tap time, so it is whichever
                // exercise updateMainUi stored last.
                notifySelectionDelegate("view", "exercise", "" + exercise.getExerciseId());
            }
        });
    }

    @PIMethod
    private void onClickMuteButtonView(Button button) {
        // Mute state is chosen by exact zero volume and also stored globally, so other video cells
        // start with the same setting. Without a player (no stream yet) the tap does nothing.
        if (this.player == null) return;
        if (this.player.getVolume() == 0.0f) {
            Video.getInstance().setShouldMute(false);
            this.player.setVolume(1.0f);
        } else {
            Video.getInstance().setShouldMute(true);
            this.player.setVolume(0.0f);
        }

        updateMuteButtonUi();
    }

    /*
     * UI updates
     */

    @Override
    public void updateMainUi() {
        // Replaced on every refresh; later taps and player callbacks use this exercise.
        this.exercise = (Exercise)this.data.get("exercise");

        updatePlayerUi();
    }

    private void updatePlayerUi() {
        // Adjust aspect ratios
        ConstraintLayout.LayoutParams mainImageViewLayoutParams = (ConstraintLayout.LayoutParams)this.mainImageView.getLayoutParams();
        mainImageViewLayoutParams.dimensionRatio = "W," + this.exercise.getStreamAspectRatio();
        this.mainImageView.setLayoutParams(mainImageViewLayoutParams);

        // Adjust aspect ratios
        ConstraintLayout.LayoutParams canvasViewLayoutParams = (ConstraintLayout.LayoutParams)this.canvasView.getLayoutParams();
        // The same ratio string goes on both views, so the thumbnail and the video fill the same
        // box and switching between them does not shift the layout.
        canvasViewLayoutParams.dimensionRatio = "W," + this.exercise.getStreamAspectRatio();
        this.canvasView.setLayoutParams(canvasViewLayoutParams);

        if (StringUtils.isNotBlank(this.exercise.getStreamUrl())) {
            // Exercise has a video

            canvasView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden view in the layout, so the box keeps its
            // size when the other view is shown.
            mainImageView.setVisibility(View.INVISIBLE);
        } else {
            // Exercise doesn't have a video

            canvasView.setVisibility(View.INVISIBLE);
            mainImageView.setVisibility(View.VISIBLE);

            // The default image is set first, so a previous exercise's thumbnail disappears before
            // Picasso loads the new one, and the default stays when there is no thumbnail URL.
            mainImageView.setImageResource(R.drawable.default_image_sm);
            if (StringUtils.isNotBlank(this.exercise.getThumbnail())) {
                Picasso.get().load(this.exercise.getThumbnail()).placeholder(R.drawable.default_image_sm).error(R.drawable.default_image_sm).into(this.mainImageView);
            }
        }

        Log.i(TAG, "updateLoadingUi out updatePlayerUi " + this.exercise.getName());
        updateLoadingUi();
    }

    private void updateMuteButtonUi() {
        // Exact zero volume means muted, the same test the mute tap uses. This needs a non-null
        // player, and both callers run it only after one is set.
        if (this.player.getVolume() == 0.0f) {
            this.muteButtonView.setText("{fal-fa-volume-mute}");
        } else {
            this.muteButtonView.setText("{fal-fa-volume}");
        }
    }

    private void updateLoadingUi() {
        if (StringUtils.isNotBlank(this.exercise.getStreamUrl())) {
            // The spinner hides only when a player exists and reports STATE_READY. A stream with
            // no player yet, for example before startVideo, keeps the spinner visible.
            if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                Log.i(TAG, "updateLoadingUi in 1 GONE " + this.exercise.getName());
                activityIndicatorView.setVisibility(View.GONE);
            } else {
                Log.i(TAG, "updateLoadingUi in 2 VISIBLE " + this.exercise.getName());
                activityIndicatorView.setVisibility(View.VISIBLE);
            }
        } else {
            Log.i(TAG, "updateLoadingUi in 3 GONE " + this.exercise.getName());
            // Without a stream the thumbnail is shown, so there is nothing to load.
            activityIndicatorView.setVisibility(View.GONE);
        }
    }

    /*
     * Media player handling
     */

    public void stopVideo() {
        if (player == null) return;

        // The listener is removed before detaching because the player stays in the shared cache,
        // and it should stop reporting to this cell.
        player.removeListener(this);
        player.pause();
        canvasView.onPause();
        canvasView.setPlayer(null);
        // Clearing the field turns a repeat stopVideo into a no-op and makes the mute tap do
        // nothing.
        player = null;

        Log.i(TAG, "media: stopVideo");
    }

    public void startVideo() {
        // With no stream this is a no-op and player stays null, so the mute button does nothing
        // in that state.
        if (StringUtils.isBlank(exercise.getStreamUrl())) return;

        // Fetch player from cache, create if not retrievable
        player = Video.getInstance().getCache().getIfPresent(exercise.getStreamUrl());
        // A cache hit reuses a player that was already prepared, possibly partway through
        // playback. Only a cache miss creates, caches and prepares a new player.
        if (player == null) {
            // Creating player

            // Instantiate UI and media player
            player = new SimpleExoPlayer.Builder(getContext()).build();

            // Put player into cache
            Video.getInstance().getCache().put(exercise.getStreamUrl(), player);

            // Load media
            MediaItem mediaItem = MediaItem.fromUri(exercise.getStreamUrl());
            player.setMediaItem(mediaItem);
            player.prepare();
        }

        // Video
        canvasView.setPlayer(player);
        canvasView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        canvasView.setRewindIncrementMs(10 * 1000); // 10 sec
        canvasView.setFastForwardIncrementMs(10 * 1000); // 10 sec
        canvasView.hideController();
        // Pairs with canvasView.onPause in stopVideo.
        canvasView.onResume();

        // Player
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        // Volume follows the global mute flag, so a player taken from the cache picks up the
        // latest setting.
        player.setVolume(Video.getInstance().getShouldMute() ? 0.f : 1.f);
        // startVideo is meant to be paired with stopVideo, which removes this listener again.
        player.addListener(this);

        // Both updates run only after the player is attached, because updateMuteButtonUi reads its
        // volume.
        updateMuteButtonUi();
        updateLoadingUi();

        // Check global preference to see if videos should auto play
        if (Video.getInstance().getShouldAutoplay()) {
            // Autoplay
            player.play();
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Any play or pause change, including one made through the player controls, becomes the
        // global autoplay preference for the next cell.
        Video.getInstance().setShouldAutoplay(playWhenReady);

        Log.i(TAG, "updateLoadingUi out onPlayWhenReadyChanged " + this.exercise.getName());
        updateLoadingUi();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.i(TAG, "updateLoadingUi out onPlaybackStateChanged " + this.exercise.getName());
        // Playback state changes, such as buffering turning into ready, drive the spinner.
        updateLoadingUi();
    }
}
