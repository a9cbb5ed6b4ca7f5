/*
 * Shows one workout being logged as a list of blocks and exercises, backed by a
 * LogWorkoutDataSource built from a plan workout id, a user workout id or a ready form. Header
 * views (timers, score, stats, user badge, nav widget) and the bottom toolbar are refreshed from
 * the data source's workoutForm, and most edits write that form to local storage so an unfinished
 * workout can be resumed later. Child views report taps through selected and handleMessage, which
 * push exercise, edit, notes or selector screens or change the form in place. The Log/Update
 * action sends a copy of the form to the server, creating or updating a user workout, then
 * replaces the stack with the share screen.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragmentLegacy;
import com.jallafen.android.common.fragments.workouts.views.LogWorkoutNavWidgetView;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.services.Video;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.HollowButtonView;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.log.LogWorkoutScoreView;
import com.jallafen.android.common.views.log.TableTimerHeaderView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.util.NetworkUtils;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * <p>Used to manage a LogWorkoutDataSource and display cells after binding variables from the dataSource.</p>
 */
public class LogWorkoutFragment extends LegacyContentFragment {

    /**
     * Log tag used for the request params and for failures in the create and update callbacks.
     */
    private static final String TAG = "LogWorkoutFragment";

    /**
     * Bound to the LogWorkoutDataSource in initDataSource or onActivityCreated; updateEmptyHintUi
     * swaps its visibility with emptyHintView, and updateNavWidgetUi changes its bottom padding.
     */
    @PIView private StickyListHeadersListView listView;

    /**
     * Overwritten in onCreate from workoutForm when a form is passed in; a null value is treated
     * as the current user by updateUserUi.
     */
    @PIArg   private Long userId;
    /**
     * initDataSource checks this id first, then userWorkoutId, then workoutForm, so it must be
     * cleared for a saved form to be used instead.
     */
    @PIArg   private Long planWorkoutId;
    @PIArg   private Long userWorkoutId;
    @PIArg   private LocalDate date;
    /**
     * Can come from the arguments, from the saved in-progress form, or from
     * EditWorkoutFragmentLegacy's updateWorkoutForm message.
     */
    @PIArg   private UserWorkoutFormObject workoutForm;

    @PIView private UserMnemonicView userMnemonicView;
    @PIView private View             statsViewSeparator;
    @PIView private UserWorkoutStatsView statsView;
    @PIView private View             scoreViewSeparator;
    @PIView private LogWorkoutScoreView scoreView;
    @PIView private TableTimerHeaderView timersView;

    @PIView private View emptyHintView;

    @PIView private LogWorkoutNavWidgetView navWidgetView;

    @PIView private View exerciseButtonView;   // bottom main toolbar
    @PIView private View favoriteButtonView;
    @PIView private View notesButtonView;
    @PIView private View editButtonView;

    /**
     * Built in code rather than inflated and set as the action view of the log menu item; its
     * press comes back as the hollowButtonPressed message.
     */
    private HollowButtonView logButtonView;

    /**
     * Shown at the start of a create or update request and dismissed in that request's always
     * callback, whether it succeeds or fails.
     */
    private LoadingDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // workoutForm is read right after super.onCreate, so the argument loading flag is set
        // before the super call.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        if (workoutForm != null) {
            userId = workoutForm.getUserId();
        }

        mLayout = R.layout.fragment_log_workout;

        mTitle = getString(R.string.log_workout);

        // Uses the long request timeout, the same one the create and update calls may take.
        mDialog = new LoadingDialog(getMainActivity())
                .setMessage(getString(R.string.logging_workout))
                .setFinalMessage(getString(R.string.workout_logged))
                .setTimeOut(AppRequest.LONG_TIMEOUT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText("");

        // Registering this fragment as delegate routes these views' events into handleMessage.
        scoreView.setMessageDelegate(this);
        timersView.setMessageDelegate(this);
        navWidgetView.setMessageDelegate(this);

        // Section headers scroll away with their rows instead of pinning to the top.
        listView.setAreHeadersSticky(false);

        logButtonView = new HollowButtonView(getContext());
        // Right padding of one margin keeps the button's outline off the toolbar edge.
        logButtonView.setPadding(0, 0, (int) getResources().getDimension(R.dimen.margin), 0);
        logButtonView.setTitleHorizontalPadding((int) getResources().getDimension(R.dimen.margin));
        logButtonView.setMessageDelegate(this);

        // The empty hint acts like the exercise toolbar button, so an empty workout can get its
        // first exercise by tapping the hint.
        emptyHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExerciseSelectorScreen();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent(
                        "screenView",
                        DataLayer.mapOf("screenName", "LogWorkoutFragment")
                );

        // The data source may have loaded since the menu was built, so the button title is
        // refreshed here.
        updateNavbarUi();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Data already loaded
        if (adapter != null && adapter.canShowData()) {
            // The data source survived while the view was rebuilt, such as on return from a pushed
            // screen, so it is reattached without reloading.
            listView.setAdapter(adapter);

            updateMainUi();
        }

        // Restored from saved state
        else if (savedInstanceState != null) {
            // After restoration the data source is rebuilt from the @PIArg values rather than from
            // the saved form.
            initDataSource();
            updateMainUi();
        }

        // Showing unfinished saved workout
        else if (workoutForm == null && LogWorkoutDataSource.loadSavedUserWorkoutForm() != null) {
            // Reached only when no form was passed in and a saved form exists; the prompt shows
            // that form's workout date as MM/dd/yyyy.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            String workoutDateString = LogWorkoutDataSource.loadSavedUserWorkoutForm().getWorkoutDate().format(dtf);
            String message = "You have a workout in progress for " + workoutDateString + ". Would you like to finish that workout?";

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(getString(R.string.saved_workout_title))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        // Clearing both ids makes initDataSource fall through to workoutForm, so
                        // the saved form is shown instead of the workout named in the arguments.
                        public void onClick(DialogInterface dialog, int which) {
                            // continue showing saved workout
                            planWorkoutId = null;
                            userWorkoutId = null;
                            workoutForm = LogWorkoutDataSource.loadSavedUserWorkoutForm();
                            initDataSource();
                            updateMainUi();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // ignore future attempts to load saved workout
                            LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();
                            // The saved form is removed first, so later openings will not ask
                            // again, and the workout from the arguments loads as usual.
                            initDataSource();
                            updateMainUi();
                        }
                    })
                    .create();
            alertDialog.show();
        }
        else {
            initDataSource();
            updateMainUi();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onBackPressed() {
        // Offer to save the workout in progress
        if (adapter != null && adapter.canShowData()) {
            // Timers are paused before asking, so elapsed time stops while the dialog is open and
            // stays paused if the user cancels.
            timersView.pause();

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(getString(R.string.save_workout_title))
                    .setMessage(getString(R.string.save_workout_message))
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The in-progress flag is cleared but the form is kept, so the next
                            // opening without a form argument offers to resume it.
                            LogWorkoutDataSource.saveWorkoutInProgress(false);
                            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);

                            getMainActivity().clearStack();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            LogWorkoutDataSource.saveWorkoutInProgress(false);
                            // The saved form is deleted, so the workout is discarded and no resume
                            // prompt appears later.
                            LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();

                            getMainActivity().clearStack();
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog; the user stays here with the timers still
                        // paused.
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .create();

            alertDialog.show();
            return true;
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first leaves the log action as the only item, whatever earlier menus added.
        menu.clear();
        // update or log
        boolean updating = getAdapter() != null && getAdapter().workoutForm != null && getAdapter().workoutForm.getUserWorkoutId() >= 1;
        // A userWorkoutId of 1 or more means the form is an already stored workout, so the action
        // is labelled Update; logButtonTapped uses the same test with > 0 to choose update over
        // create.
        if (updating) {
            menu.add(0, R.id.log, 0, "Update")
                    .setActionView(logButtonView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else {
            menu.add(0, R.id.log, 0, "Log")
                    .setActionView(logButtonView)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The action view shows its own title, so it is set here to match the menu item's Log or
        // Update label.
        updateNavbarUi();
    }

    @PIMethod
    private void onClickEditButtonView() {
        // The edited form comes back through the updateWorkoutForm message, handled in
        // handleMessage.
        Bundle args = new Bundle();
        args.putSerializable("workoutForm", getAdapter().workoutForm);

        EditWorkoutFragmentLegacy fragment = new EditWorkoutFragmentLegacy();
        fragment.setArguments(args);

        getMainActivity().pushFragment(fragment);
    }

    @PIMethod
    private void onClickExerciseButtonView() {
        openExerciseSelectorScreen();
    }

    @PIMethod
    private void onClickNotesButtonView() {
        Bundle args = new Bundle();
        // The notes screen receives the live form under the WorkoutForm key, with a flag marking
        // these as workout notes.
        args.putBoolean("workout", true);
        args.putSerializable("WorkoutForm", getAdapter().workoutForm);

        NotesFragment fragment = new NotesFragment();
        fragment.setArguments(args);

        getMainActivity().pushFragment(fragment);
    }

    @PIMethod
    private void onClickFavoriteButtonView() {
        // Only the icon colour is refreshed here; the new favourite value is written to storage by
        // the next saveUserWorkoutForm call.
        if (getAdapter().workoutForm.isFavorite()) {
            getAdapter().workoutForm.setFavorite(false);
        } else {
            getAdapter().workoutForm.setFavorite(true);
        }

        updateToolbarUi();
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Without loaded data none of the refreshes run and nothing is saved, so an empty form
        // never overwrites a saved one.
        if (adapter != null && adapter.canShowData()) {
            updateTimersUi();
            updateScoreUi();
            updateStatsUi();
            updateEmptyHintUi();
            updateStatusUi();

            updateUserUi();
            updateNavWidgetUi();
            updateToolbarUi();
            preloadFirstVideo();

            // save progress
            LogWorkoutDataSource.saveWorkoutInProgress(true);
            // Every full refresh marks a workout as in progress and stores the form, so leaving
            // the app mid-workout keeps a resumable copy.
            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);

            // The menu is rebuilt so the Log or Update label follows the loaded form's id.
            supportInvalidateOptionsMenu();
        }
    }

    protected void updateNavbarUi() {
        String title;
        // Safe to call before data loads, as onResume and onCreateOptionsMenu may do; with no
        // adapter or form the title falls back to Log.
        boolean updating = getAdapter() != null && getAdapter().workoutForm != null && getAdapter().workoutForm.getUserWorkoutId() >= 1;
        if (updating) {
            title = getString(R.string.update);
        }
        else {
            title = getString(R.string.log);
        }

        // The button only exists after onViewCreated, so calls made before then are skipped.
        if (logButtonView != null) {
            logButtonView.setTitle(title);
        }
    }

    protected void updateTimersUi() {
        timersView.setWorkoutForm(getAdapter().workoutForm);
    }

    protected void updateScoreUi() {
        scoreView.setWorkoutForm(getAdapter().workoutForm);

        // A score row is shown only when the workout has a non-empty score type; its separator
        // follows the same visibility.
        if (StringUtils.isNotEmpty(getAdapter().workoutForm.getScoreType())) {
            scoreView.setVisibility(View.VISIBLE);
            scoreViewSeparator.setVisibility(View.VISIBLE);
        } else {
            scoreView.setVisibility(View.GONE);
            scoreViewSeparator.setVisibility(View.GONE);
        }
    }

    protected void updateStatsUi() {
        // Returns early while the adapter or view is missing, since the timer value messages can
        // call this at any time.
        if (getAdapter() == null || statsView == null) {
            return;
        }

        String workoutType = null;
        if (adapter.canShowData()) {
            workoutType = getAdapter().workoutForm.getWorkoutType();
        }

        // Stats apply only to workouts typed block or no_block; text and other types hide them, as
        // does the global hide-all-stats setting.
        Boolean canShowStats = (workoutType != null && (workoutType.equals("block") || workoutType.equals("no_block")));
        if (canShowStats && !Settings.getInstance().hideAllStats()) {
            // Totals are recalculated before binding so the stats reflect the latest logged sets
            // and timer values.
            getAdapter().workoutForm.calculateTotals();
            statsView.setStatsObject(getAdapter().workoutForm);
            statsView.setVisibility(View.VISIBLE);
            statsViewSeparator.setVisibility(View.VISIBLE);
        } else {
            statsView.setVisibility(View.GONE);
            statsViewSeparator.setVisibility(View.GONE);
        }
    }

    protected void updateEmptyHintUi() {
        if (emptyHintView == null || listView == null) {
            return;
        }

        // Text workouts always show the list; other types show the hint instead while the form has
        // no exercise ids.
        Boolean isNotTextWorkout = !getAdapter().workoutForm.getWorkoutType().equals("text");
        Boolean canShowData = adapter.canShowData();
        Boolean hasExercises = canShowData && getAdapter().workoutForm.allExerciseIds().size() > 0;

        if (isNotTextWorkout && !hasExercises) {
            emptyHintView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            emptyHintView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    protected void updateStatusUi() {
        // Rebinds the rows currently on screen so their status follows the latest form values.
        getAdapter().refreshVisible(listView);
    }

    protected void updateUserUi() {
        // Ids are compared as int values; a null userId counts as the current user, so the badge
        // appears only when logging for someone else.
        Boolean isCurrentUser = userId == null ||
                userId.intValue() == User.currentUser().getUserId().intValue();

        userMnemonicView.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
        userMnemonicView.setUser(getAdapter().user);
    }

    protected void updateNavWidgetUi() {
        if (!getAdapter().canShowData()) {
            return;
        }

        navWidgetView.setPlanWorkout(getAdapter().planWorkout);
        navWidgetView.setWorkoutForm(getAdapter().workoutForm);

        // The widget shows only for an unfinished workout with at least two exercises; with one
        // exercise, or once complete, it hides and the padding returns to 0.
        Boolean hasMultipleExercises = getAdapter().workoutForm.allExerciseIds().size() > 1;
        if (!getAdapter().workoutForm.isComplete() && hasMultipleExercises) {
            navWidgetView.setVisibility(View.VISIBLE);
            // The 87dp bottom padding lets the last rows scroll clear of the widget that overlays
            // the list.
            listView.setPadding(0, 0, 0, DeviceInfo.dp(87));
        }
        else {
            navWidgetView.setVisibility(View.GONE);
            listView.setPadding(0, 0, 0, 0);
        }
    }

    protected void updateToolbarUi() {
        String workoutType = null;
        if (adapter.canShowData()) {
            workoutType = getAdapter().workoutForm.getWorkoutType();
        }

        Boolean hasExercises = adapter.canShowData() && getAdapter().workoutForm.allExerciseIds().size() > 0;

        // Text workouts hide the edit and exercise buttons; for other types edit, notes and
        // favourite are clickable only once an exercise exists and are drawn at half alpha before
        // that.
        if (workoutType != null && !workoutType.equals("text")) {
            Boolean readyToEdit = hasExercises;
            editButtonView.setClickable(readyToEdit);
            editButtonView.setAlpha(readyToEdit ? 1f : 0.5f);
            notesButtonView.setClickable(readyToEdit);
            notesButtonView.setAlpha(readyToEdit ? 1f : 0.5f);
            favoriteButtonView.setClickable(readyToEdit);
            favoriteButtonView.setAlpha(readyToEdit ? 1f : 0.5f);

            // Edit and add-exercise buttons and their separators also depend on the app setting
            // that allows editing workouts.
            Boolean showEditingWorkout = Settings.getInstance().getAllowEditingWorkouts();
            editButtonView.setVisibility(showEditingWorkout ? View.VISIBLE : View.GONE);
            exerciseButtonView.setVisibility(showEditingWorkout ? View.VISIBLE : View.GONE);
            findViewById(R.id.editButtonViewSeparatorView).setVisibility(showEditingWorkout ? View.VISIBLE : View.GONE);
            findViewById(R.id.exerciseButtonViewSeparatorView).setVisibility(showEditingWorkout ? View.VISIBLE : View.GONE);
        }
        else {
            editButtonView.setVisibility(View.GONE);
            exerciseButtonView.setVisibility(View.GONE);
            findViewById(R.id.editButtonViewSeparatorView).setVisibility(View.GONE);
            findViewById(R.id.exerciseButtonViewSeparatorView).setVisibility(View.GONE);
        }

        // The favourite icon is tinted with the main colour when set and the unselected navigation
        // colour otherwise.
        TextView favoriteButtonIconView = (TextView) favoriteButtonView.findViewById(R.id.favoriteButtonIconView);
        if (getAdapter().workoutForm.isFavorite()) {
            favoriteButtonIconView.setTextColor(this.getResources().getColor(R.color.main_color));
        } else {
            favoriteButtonIconView.setTextColor(this.getResources().getColor(R.color.bottom_navigation_view_unselected));
        }
    }

    /**
     * Warms up playback for the first exercise of the first block so its video can start quickly;
     * returns early when the form has no blocks or the first block has no exercises.
     */
    protected void preloadFirstVideo() {
        // Verify first exercise
        if (getAdapter().workoutForm.getBlocks().size() < 1) {
            return;
        }
        UserWorkoutBlockForm block = getAdapter().workoutForm.getBlocks().get(0);
        if (block.getExercises().size() < 1) {
            return;
        }
        UserWorkoutBlockExerciseForm firstExercise = block.getExercises().get(0);
        // The exercise map is keyed by exercise id, so the form's first exercise id finds its
        // server exercise with the stream URL.
        Exercise firstServerExercise = getAdapter().getExercises().get(firstExercise.getExerciseId());

        // Preload first video
        if (StringUtils.isNotBlank(firstServerExercise.getStreamUrl()) &&
                Video.getInstance().getCache().getIfPresent(firstServerExercise.getStreamUrl()) == null) {

            // The cache lookup above stops a second player being built on every updateMainUi for
            // the same URL.
            SimpleExoPlayer player = new SimpleExoPlayer.Builder(getContext())
                    .build();

            // save
            Video.getInstance().getCache().put(firstServerExercise.getStreamUrl(), player);

            // prepare
            MediaItem mediaItem = MediaItem.fromUri(firstServerExercise.getStreamUrl());

            // The player is cached under its stream URL before preparing, so whichever screen
            // reads the cache by that URL receives a prepared player.
            player.setMediaItem(mediaItem);
            player.prepare();
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("log") && type.equals("exercise")) {
            // value is "section:row" with zero-based indexes, so "1:2" picks the third exercise of
            // the second block.
            String[] components = value.split(":");
            Integer section = Integer.parseInt(components[0]);
            Integer row = Integer.parseInt(components[1]);
            UserWorkoutBlockForm block = getAdapter().workoutForm.getBlocks().get(section);
            UserWorkoutBlockExerciseForm exerciseForm = block.getExercises().get(row);

            Bundle args = new Bundle();
            args.putSerializable("user", getAdapter().user);
            args.putSerializable("workoutForm", getAdapter().workoutForm);
            args.putSerializable("exerciseForm", exerciseForm);
            // The maps are cast to HashMap so they can be stored as Serializable; the cast fails
            // at run time if the data source returns another Map type.
            args.putSerializable("exercises", (HashMap) getAdapter().getExercises());
            args.putSerializable("favorites", (HashMap) getAdapter().getFavorites());

            LogExercisesFragment fragment = new LogExercisesFragment();
            fragment.setArguments(args);

            // The whole form is passed along so the exercise screen edits the same workout, and
            // the form is stored right after pushing.
            getMainActivity().pushFragment(fragment);

            // save progress
            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
            // Handled actions return here so the base class does not see them as well.
            return;
        }

        else if (action.equals("delete") && type.equals("exercise")) {
            String[] components = value.split(":");
            Integer section = Integer.parseInt(components[0]);
            Integer row = Integer.parseInt(components[1]);
            // The index path is built from "section:row" just like the log action.
            UserWorkoutFormObject.IndexPath workoutIndexPath = new UserWorkoutFormObject.IndexPath(section, row);

            // When the deleted exercise is the one the nav widget points at, the widget moves to
            // the next exercise while the index path still refers to the old layout.
            if (workoutIndexPath.equals(getAdapter().workoutForm.getLastViewedExercise())) {
                UserWorkoutFormObject.IndexPath nextIndexPath = getAdapter().workoutForm.nextExerciseIndexPath();
                navWidgetView.showExercise(nextIndexPath);
            }

            // After removal the form is saved, then the hint and widget are refreshed, since the
            // workout may now be empty or down to one exercise.
            getAdapter().removeExercise(workoutIndexPath);
            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);

            updateEmptyHintUi();
            updateNavWidgetUi();
            return;
        }

        else if (action.equals("toggle") && type.equals("instructions")) {
            // value identifies which exercise's instructions to expand or collapse in the list.
            getAdapter().toggleInstructions(listView, value);
            return;
        }

        else if (action.equals("logWorkoutSelected") && type.equals("view")) {
            logButtonTapped();
            return;
        }

        else if (action.equals("open") && type.equals("url")) {
            // URLs the app maps to a screen open in-app; anything else goes to an external
            // ACTION_VIEW intent, and this branch then also reaches super.selected because it has
            // no return.
            Fragment frag = NavigationMediator.fragmentForUrl(value, true);
            if (frag == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                getActivity().startActivity(intent);
            } else {
                getMainActivity().pushFragment(frag);
            }
        }

        // Actions not handled above, plus the open-url case, go to the base class.
        super.selected(action, type, value);
    }

    @Override
    public void handleMessage(String name, Object obj) {
        if (name.equals("useExercise")) {
            // obj is "section:row:exerciseId"; for example "0:1:42" swaps the second exercise of
            // the first block for exercise 42.
            String[] components = ((String) obj).split(":");
            Integer section = Integer.parseInt(components[0]);
            Integer row = Integer.parseInt(components[1]);
            Long exerciseId = Long.parseLong(components[2]);

            // After the swap the log screen opens for that same position, reusing the log branch
            // of selected, which also stores the form.
            getAdapter().replaceExerciseIndex(section, row, exerciseId);
            selected("log", "exercise", section + ":" + row);
            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);

            updateStatsUi();
            updateStatusUi();
        }

        else if (name.equals("addExercises")) {
            // Adding is asynchronous, so storing the form and refreshing toolbar and hint wait for
            // the returned promise; no failure callback is attached.
            List exercises = (List) obj;
            getAdapter().addExercises(exercises).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
                    updateToolbarUi();
                    updateEmptyHintUi();
                }
            });
        }

        else if (name.equals("updatedNumberValue")) {
            Map<String, Object> map = (Map<String, Object>) obj;
            String propName = (String) map.get("propName");
            // The sender must supply a Double here and a Boolean in the toggle branch, otherwise
            // the cast throws.
            Double newValue = (Double) map.get("newValue");
            getAdapter().workoutForm.set(propName, newValue);

            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
        }

        else if (name.equals("updatedToggleValue")) {
            Map<String, Object> map = (Map<String, Object>) obj;
            String propName = (String) map.get("propName");
            Boolean newValue = (Boolean) map.get("newValue");
            getAdapter().workoutForm.set(propName, newValue);

            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
        }

        else if (name.equals(TableTimerHeaderView.Messages.timerStateChanged.name())) {
            // A start or pause is stored so a resumed workout keeps the timer state.
            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
        }

        else if (name.equals(TableTimerHeaderView.Messages.timerValueChanged.name())) {
            // Value ticks only refresh stats and are not stored, since they can arrive often; an
            // explicit timerValueSet is stored below.
            updateStatsUi();
        }

        else if (name.equals(TableTimerHeaderView.Messages.timerValueSet.name())) {
            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
        }

        else if (name.equals(HollowButtonView.Messages.hollowButtonPressed.name())) {
            // The toolbar button's press reaches the same logging path as the logWorkoutSelected
            // view action.
            logButtonTapped();
        }

        else if (name.equals(LogWorkoutNavWidgetView.Messages.mainButtonTap.name())) {
            // nav widget main button tapped; open LogExercisesFragment to log sets
            UserWorkoutFormObject.IndexPath workoutIndexPath = (UserWorkoutFormObject.IndexPath) obj;
            // Same flow as the log action in selected, but the index path comes from the nav
            // widget instead of a "section:row" string.
            Integer section = workoutIndexPath.getSection();
            Integer row = workoutIndexPath.getRow();
            UserWorkoutBlockForm block = getAdapter().workoutForm.getBlocks().get(section);
            UserWorkoutBlockExerciseForm exerciseForm = block.getExercises().get(row);

            Bundle args = new Bundle();
            args.putSerializable("user", getAdapter().user);
            args.putSerializable("workoutForm", getAdapter().workoutForm);
            args.putSerializable("exerciseForm", exerciseForm);
            args.putSerializable("exercises", (HashMap) getAdapter().getExercises());
            args.putSerializable("favorites", (HashMap) getAdapter().getFavorites());

            LogExercisesFragment fragment = new LogExercisesFragment();
            fragment.setArguments(args);

            getMainActivity().pushFragment(fragment);

            // save progress
            LogWorkoutDataSource.saveUserWorkoutForm(getAdapter().workoutForm);
        }

        else if (name.equals(LogWorkoutNavWidgetView.Messages.didUpdateProgress.name())) {
            updateStatusUi();
            updateNavWidgetUi();
        }

        else if (name.equals(LogWorkoutNavWidgetView.Messages.didShowExercise.name())) {
            // The widget moved to another exercise, so the list scrolls to keep it in view.
            scrollToExerciseAt((UserWorkoutFormObject.IndexPath) obj);
        }

        else if (name.equals(EditWorkoutFragmentLegacy.Messages.updateWorkoutForm.name())) {
            // The edited form replaces both the field and the data source's form before a full
            // refresh, which also saves it.
            workoutForm = (UserWorkoutFormObject) obj;

            getAdapter().updateWorkoutForm(workoutForm);
            LogWorkoutDataSource.saveUserWorkoutForm(workoutForm);

            updateMainUi();
        }

        // unknown message
        else {
            // Messages not handled here are passed to the base class.
            super.handleMessage(name, obj);
        }
    }

    public void logButtonTapped() {
        // Timers stop first so the logged durations match what the user saw when tapping.
        timersView.pause();

        // Without a network the form goes to the offline queue and the in-progress copy is
        // cleared, so the workout is not offered for resume and also sent later.
        if (!NetworkUtils.haveNetworkConnection(getMainActivity())) {
            // cancel the request, saving workout form to offline queue
            getAdapter().workoutForm.saveToOfflineQueue();

            // cancel saved workout in progress
            LogWorkoutDataSource.saveWorkoutInProgress(false);
            LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();

            // show alert
            if (getMainActivity() == null) {
                // The form is already queued by now, so returning here loses only the alert when
                // the fragment is detached.
                return;
            }

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(getString(R.string.alert_offline_title))
                    .setMessage(getString(R.string.alert_offline_message))
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        // OK returns to the root of the stack, leaving this screen.
                        public void onClick(DialogInterface dialog, int which) {
                            // return home, clearing the stack
                            getMainActivity().clearStack();
                        }
                    })
                    .create();
            alertDialog.show();

            return;
        }

        // A serialized deep copy is turned into JSON, so building the params cannot change the
        // live form still used by the UI.
        UserWorkoutFormObject copy = SerializationUtils.clone(getAdapter().workoutForm);
        JSONObject params = copy.toJson();

        Log.i(TAG, "params: " + params);

        // A positive userWorkoutId updates that stored workout; 0 or less creates a new one.
        if (getAdapter() != null && getAdapter().workoutForm != null && getAdapter().workoutForm.getUserWorkoutId() > 0) {
            updateWorkoutWithId(getAdapter().workoutForm.getUserWorkoutId(), params);
        }
        else {
            createWorkoutWithParams(params);
        }
    }

    private void scrollToExerciseAt(UserWorkoutFormObject.IndexPath workoutIndexPath) {
        // True only for section 0 row 0; any other index path uses the adapter's position mapping.
        Boolean isFirstExercise = (workoutIndexPath.getSection() == 0 ?
                workoutIndexPath.getRow() == 0 : false);
        UserWorkoutBlockForm block = getAdapter().workoutForm.getBlocks().get(workoutIndexPath.getSection());

        // The first exercise of a block with no header views sits at the top, so position 0 is
        // used instead of a computed one.
        if (isFirstExercise && block.getBlockViewCount() < 1) {
            listView.smoothScrollToPosition(0);
        }
        else {
            // The adapter converts section and row into a flat list position that accounts for
            // header and view rows.
            Integer position = getAdapter().adapterPosition(workoutIndexPath);
            listView.smoothScrollToPosition(position);
        }
    }

    /**
     * Single-button alert used by both request failure paths; OK just closes it.
     */
    private void showAlert(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.show();
    }

    protected void createWorkoutWithParams(final JSONObject params) {
        // The loading dialog is shown before the request and dismissed in the always callback.
        mDialog.show();

        JSONObject object = new JSONObject();
        // The server expects the form's JSON wrapped under a workout key.
        object.put("workout", params);

        // On success the saved in-progress form is cleared and the share screen opens for the new
        // workout; on failure the form stays saved and an alert is shown.
        UserWorkout.create(object).done(new DoneCallback<Api.ApiResponse>() {
            @Override
            public void onDone(Api.ApiResponse apiResponse) {
                // clear saved workout in progress
                LogWorkoutDataSource.saveWorkoutInProgress(false);
                // Storage is cleared before the detached check, so a success while off screen
                // still drops the resume copy.
                LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();

                // push share screen
                if (getMainActivity() == null) {
                    return;
                }

                // The new workout's id from the response is what the share screen loads.
                UserWorkout userWorkout = (UserWorkout) apiResponse.getResult();
                Bundle args = new Bundle();
                args.putLong("userWorkoutId", userWorkout.getUserWorkoutId());
                // A share image is passed only when the workout belongs to a plan.
                if (getAdapter().plan != null) {
                    args.putString("shareImageUrl", getAdapter().plan.getShareImageUrl());
                }

                ShareWorkoutFragment fragment = new ShareWorkoutFragment();
                fragment.setArguments(args);

                // Clearing the stack before pushing means back from the share screen does not
                // return to this logged workout.
                getMainActivity().clearStack();
                getMainActivity().pushFragment(fragment, true);
            }
        }).fail(new FailCallback<Object>() {
            @Override
            public void onFail(Object rejection) {
                // rejection may be any object; only Throwables are also recorded with Crashlytics.
                Log.e(TAG, rejection + "");

                if (rejection instanceof Throwable) {
                    FirebaseCrashlytics.getInstance().recordException((Throwable) rejection);
                }

                showAlert(
                        getString(R.string.logging_workout_failed_title),
                        getString(R.string.logging_workout_failed)
                );
            }
        }).always(new AlwaysCallback<Object, Object>() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs after both success and failure so the loading dialog never stays open.
                mDialog.dismiss();
            }
        });
    }

    protected void updateWorkoutWithId(final Long userWorkoutId, final JSONObject params) {
        // Same flow as createWorkoutWithParams, but sends to the update endpoint for an existing
        // id with update-specific failure text.
        mDialog.show();

        JSONObject object = new JSONObject();
        object.put("workout", params);

        // Success clears the resume copy and replaces the stack with the share screen for the
        // returned workout id.
        UserWorkout.update(userWorkoutId, object).done(new DoneCallback<Api.ApiResponse>() {
            @Override
            public void onDone(Api.ApiResponse apiResponse) {
                // clear saved workout in progress
                LogWorkoutDataSource.saveWorkoutInProgress(false);
                // Cleared before the detached check, as in the create path.
                LogWorkoutDataSource.removeSavedInProgressUserWorkoutForm();

                // push share screen
                if (getMainActivity() == null) {
                    return;
                }

                UserWorkout userWorkout = (UserWorkout) apiResponse.getResult();
                Bundle args = new Bundle();
                args.putLong("userWorkoutId", userWorkout.getUserWorkoutId());
                if (getAdapter().plan != null) {
                    args.putString("shareImageUrl", getAdapter().plan.getShareImageUrl());
                }

                ShareWorkoutFragment fragment = new ShareWorkoutFragment();
                fragment.setArguments(args);

                // The stack is cleared before the push so back leaves the share screen for the
                // root.
                getMainActivity().clearStack();
                getMainActivity().pushFragment(fragment, true);
            }
        }).fail(new FailCallback<Object>() {
            @Override
            public void onFail(Object rejection) {
                Log.e(TAG, rejection + "");

                if (rejection instanceof Throwable) {
                    FirebaseCrashlytics.getInstance().recordException((Throwable) rejection);
                }

                // On failure the saved form is kept, so the update can be tried again.
                showAlert(
                        getString(R.string.update_failure_title),
                        getString(R.string.updating_workout_failed)
                );
            }
        }).always(new AlwaysCallback<Object, Object>() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                mDialog.dismiss();
            }
        });
    }

    // MARK: - Helpers

    private void openExerciseSelectorScreen() {
        // Shared by the exercise toolbar button and the empty hint.
        Bundle args = new Bundle();
        // Opens the exercise screen with browsing set to false.
        args.putBoolean("browsing", false);

        ExerciseHomeFragmentLegacy fragment = new ExerciseHomeFragmentLegacy();
        fragment.setArguments(args);

        getMainActivity().pushFragment(fragment);
    }

    protected void initDataSource() {
        // Precedence is plan workout id, then user workout id, then a ready form; if none is set,
        // the adapter is left as it was and the list is not rebound.
        if (planWorkoutId != null) {
            adapter = new LogWorkoutDataSource(listView.getContext(), this, this, userId, date, planWorkoutId, LogWorkoutDataSource.ObjectType.PLAN_WORKOUT);
            listView.setAdapter(adapter);
        }

        else if (userWorkoutId != null) {
            // Loads an existing logged workout by id, the case whose form id later selects Update.
            adapter = new LogWorkoutDataSource(listView.getContext(), this, this, userId, date, userWorkoutId, LogWorkoutDataSource.ObjectType.USER_WORKOUT);
            listView.setAdapter(adapter);
        }

        else if (workoutForm != null) {
            // A ready form, whether passed in or resumed from storage, is used directly without
            // loading it by id.
            adapter = new LogWorkoutDataSource(listView.getContext(), this, this, workoutForm);
            listView.setAdapter(adapter);
        }
    }

    // DataSource must be LogWorkoutDataSource for LogWorkoutFragment
    private LogWorkoutDataSource getAdapter() {
        // Returns null when no adapter is set, and throws ClassCastException if the base class
        // holds a different adapter type.
        return (LogWorkoutDataSource) adapter;
    }
}
