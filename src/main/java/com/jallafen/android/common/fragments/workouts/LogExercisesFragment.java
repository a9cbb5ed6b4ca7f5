/*
 * Shows a workout's exercises one page at a time in a non-swipe-locked pager so the user can log
 * sets, with video, favorites, history, notes and info actions for the exercise on screen. The
 * inner pager adapter flattens the workout's blocks into one page list, repeating a cyclical
 * block's exercises once per remaining set. The fragment keeps currentPosition and exerciseForm as
 * the selected page, and most actions read the page's form through currentPosition. Leaving a page
 * forward, by drag or by the nav widget's next button, counts a view for the block and applies
 * pending set values. Editing locks paging until the page's entries are valid.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHistoryFragmentLegacy;
import com.jallafen.android.common.fragments.workouts.views.LogExercisesNavWidgetView;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.services.Video;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.NonSwipeableViewPager;
import com.jallafen.android.common.views.log.LogExerciseView;
import com.fuzz.android.poweradapter.pager.PowerPagerAdapter;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Registered as the pager's page-change listener in onActivityCreated and as the adapter's
 * selection delegate in setupViewPager, so page changes and view actions all come back to this
 * fragment.
 */
public class LogExercisesFragment extends LegacyContentFragment implements ViewPager.OnPageChangeListener {

    //__ Instance Variables

        private static final String TAG = "LogExerciseFragment";

        /**
         * Created once in setupViewPager and attached to the pager in onActivityCreated;
         * getAdapter() is used everywhere else, so none of those paths work before setupViewPager
         * has run.
         */
        private LogExercisePagerDataSource adapter;

        /**
         * -2 marks that no page has been chosen yet; it is also the fallback when a saved state
         * holds no position.
         */
        private int currentPosition = -2;

        @PIView
        private View editButtonView;

        @PIView
        private View favoriteButtonView;
        
        @PIView
        private View historyButtonView;

        @PIView
        private View notesButtonView;

        @PIView
        private LogExercisesNavWidgetView navWidgetView;

        /**
         * Keyed by exercise id; setViewData and preloadAdjacentVideos look up the Exercise for a
         * form's getExerciseId().
         */
        @PIArg(required = true, nonNull = true)
        private HashMap<Long, Exercise> exercises;

        /**
         * Keyed by exercise id, and only the presence of a key matters for the toolbar colour, so
         * a placeholder Favorite counts as favorited while its create request is pending.
         */
        @PIArg(required = true, nonNull = true)
        private HashMap<Long, Favorite> favorites;

        /**
         * Starts as the form to open on, then is replaced by onPageSelected with the form of each
         * selected page.
         */
        @PIArg(required = true, nonNull = true)
        private UserWorkoutBlockExerciseForm exerciseForm;
        
        @PIArg(required = true, nonNull = true)
        private User user;

        @PIArg(required = true, nonNull = true)
        private UserWorkoutFormObject workoutForm;

        @PIView
        private NonSwipeableViewPager viewPager;

        /**
         * Posts the delayed video start in startVideo.
         */
        private Handler videoHandler = new Handler();


    //______________________________________________________________________________________________
    //__ Initialization Methods

        @Override
        public void onCreate(Bundle savedInstanceState) {
            setLoadArgs(true);

            super.onCreate(savedInstanceState);

            mLayout = R.layout.fragment_log_exercises;
            mTitle = getString(R.string.log_exercise);

            FirebaseCrashlytics.getInstance().log("LogExercisesFragment.onCreate");
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The nav widget's next-button tap reaches handleNextButtonTap through handleMessage.
            navWidgetView.setMessageDelegate(this);

            // Records the last viewed exercise and refreshes the menu, nav widget and toolbar;
            // updateNavWidgetUi dereferences getAdapter(), so the adapter must already exist here.
            updateMainUi();

            FirebaseCrashlytics.getInstance().log("LogExercisesFragment.onViewCreated");
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // After a restore the pager is shown again at the saved position.
            if (savedInstanceState != null) {
                // A restore goes straight to the saved page and skips the search and the delayed
                // first selection below.
                currentPosition = savedInstanceState.getInt("position", -2);
                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(this);
                viewPager.setCurrentItem(currentPosition);
            } else {
                if (currentPosition == -2) {
                    // Finds the first page whose form is the same object as exerciseForm, so a
                    // cyclical block opens on its first loop; with exercises A,B repeated three
                    // times (A,B,A,B,A,B) and exerciseForm B, currentPosition becomes 1.
                    for (Integer adapterIndex = 0; adapterIndex < getAdapter().getCount(); adapterIndex++) {
                        if (getAdapter().getDataObject(adapterIndex) == exerciseForm) {
                            currentPosition = adapterIndex;
                            break;
                        }
                    }
                }

                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(this);
                viewPager.setCurrentItem(currentPosition);

                // setCurrentItem(0) on a new pager does not change the page, so ViewPager sends no
                // onPageSelected; the posted call does the page-selection work 100 ms later, after
                // this lifecycle call has returned.
                if (currentPosition == 0) {
                    final Integer page = currentPosition;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPageSelected(page);
                        }
                    }, 100);
                }

                FirebaseCrashlytics.getInstance().log("LogExercisesFragment.onActivityCreated");
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // Paired with startVideo in onResume, so the current page's video stops whenever the
            // fragment stops.
            stopVideo();

            FirebaseCrashlytics.getInstance().log("LogExercisesFragment.onStop");
        }

        @Override
        public void onResume() {
            super.onResume();
            startVideo();

            FirebaseCrashlytics.getInstance().log("LogExercisesFragment.onResume");
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {

            super.onSaveInstanceState(outState);
            // Read back in onActivityCreated to reopen the same page.
            outState.putInt("position", currentPosition);
        }


    //______________________________________________________________________________________________
    //__ Lifecycle Methods

        @Override
        public boolean onBackPressed() {
        // Consumes back (returns true) and shows the alert while the current page's entries cannot
        // leave editing; false lets the host handle back.
        if (getCurrentExerciseView().getAdapter().canEndEditing() == false) {
            showInvalidExerciseAlert();
            return true;
        }

        return false;
    }


    //______________________________________________________________________________________________
    //___ Options Menu Methods

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            // The menu is rebuilt from scratch on each call; updateNavbarUi invalidates it so it
            // follows the current page's editing state.
            menu.clear();

            LogExerciseView view = getCurrentExerciseView();
            // No page view exists yet (for example before the pager has bound its pages), so the
            // menu stays empty.
            if (view == null) {
                return;
            }

            // Editing shows Done, which ends editing through stopEditing; otherwise an Info icon
            // opens the exercise.
            if (view.getAdapter().isEditing()) {
                menu.add(0, R.id.done, 0, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            else {
                // Overwrite default vector icon tint with the main color of the app.
                Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_info);
                DrawableCompat.setTint(icon, ContextCompat.getColor(requireContext(), R.color.main_color));
                DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_IN);

                menu.add(0, R.id.info, 0, "Info").setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.done) {
                // stopEditing may refuse and show the alert, but the item is still reported as
                // handled.
                stopEditing();
                return true;
            } else if (item.getItemId() == R.id.info) {

                Bundle args = new Bundle();
                args.putLong("userId", user.getUserId());
                // The exercise id comes from the form of the page on screen, not from the
                // exerciseForm field.
                args.putLong("exerciseIdOrSlug", getAdapter().getDataObject(currentPosition).getExerciseId());

                Fragment fragment = new ExerciseFragment();
                fragment.setArguments(args);
                getMainActivity().pushFragment(fragment);

                return true;
            }

            return super.onOptionsItemSelected(item);
        }


    //______________________________________________________________________________________________
    //__ UI Update Methods

        @Override
        protected void updateMainUi() {
            super.updateMainUi();

            // The current form's position in the workout is stored as the last viewed exercise on
            // the shared workout form.
            UserWorkoutFormObject.IndexPath indexPath = workoutForm.indexPath(exerciseForm);
            workoutForm.setLastViewedExercise(indexPath);

            updateNavbarUi();
            updateNavWidgetUi();
            updateToolbarUi();
        }

        protected void updateNavbarUi() {
            supportInvalidateOptionsMenu();
        }

        protected void updateNavWidgetUi() {
            // Nothing to show without a workout form on the adapter.
            if (getAdapter().workoutForm == null) {
                return;
            }

            // Determine the next UserWorkoutBlockExerciseForm to display.
            UserWorkoutFormObject.IndexPath nextExerciseIndexPath = getAdapter().workoutForm.nextExerciseIndexPath();

            if (nextExerciseIndexPath != null) {
                Integer section = nextExerciseIndexPath.getSection();
                Integer row = nextExerciseIndexPath.getRow();

                UserWorkoutBlockForm block = getAdapter().workoutForm.getBlocks().get(section);
                UserWorkoutBlockExerciseForm exercise = block.getExercises().get(row);
                navWidgetView.setExerciseForm(exercise);
            }
            else {
                // No next exercise clears the widget's form.
                navWidgetView.setExerciseForm(null);
            }
        }

        protected void updateToolbarUi() {
            // Only hides the edit button and its separator; nothing here shows them again once
            // hidden.
            if (Settings.getInstance().getAllowEditingWorkouts() == false) {
                editButtonView.setVisibility(View.GONE);
                findViewById(R.id.editButtonViewSeparatorView).setVisibility(View.GONE);
            }

            TextView favoriteTextView = favoriteButtonView.findViewById(R.id.favoriteButtonIconView);
            // Main colour when the current exercise's id is a key in favorites, the unselected
            // colour otherwise.
            if (favorites != null
                && favorites.get(exerciseForm.getExerciseId()) != null) {
                favoriteTextView.setTextColor(getResources().getColor(R.color.main_color));
            }
            else {
                favoriteTextView.setTextColor(getResources().getColor(R.color.bottom_navigation_view_unselected));
            }
        }


    //______________________________________________________________________________________________
    //__ Pager Setup Methods

        @PIMethod
        private void setupViewPager(ViewPager viewPager) {
            // The pager parameter is not used; the adapter is attached to the pager later in
            // onActivityCreated.
            FirebaseCrashlytics.getInstance().log("LogExercisesFragment.setupViewPager");

            // The adapter is built only once, so the page list and its added or removed loops
            // survive a rebuilt view.
            if (adapter == null) {
                adapter = new LogExercisePagerDataSource(user, workoutForm);
                // The adapter keeps only a weak reference to this fragment.
                adapter.setSelectionDelegate(this);
            }
        }


    //______________________________________________________________________________________________
    //__ Button Methods

        @PIMethod
        private void onClickEditButtonView() {
            // Toggles editing for the page on screen; stopping may be refused by the entry check
            // in stopEditing.
            if (getCurrentExerciseView().getAdapter().isEditing()) {
                stopEditing();
            }
            else {
                startEditing();
            }
        }

        @PIMethod
        private void onClickHistoryButtonView() {
            Bundle args = new Bundle();
            args.putLong("userId", user.getUserId());
            // History opens for the exercise of the current page.
            args.putLong("exerciseIdOrSlug", getAdapter().getDataObject(currentPosition).getExerciseId());

            Fragment fragment = new ExerciseHistoryFragmentLegacy();
            fragment.setArguments(args);
            getMainActivity().pushFragment(fragment);
        }

        @PIMethod
        private void onClickNotesButtonView() {
            Bundle args = new Bundle();
            // NotesFragment receives the current page's form under the "ExerciseForm" key.
            args.putSerializable("ExerciseForm", getAdapter().getDataObject(currentPosition));

            Fragment fragment = new NotesFragment();
            fragment.setArguments(args);
            getMainActivity().pushFragment(fragment);
        }

        @PIMethod
        private void onClickFavoriteButtonView() {
            // Decides between delete and create from whether the exercise's id is present in
            // favorites.
            Favorite favorite = favorites == null ? null : favorites.get(exerciseForm.getExerciseId());
            // The callbacks use the id of the exercise tapped, even if the page changes before the
            // request finishes.
            final Long exerciseId = exerciseForm.getExerciseId();

            // Optimistically update favorites before the request completes.
            if (favorite != null) {
                // Removed before the request runs so the toolbar shows the change at once; on
                // failure the same Favorite goes back under the captured id and the toolbar is
                // refreshed.
                favorites.remove(exerciseForm.getExerciseId());

                Favorite.delete(favorite.getFavoriteId()).fail(new FailCallback() {
                    @Override
                    public void onFail(Object result) {
                        // Restore favorite in case of failure.
                        favorites.put(exerciseId, favorite);
                        updateToolbarUi();
                    }
                });
            }
            else {
                // A placeholder Favorite marks the exercise at once; on success the server's
                // Favorite from the response replaces it, and on failure the key is removed and
                // the toolbar refreshed.
                favorites.put(exerciseForm.getExerciseId(), new Favorite());

                Map<String, Object> params = new HashMap<>();
                params.put("favorite_type", "exercise");
                // The request names the exercise id as the favorite id with favorite_type
                // "exercise".
                params.put("favorite_id", exerciseForm.getExerciseId());

                Favorite.create(params).done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        Api.ApiResponse response = (Api.ApiResponse) result;
                        favorites.put(exerciseId, (Favorite) response.getResult());
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onFail(Object result) {
                        // Remove favorite in case of failure.
                        favorites.remove(exerciseId);
                        updateToolbarUi();
                    }
                });
            }

            // Runs right after the optimistic change, before either request completes.
            updateToolbarUi();
        }

        /**
         * Next-button path: validate, count a view for the current form in its block, flush
         * pending set values, then stay, finish or advance. The view count is read after the
         * increment, so it includes this tap.
         */
        private void handleNextButtonTap() {
        if (getCurrentExerciseView().getAdapter().canEndEditing() == false) {
            showInvalidExerciseAlert();
            return;
        }

        incrementViewCount();
        getCurrentExerciseView().executePendingSetFieldValueUpdates();

        // The block is found through the form's linear index, because page positions repeat
        // exercises in cyclical blocks and do not match block positions.
        UserWorkoutBlockExerciseForm exerciseForm = getAdapter().getDataObject(currentPosition);
        Integer adapterIndex = getAdapter().adapterIndex(exerciseForm);
        UserWorkoutBlockForm blockForm = getAdapter().blockAtAdapterIndex(workoutForm, adapterIndex);
        Boolean isCyclical = blockForm.isBlockTypeCyclical();
        Integer viewCount = exerciseForm.getExerciseViewCount().intValue();
        Integer setCount = exerciseForm.getSetForms().size();

        // A non-cyclical exercise stays on its page while sets remain: with 3 sets, taps that
        // bring the view count to 1 and then 2 show the next set, and the tap that brings it to 3
        // moves on.
        if (isCyclical == false && setCount > viewCount) {
            getCurrentExerciseView().showCurrentSet();
            updateMainUi();
        } else if (currentPosition == getAdapter().getCount() - 1) {
            getMainActivity().popFragment();
        } else {
            getCurrentExerciseView().showCurrentSet();
            // The page change is posted rather than made inline; because didDragPager is false for
            // this programmatic move, onPageSelected does not count a second view.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(currentPosition + 1);
                }
            }, 0);
        }
    }


    //______________________________________________________________________________________________
    //__ Message Delegate Methods

        @Override
        public void handleMessage(String message, Object object) {
            // Only the nav widget's next-button message is acted on; any other message is just
            // logged.
            if (message.equals(LogExercisesNavWidgetView.Messages.showNextButtonTap.name())) {
                handleNextButtonTap();
            } else {
                Log.i("ContentFragment", message + " " + object);
            }
        }


    //______________________________________________________________________________________________
    //__ Selection Delegate Methods

        /**
         * Selection delegate method.  Expected to handle various possible user interactions.
         */
        @Override
        public void selected(String action, String type, String itemId) {
            // Actions reach here from page views through the adapter's selected and
            // notifySelectionDelegate; itemId must parse as a long for "view", or Long.parseLong
            // throws.
            if (action.equals("view") && type.equals("exercise")) {
                // Load ExerciseFragment
                Bundle args = new Bundle();
                args.putLong("userId", user.getUserId());
                args.putLong("exerciseIdOrSlug", Long.parseLong(itemId));

                Fragment fragment = new ExerciseFragment();
                fragment.setArguments(args);
                getMainActivity().pushFragment(fragment);
            } else if (action.equals("use") && type.equals("exercise")) {
                // Pops this fragment and hands "useExercise" with the item id back to the previous
                // screen.
                getMainActivity().popFragment("useExercise", itemId);
            } else if (action.equals("added") && type.equals("set")) {
                // A set added or removed on a page adds or drops a loop of that page's cyclical
                // block in the adapter's list.
                getAdapter().addSet();
            } else if (action.equals("removed") && type.equals("set")) {
                getAdapter().removeSet();
            } else if (action.equals("open") && type.equals("url")) {
                // URLs the app can route open as a pushed fragment; any other URL goes to an
                // ACTION_VIEW intent.
                Fragment fragment = NavigationMediator.fragmentForUrl(itemId, true);

                if (fragment == null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemId));
                    getActivity().startActivity(intent);
                }
                else {
                    getMainActivity().pushFragment(fragment);
                }
            }
        }


    //______________________________________________________________________________________________
    //__ Viewpager Interface Methods

        private Boolean didDragPager = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // True from the start of a user drag until the pager is idle again, so it is still
            // true when onPageSelected fires for a swipe; programmatic moves never set it.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                didDragPager = false;
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                didDragPager = true;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The old page is found by currentPosition, so leaving editing and stopping its video
            // must happen before currentPosition changes.
            LogExerciseView view = getExerciseView(currentPosition);
            if (view != null) {
                view.getAdapter().setEditing(false);
            }
            stopVideo();

            // Only a forward swipe counts as finishing the page being left; going back or a
            // programmatic move adds no view here.
            if (didDragPager && position > currentPosition) {
                incrementViewCount();
                getCurrentExerciseView().executePendingSetFieldValueUpdates();
            }

            currentPosition = position;
            // The exercise on screen becomes exerciseForm and is marked as started.
            exerciseForm = getAdapter().getDataObject(position);
            exerciseForm.setDidStartExercise(true);

            view = getExerciseView(currentPosition);
            if (view != null) {
                // Refreshes the new page's view, if the pager has one at this position.
                view.getAdapter().refresh();
            }

            FirebaseCrashlytics.getInstance().log(TAG + ".onPageSelected: " + position + ", " + exerciseForm.getExerciseId());

            // Preloads neighbours, starts the new page's video and refreshes the last viewed
            // exercise, nav widget, menu and favorite colour.
            preloadAdjacentVideos();
            startVideo();
            updateMainUi();
        }


    //______________________________________________________________________________________________
    //__ Video Helper Methods

        private void startVideo() {
            FirebaseCrashlytics.getInstance().log("LogExercisesFragment.startVideo out");

            // The runnable reads currentPosition when it runs, 100 ms later, not when posted, and
            // does nothing if that page has no view.
            videoHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FirebaseCrashlytics.getInstance().log("LogExercisesFragmentstartVideo in");

                    LogExerciseView view = getCurrentExerciseView();
                    if (view == null) {
                        return;
                    }
                    view.startVideo(currentPosition);
                }
            }, 100L);
        }

        private void stopVideo() {
            FirebaseCrashlytics.getInstance().log("LogExercisesFragment.stopVideo");

            LogExerciseView view = getCurrentExerciseView();
            if (view == null) {
                return;
            }
            // Stops at once, unlike the delayed start.
            view.stopVideo(currentPosition);
        }

    //______________________________________________________________________________________________
    //__ Edit Mode Methods

        private void startEditing() {
            // Paging is turned off so the page being edited cannot be swiped away; the menu is
            // refreshed to show Done.
            viewPager.setPagingEnabled(false);
            getCurrentExerciseView().getAdapter().setEditing(true);
            updateNavbarUi();
        }

        private void stopEditing() {
            // Editing only ends when the page's entries are valid; otherwise the alert shows and
            // paging stays off.
            if (getCurrentExerciseView().getAdapter().canEndEditing() == false) {
                showInvalidExerciseAlert();
                return;
            }

            viewPager.setPagingEnabled(true);
            getCurrentExerciseView().getAdapter().setEditing(false);
            updateNavbarUi();
        }


    //______________________________________________________________________________________________
    //__ Helper Methods

        /**
         * Returns the adapter.
         *
         * @return LogExercisePagerDataSource
         */
        private LogExercisePagerDataSource getAdapter() {
            return adapter;
        }

        /**
         * Returns the currently displayed exercise view.
         */
        public LogExerciseView getCurrentExerciseView() {
            FirebaseCrashlytics.getInstance().log("LogExercisesFragment.getCurrentExerciseView");
            return getExerciseView(currentPosition);
        }

        /**
         * Returns the exercise view at the specified position.
         */
        public LogExerciseView getExerciseView(Integer position) {
            // Before the views are bound there is no pager to search.
            if (viewPager == null) {
                return null;
            }

            FirebaseCrashlytics.getInstance().log("LogExercisesFragment.getExerciseView " + position + " " + viewPager);

            // Page views are tagged "index::" plus their position in setViewData; findViewWithTag
            // returns null when no child has that tag, such as a page the pager is not holding.
            return (LogExerciseView) viewPager
                .findViewWithTag("index::" + position);
        }

    /**
     * Cancelable alert whose OK button only dismisses; shown wherever editing or paging is refused
     * because of an empty set.
     */
    private void showInvalidExerciseAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle("Empty Set Detected");
        builder.setMessage("You must keep at least one entry in each set.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Credits a view of the current page's form to the block that contains it; the form's linear
     * index maps it back to its block.
     */
    private void incrementViewCount() {
        UserWorkoutBlockExerciseForm exerciseForm = getAdapter().getDataObject(currentPosition);
        Integer adapterIndex = getAdapter().adapterIndex(exerciseForm);
        UserWorkoutBlockForm blockForm = getAdapter().blockAtAdapterIndex(workoutForm, adapterIndex);

        blockForm.incrementViewCount(exerciseForm);
    }

    /**
     * For the exercises before and after the current one in workout order, creates and prepares an
     * ExoPlayer for each stream URL and stores it in the shared video cache under that URL.
     */
    protected void preloadAdjacentVideos() {
        UserWorkoutFormObject.IndexPath indexPath = workoutForm.indexPath(exerciseForm);

        UserWorkoutFormObject.IndexPath prevExerciseFormIndexPath = workoutForm.prevExerciseIndexPath(indexPath);
        UserWorkoutFormObject.IndexPath nextExerciseFormIndexPath = workoutForm.nextExerciseIndexPath(indexPath);

        if (prevExerciseFormIndexPath != null) {
            UserWorkoutBlockExerciseForm prevExerciseForm = workoutForm.getBlocks()
                .get(prevExerciseFormIndexPath.getSection()).getExercises()
                .get(prevExerciseFormIndexPath.getRow());
            Exercise prevExercise = exercises.get(prevExerciseForm.getExerciseId());

            // Skipped when the exercise has no stream URL or the cache already holds a player for
            // it.
            if (StringUtils.isNotBlank(prevExercise.getStreamUrl())
                && Video.getInstance().getCache().getIfPresent(prevExercise.getStreamUrl()) == null) {

                SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
                // The player is cached before it is prepared, so a later call finds it already
                // present and creates no second one.
                Video.getInstance().getCache().put(prevExercise.getStreamUrl(), exoPlayer);

                MediaItem item = MediaItem.fromUri(prevExercise.getStreamUrl());
                exoPlayer.setMediaItem(item);
                exoPlayer.prepare();
            }
        }

        if (nextExerciseFormIndexPath != null) {
            UserWorkoutBlockExerciseForm nextExerciseForm = workoutForm.getBlocks()
                .get(nextExerciseFormIndexPath.getSection()).getExercises()
                .get(nextExerciseFormIndexPath.getRow());
            Exercise nextExercise = exercises.get(nextExerciseForm.getExerciseId());

            if (StringUtils.isNotBlank(nextExercise.getStreamUrl())
                && Video.getInstance().getCache().getIfPresent(nextExercise.getStreamUrl()) == null) {

                SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
                Video.getInstance().getCache().put(nextExercise.getStreamUrl(), exoPlayer);

                MediaItem item = MediaItem.fromUri(nextExercise.getStreamUrl());
                exoPlayer.setMediaItem(item);
                exoPlayer.prepare();
            }
        }
    }


    //______________________________________________________________________________________________
    //__ LogExercisePagerDataSource

        /**
         * PagerAdapter to generate individual LogExerciseView(s).  It generates a virtual list of
         * UserWorkoutBlockExerciseForm objects to be displayed, in which the exercises of a
         * cyclical block are repeated once for each of its remaining sets.
         */
        public class LogExercisePagerDataSource extends PowerPagerAdapter<ArrayList<UserWorkoutBlockExerciseForm>, UserWorkoutBlockExerciseForm, LogExerciseView> implements LegacyScreenDataSourceAdapter.SelectionDelegate {

            /**
             * The user passed to every page view in setViewData.
             */
            private User user;
            /**
             * notifySelectionDelegate does nothing once this is null or its target is gone.
             */
            private WeakReference<LegacyScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;
            private UserWorkoutFormObject workoutForm;

            public LogExercisePagerDataSource(User user, UserWorkoutFormObject workoutForm) {
                // Starts with no objects; generateViewModel fills the page list and notifies the
                // pager at once.
                super(LogExerciseView.class, null);

                this.user = user;
                this.workoutForm = workoutForm;

                generateViewModel();
            }

            @Override
            protected void setViewData(LogExerciseView view, int position) {
                // Resolves the page's form to its block and to the block's index in the workout
                // and the exercise's index within the block, then hands all of it to the view.
                UserWorkoutBlockExerciseForm exerciseForm = getDataObject(position);
                Integer adapterIndex = adapterIndex(exerciseForm);
                UserWorkoutBlockForm blockForm = blockAtAdapterIndex(workoutForm, adapterIndex);
                Integer blockIndex = workoutForm.getBlocks().indexOf(blockForm);
                Integer exerciseIndex = blockForm.getExercises().indexOf(exerciseForm);
                Exercise exercise = exercises.get(exerciseForm.getExerciseId());

                view.setData(new HashMap<String, Object>() {{
                    put("blockIndex", blockIndex);
                    put("exerciseIndex", exerciseIndex);
                    put("workoutForm", workoutForm);
                    put("blockForm", blockForm);
                    put("exerciseForm", exerciseForm);
                    put("exercise", exercise);
                    put("user", user);
                }});
                // The view reports its actions to this adapter, which forwards them to the
                // fragment.
                view.setSelectionDelegate(this);
                view.getAdapter().refresh();
                // This tag is what getExerciseView searches for to find the page at a position.
                view.setTag("index::" + position);

                // Invalidates the options menu each time a page is bound, since the menu depends
                // on a current page view existing.
                updateNavbarUi();
            }

            @Override
            public void selected(String action, String type, String itemId) {
                // Page views report here and the call passes on to the fragment's selected.
                notifySelectionDelegate(action, type, itemId);
            }

            /**
             * Generates the exercise list displayed by the pager adapter.  This is a cyclical list of exercises where
             * each exercise can appear multiple times depending on the state of the block.  Blocks with no exercises
             * are skipped.  The resulting list of UserWorkoutBlockExerciseForm becomes the adapter's objects.
             */
            public void generateViewModel() {
                // Worked example: a cyclical block A,B whose first exercise has 4 sets and a block
                // view count of 1 gives numLoops 3, adding A,B,A,B,A,B. Only the first exercise's
                // set count is used for the whole block.
                ArrayList<UserWorkoutBlockExerciseForm> objects = new ArrayList<UserWorkoutBlockExerciseForm>();

                for (Integer blockIndex = 0; blockIndex < workoutForm.getBlocks().size(); blockIndex++) {
                    UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);
                    // Blocks without exercises add no pages.
                    if (blockForm.getExercises().size() < 1) {
                        continue;
                    }

                    UserWorkoutBlockExerciseForm firstBlockExerciseForm = blockForm.getExercises().get(0);
                    Integer numLoops = firstBlockExerciseForm.getSetForms().size() - blockForm.getBlockViewCount();
                    // A non-cyclical block, or one with no loops left, is added exactly once.
                    if ((blockForm.isBlockTypeCyclical() == false) || (numLoops < 1)) {
                        numLoops = 1;
                    }

                    for (Integer loopIndex = 0; loopIndex < numLoops; loopIndex++) {
                        for (Integer exerciseIndex = 0; exerciseIndex < blockForm.getExercises().size(); exerciseIndex++) {
                            UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);

                            objects.add(exerciseForm);
                        }

                    }
                }

                // Replaces the whole page list, so positions held elsewhere (currentPosition, view
                // tags) refer to the new list after this.
                setObjects(objects);
                notifyDataSetChanged();
            }

            public void addSet() {
                // Works on the block of the page on screen.
                UserWorkoutBlockExerciseForm exerciseForm = getAdapter().getDataObject(currentPosition);
                Integer adapterIndex = getAdapter().adapterIndex(exerciseForm);
                UserWorkoutBlockForm blockForm = getAdapter().blockAtAdapterIndex(workoutForm, adapterIndex);
                UserWorkoutBlockExerciseForm firstExerciseInLoop = blockForm.getExercises().get(0);
                UserWorkoutBlockExerciseForm lastExerciseInLoop = blockForm.getExercises().get(blockForm.getExercises().size() - 1);

                if (firstExerciseInLoop == null || lastExerciseInLoop == null) {
                    return;
                }

                Integer firstAdapterIndex = adapterIndex(firstExerciseInLoop);
                Integer lastAdapterIndex = adapterIndex(lastExerciseInLoop);
                Integer firstExerciseIndex = mObjects.indexOf(firstExerciseInLoop);
                Integer lastExerciseIndex = mObjects.lastIndexOf(lastExerciseInLoop);
                // Counts the loops now in the list: the span from the first exercise's first page
                // to the last exercise's last page, divided by the block size; block A,B at linear
                // indices 4,5 on pages 4 to 9 gives 6 / 2 = 3.
                Integer numLoops = (lastExerciseIndex - firstExerciseIndex + 1)/(lastAdapterIndex - firstAdapterIndex + 1);

                // Stops once the list already has as many loops as the first exercise has sets.
                if (numLoops >= firstExerciseInLoop.getSetForms().size()) {
                    return;
                }

                // For a cyclical block, inserts one more full loop right after the block's last
                // page; other blocks only get a notify.
                if (blockForm.isBlockTypeCyclical()) {
                    for (Integer j = 0; j < blockForm.getExercises().size(); j++) {
                        Integer i = lastExerciseIndex + j + 1;
                        UserWorkoutBlockExerciseForm loopExercise = blockForm.getExercises().get(j);

                        mObjects.add(i, loopExercise);
                    }
                }
                notifyDataSetChanged();
            }

            /**
             * Counterpart of addSet: a removed set drops the last loop of the current page's
             * cyclical block, unless that loop is the block's only one or holds the current page.
             */
            public void removeSet() {
                UserWorkoutBlockExerciseForm exerciseForm = getAdapter().getDataObject(currentPosition);
                UserWorkoutBlockForm blockForm = getAdapter().blockAtAdapterIndex(workoutForm, getAdapter().adapterIndex(exerciseForm));
                if (!blockForm.isBlockTypeCyclical()) {
                    return;
                }

                // Worked example: block A,B on pages 4 to 9 gives lastIndexOf(B) = 9 and
                // lastLoopIndex = 8.
                int loopSize = blockForm.getExercises().size();
                int firstExerciseIndex = mObjects.indexOf(blockForm.getExercises().get(0));
                int lastLoopIndex = mObjects.lastIndexOf(blockForm.getExercises().get(loopSize - 1)) - loopSize + 1;
                // A last loop starting at the block's first page is its only loop; a last loop
                // starting at or before the current page holds the current page; either way
                // nothing is removed.
                if (lastLoopIndex <= firstExerciseIndex || lastLoopIndex <= currentPosition) {
                    return;
                }

                // Removing at the same index loopSize times works because each removal shifts the
                // later pages left; in the example, pages 8 and 9 go.
                for (int j = 0; j < loopSize; j++) {
                    mObjects.remove(lastLoopIndex);
                }
                notifyDataSetChanged();
            }

            /**
             * Notifies the selection delegate if one exists.
             */
            protected void notifySelectionDelegate(String action, String type, String itemId) {
                // No delegate set yet, so the action is dropped.
                if (selectionDelegateRef == null) {
                    return;
                }
                LegacyScreenDataSourceAdapter.SelectionDelegate delegate = selectionDelegateRef.get();
                if (delegate == null) {
                    return;
                }

                delegate.selected(action, type, itemId);
            }

            /**
             * The block exercise index must be an index position from the generated objects list.
             *
             * @return UserWorkoutBlockExerciseForm
             */
            public UserWorkoutBlockExerciseForm getDataObject(int position) {
                // position is a page index in the flattened list, not a block or exercise index.
                return mObjects.get(position);
            }

            /**
             * Sets the selection delegate using a weak reference to the delegate.
             */
            public void setSelectionDelegate(LegacyScreenDataSourceAdapter.SelectionDelegate delegate) {
                // Replaces any earlier delegate.
                selectionDelegateRef = new WeakReference<LegacyScreenDataSourceAdapter.SelectionDelegate>(delegate);
            }

            /**
             * Returns the linear index of the passed UserWorkoutBlockExerciseForm across the exercises
             * of all blocks, counting each exercise once, or -1 if it is not found.  Used to match
             * exercises within the virtual cyclical list to the blocks that contain them.
             *
             * @return Integer
             */
            public Integer adapterIndex(UserWorkoutBlockExerciseForm targExerciseForm) {
                // Compares by identity. Example: blocks [A,B] and [C] give A 0, B 1 and C 2,
                // however many times a cyclical block repeats in the page list.
                Integer targAdapterIndex = -1;
                Integer adapterIndex = 0;

                for (Integer blockIndex = 0; blockIndex < workoutForm.getBlocks().size(); blockIndex++) {
                    UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);

                    for (Integer exerciseIndex = 0; exerciseIndex < blockForm.getExercises().size(); exerciseIndex++) {
                        UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);

                        if (exerciseForm == targExerciseForm) {
                            targAdapterIndex = adapterIndex;
                            return targAdapterIndex;
                        }

                        adapterIndex++;
                    }
                }

                return targAdapterIndex;
            }

            /**
             * Returns the block containing the exercise at the specified linear index, as returned
             * by adapterIndex.
             *
             * @return UserWorkoutBlockForm
             */
            public UserWorkoutBlockForm blockAtAdapterIndex(UserWorkoutFormObject workoutForm, Integer index) {
                // Null for a negative index such as adapterIndex's -1, and also for an index past
                // the last exercise.
                if (workoutForm.getBlocks() == null || index < 0) {
                    return null;
                }

                Integer adapterIndex = 0;

                // Counts in the same order as adapterIndex, so an index from that method maps back
                // to the same block; in the [A,B],[C] example, index 2 gives the second block.
                for (Integer blockIndex = 0; blockIndex < workoutForm.getBlocks().size(); blockIndex++) {
                    UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);

                    for (Integer exerciseIndex = 0; exerciseIndex < blockForm.getExercises().size(); exerciseIndex++) {
                        UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);

                        if (adapterIndex.intValue() == index.intValue()) {
                            return blockForm;
                        } else {
                            adapterIndex += 1;
                        }
                    }
                }

                return null;
            }

        }
}
