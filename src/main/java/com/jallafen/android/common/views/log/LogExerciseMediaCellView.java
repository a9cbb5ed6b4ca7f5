/*
 * Shows one exercise in a log list, either as a looping video or as a thumbnail image, under a
 * title bar colored by workout block type. updateMainUi reads the block form and exercise from the
 * item data, sizes both media views and picks which one is shown, so it must run before startVideo
 * or any click handler uses the exercise. startVideo reuses or creates a player from the shared
 * Video cache, keyed by stream URL, and attaches it; stopVideo detaches it without releasing it.
 * Mute and autoplay choices live on the Video singleton, so they carry over between cells. Player
 * callbacks rerun updateLoadingUi to show the spinner until playback is ready.
 */
package com.jallafen.android.common.views.log;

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
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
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

/**
 * Listens to the player so that changes in play state and playback state update the spinner and
 * the shared autoplay flag.
 */
public class LogExerciseMediaCellView extends ItemView implements Player.EventListener {

    private final static String TAG = "LogExerciseMediaCellVie";

    private UserWorkoutBlockForm blockForm;
    private Exercise exercise;

    @PIView private View activityIndicatorView;
    @PIView private TextView blockTitleLabelView;
    @PIView private PlayerView canvasView;
    @PIView private ImageView mainImageView;
    @PIView private TextView muteButtonView;

    /**
     * Null until startVideo runs and again after stopVideo; the object itself stays in the shared
     * cache rather than belonging to this cell.
     */
    private SimpleExoPlayer player;

    public LogExerciseMediaCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_media_cell);
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The exercise id is sent as a string, so id 42 becomes "42".
                notifySelectionDelegate("view", "exercise", "" + exercise.getExerciseId());
            }
        });
    }

    @PIMethod
    private void onClickMuteButtonView(Button button) {
        // Does nothing until a video has been started for this cell.
        if (player == null) return;
        // A volume of 0 becomes 1 and any other volume becomes 0; the choice is stored on the
        // singleton so the next startVideo in any cell applies it.
        if (player.getVolume() == 0) {
            Video.getInstance().setShouldMute(false);
            player.setVolume(1);
        } else {
            Video.getInstance().setShouldMute(true);
            player.setVolume(0);
        }
        updateMuteButtonUi();
    }

    @Override
    public void updateMainUi() {
        // Both casts expect these keys to hold these types; any other type throws
        // ClassCastException.
        blockForm = (UserWorkoutBlockForm)data.get("blockForm");
        exercise = (Exercise)data.get("exercise");

        updatePlayerUi();
        updateBlockUi();
    }

    private void updatePlayerUi() {
        ConstraintLayout.LayoutParams mainParams = (ConstraintLayout.LayoutParams)mainImageView.getLayoutParams();
        // The "W," prefix makes ConstraintLayout derive the width from the ratio; setting the same
        // ratio on both views keeps the cell size fixed whichever view is visible.
        mainParams.dimensionRatio = "W," + exercise.getStreamAspectRatio();
        mainImageView.setLayoutParams(mainParams);

        ConstraintLayout.LayoutParams canvasParams = (ConstraintLayout.LayoutParams)canvasView.getLayoutParams();
        canvasParams.dimensionRatio = "W," + exercise.getStreamAspectRatio();
        canvasView.setLayoutParams(canvasParams);

        if (StringUtils.isNotBlank(exercise.getStreamUrl())) {
            canvasView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden view in the layout, so the ratio sizing
            // still holds.
            mainImageView.setVisibility(View.INVISIBLE);
        } else {
            canvasView.setVisibility(View.INVISIBLE);
            mainImageView.setVisibility(View.VISIBLE);
            // Setting the default first stops a recycled cell from showing the previous exercise's
            // image while Picasso loads, or when there is no thumbnail.
            mainImageView.setImageResource(R.drawable.default_image_sm);
            if (StringUtils.isNotBlank(exercise.getThumbnail())) {
                Picasso.get().load(exercise.getThumbnail()).placeholder(R.drawable.default_image_sm).error(R.drawable.default_image_sm).into(mainImageView);
            }
        }
        Log.i(TAG, "updateLoadingUi out updatePlayerUi " + exercise.getName());
        updateLoadingUi();
    }

    private void updateBlockUi() {
        int color = getResources().getColor(R.color.workout_block_other_secondary_background);
        // Any block type other than "superset" or "circuit" keeps the default color.
        if (blockForm.getBlockType().equals("superset")) {
            color = getResources().getColor(R.color.workout_block_superset_secondary_background);
        } else if (blockForm.getBlockType().equals("circuit")) {
            color = getResources().getColor(R.color.workout_block_circuit_secondary_background);
        }
        blockTitleLabelView.setBackgroundColor(color);
        // An empty summary hides the label with GONE so it takes no space.
        if (blockForm.blockSummary().length() > 0) {
            blockTitleLabelView.setText(blockForm.blockSummary());
            blockTitleLabelView.setVisibility(View.VISIBLE);
        } else {
            blockTitleLabelView.setText("");
            blockTitleLabelView.setVisibility(View.GONE);
        }
    }

    private void updateMuteButtonUi() {
        // Called only after a null check or after startVideo has set the player.
        if (player.getVolume() == 0) {
            muteButtonView.setText("{fal-fa-volume-mute}");
        } else {
            muteButtonView.setText("{fal-fa-volume}");
        }
    }

    private void updateLoadingUi() {
        // With a stream, the spinner hides only once a player exists and reports STATE_READY; with
        // no stream, no player is ever made, so the spinner stays hidden.
        if (StringUtils.isNotBlank(exercise.getStreamUrl()) && player != null && player.getPlaybackState() == Player.STATE_READY) {
            Log.i(TAG, "updateLoadingUi in 1 GONE " + exercise.getName());
            activityIndicatorView.setVisibility(GONE);
        } else if (StringUtils.isNotBlank(exercise.getStreamUrl())) {
            Log.i(TAG, "updateLoadingUi in 2 VISIBLE " + exercise.getName());
            activityIndicatorView.setVisibility(VISIBLE);
        } else {
            Log.i(TAG, "updateLoadingUi in 3 GONE " + exercise.getName());
            activityIndicatorView.setVisibility(GONE);
        }
    }

    public void stopVideo(Integer position) {
        if (player == null) {
            return;
        }

        // Removing the listener first stops events from the shared player reaching this cell after
        // it is detached.
        player.removeListener(this);
        player.pause();
        canvasView.onPause();
        canvasView.setPlayer(null);
        // The player is paused but not released, so a later startVideo for the same URL finds it
        // in the cache already prepared.
        player = null;

        Log.i(TAG, "media: stopVideo, " + position);
    }

    public void startVideo(Integer position) {
        // Without a stream URL no player is created and the thumbnail stays shown.
        if (StringUtils.isBlank(exercise.getStreamUrl())) {
            return;
        }

        // A cached player for this URL is reused without another prepare; only a newly built one
        // gets its media item and prepare call.
        player = (SimpleExoPlayer)Video.getInstance().getCache().getIfPresent(exercise.getStreamUrl());
        if (player == null) {
            player = new SimpleExoPlayer.Builder(getContext()).build();
            Video.getInstance().getCache().put(exercise.getStreamUrl(), player);
            MediaItem mediaItem = MediaItem.fromUri(exercise.getStreamUrl());
            player.setMediaItem(mediaItem);
            player.prepare();
        }

        canvasView.setPlayer(player);

        // Configure the media view.
        canvasView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        // Seek buttons jump 10000 ms, that is 10 seconds.
        canvasView.setRewindIncrementMs(10000);
        canvasView.setFastForwardIncrementMs(10000);
        canvasView.hideController();
        canvasView.onResume();

        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        // Loops the single clip forever.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setVolume(Video.getInstance().getShouldMute() ? 0f : 1f);
        player.addListener(this);

        updateMuteButtonUi();

        Log.i(TAG, "updateLoadingUi out startVideo " + exercise.getName());
        updateLoadingUi();
        // Plays only if the last play-when-ready change recorded on the singleton was true.
        if (Video.getInstance().getShouldAutoplay()) {
            player.play();
        }

        Log.i(TAG, "media: startVideo, " + position);
    }

    // -------------------------------------------------------------------------
    // ExoPlayer Callbacks
    // -------------------------------------------------------------------------

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Records each play or pause so the next video started in any cell follows the same
        // choice.
        Video.getInstance().setShouldAutoplay(playWhenReady);
        Log.i(TAG, "updateLoadingUi out onPlayWhenReadyChanged " + exercise.getName());
        updateLoadingUi();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.i(TAG, "updateLoadingUi out onPlaybackStateChanged " + exercise.getName());
        updateLoadingUi();
    }
}
