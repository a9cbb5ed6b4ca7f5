/*
 * Lets the user check exercises of a workout form, move the checked ones up or down (also across
 * blocks), remove them, or open one block in the block editor. All edits act on a clone of the
 * argument form held by the inner data source. That data source loads each exercise's details with
 * Exercise.show, builds one list section per block, and keeps the checked exercise forms in an
 * identity set. Row toggles arrive through selected, and the block editor's returned form arrives
 * through handleMessage. Done pops the fragment and sends the data source's form under the
 * updateWorkoutForm message name.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.log.EditWorkoutExerciseCellView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Reorders and removes the exercises of a workout form and opens the block editor; the edited
 * copy goes back to the logger only when Done is tapped.
 */
public class EditWorkoutFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "EditWorkoutFragment";

    @PIView private StickyListHeadersListView listView;

    /**
     * The caller's form; the screen edits a copy of it held by the data source.
     */
    @PIArg private UserWorkoutFormObject workoutForm;

    /**
     * The name passed to popFragment with the edited form when Done is tapped, for the screen
     * below to match in its own handleMessage.
     */
    public enum Messages {
        updateWorkoutForm
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_edit_workout_legacy;
        mTitle = getString(R.string.edit_workout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Block headers scroll away with their rows instead of pinning to the top.
        listView.setAreHeadersSticky(false);
        // The kept data source holds the edits, so it is reattached rather than rebuilt.
        if (adapter != null) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops whatever the base class put in the menu; this screen's actions are its buttons.
        menu.clear();
    }

    @Override
    public void selected(String action, String type, String value) {
        // For editBlock the value is the block index as a decimal string, such as "1" for the
        // second block.
        if (action.equals("editBlock") && type.equals("block")) {
            Bundle args = new Bundle();
            // Sends the data source's current copy, so the block editor sees the moves and
            // removals made so far, not the argument form.
            args.putSerializable("workoutForm", getAdapter().workoutForm);
            args.putInt("blockIndex", Integer.parseInt(value));

            EditWorkoutBlockFragmentLegacy fragment = new EditWorkoutBlockFragmentLegacy();
            fragment.setArguments(args);
            getMainActivity().pushFragment(fragment);
            return;
        }
        if (action.equals("toggle") && type.equals("exercise")) {
            // value is "block:exercise:selected", e.g. "0:2:true".
            String[] parts = value.split(":");
            // The first two parts index the form as it was at the last row rebuild, which is when
            // the paths were written. The selection then holds the form object itself, so its
            // check survives later moves that change its path.
            UserWorkoutBlockExerciseForm exerciseForm = getAdapter().workoutForm.getBlocks()
                    .get(Integer.parseInt(parts[0])).getExercises().get(Integer.parseInt(parts[1]));
            if (Boolean.parseBoolean(parts[2])) {
                getAdapter().selection.add(exerciseForm);
            } else {
                getAdapter().selection.remove(exerciseForm);
            }
            return;
        }
        super.selected(action, type, value);
    }

    @Override
    public void handleMessage(String message, Object data) {
        // The block editor returns the whole form with the edited block.
        if (message.equals(EditWorkoutBlockFragmentLegacy.Messages.updateWorkoutForm.name())) {
            // setWorkoutForm swaps in the returned form, empties the selection and reloads
            // exercise details.
            getAdapter().setWorkoutForm((UserWorkoutFormObject) data);
            return;
        }
        super.handleMessage(message, data);
    }

    @PIMethod
    private void onClickMoveUpButtonView() {
        getAdapter().moveSelection(-1);
    }

    @PIMethod
    private void onClickMoveDownButtonView() {
        getAdapter().moveSelection(1);
    }

    @PIMethod
    private void onClickRemoveButtonView() {
        getAdapter().removeSelection();
    }

    @PIMethod
    private void onClickDoneButtonView() {
        // Sends the data source's edited form, not the argument field, which this screen never
        // writes to.
        getMainActivity().popFragment(Messages.updateWorkoutForm.name(), getAdapter().workoutForm);
    }

    private EditWorkoutDataSourceLegacy getAdapter() {
        return (EditWorkoutDataSourceLegacy) adapter;
    }

    protected void initDataSource() {
        // Edits happen on this clone; the argument form stays what the caller passed.
        adapter = new EditWorkoutDataSourceLegacy(listView.getContext(), this, this, workoutForm.clone());
        listView.setAdapter(adapter);
    }

    /**
     * Kept as the fragment's adapter, so its form, loaded exercises and selection outlive a view
     * rebuild. Every edit ends in formChanged, which recomputes block state and rebuilds rows.
     */
    private class EditWorkoutDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Key for this request's loading, loaded and failed flags in the base adapter.
         */
        private static final int REQUEST_EXERCISES = 1;

        private UserWorkoutFormObject workoutForm;
        /**
         * Exercise details keyed by exercise id. Null until the first load succeeds, and
         * canShowData waits on it.
         */
        private Map<Long, Exercise> exercises;
        /**
         * The checked exercise forms, by identity.
         */
        private Set<UserWorkoutBlockExerciseForm> selection = Collections.newSetFromMap(new IdentityHashMap<UserWorkoutBlockExerciseForm, Boolean>());

        public EditWorkoutDataSourceLegacy(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, UserWorkoutFormObject workoutForm) {
            super(context, delegate, selectionDelegate);
            this.workoutForm = workoutForm;
            // Posted 10 ms later on the constructing thread's looper, so the load starts after
            // initDataSource has set this adapter on the list.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        /**
         * The rows need each exercise's name and thumbnail, which the form does not keep.
         */
        @Override
        public void requestData() {
            // While a load is running, a second call starts nothing; the running load rebuilds
            // from whatever workoutForm holds when it ends.
            if (isLoading(REQUEST_EXERCISES)) return;
            List<Promise> promises = new ArrayList<>();
            // The map below is keyed by id, so an id fetched twice leaves one entry.
            for (Long exerciseId : workoutForm.allExerciseIds()) {
                promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
            }
            // A form with no exercises gets an empty map and rows at once, with no request flags
            // or delegate notifications.
            if (promises.isEmpty()) {
                exercises = new HashMap<>();
                generateViewModel();
                return;
            }

            setLoading(REQUEST_EXERCISES);
            clearFailed(REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");
            // The combined promise resolves only when every fetch succeeds, and it rejects on the
            // first failure.
            new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    Map<Long, Exercise> map = new HashMap<>();
                    for (OneResult oneResult : results) {
                        // Each result is an Api.ApiResponse wrapping one Exercise; it is keyed by
                        // the exercise's own id, not by request order.
                        Exercise exercise = (Exercise) ((Api.ApiResponse) oneResult.getResult()).getResult();
                        map.put(exercise.getExerciseId(), exercise);
                    }
                    // Cleared before generateViewModel because canShowData needs no request to be
                    // loading.
                    clearLoading(REQUEST_EXERCISES);
                    setLoaded(REQUEST_EXERCISES);
                    exercises = map;
                    generateViewModel();
                    notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    // The map is left as it was, which is null on a first load, so no rows appear.
                    setFailed(REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // Runs after done or fail alike, so the loading flag never stays set and the
                    // delegate always hears the request ended.
                    clearLoading(REQUEST_EXERCISES);
                    notifyDelegateRequestResolved("exercises");
                }
            });
        }

        @Override
        public Boolean canShowData() {
            // The no-argument isLoading covers any request of this adapter, not only the exercise
            // one.
            return exercises != null && !isLoading();
        }

        /**
         * One section per block, one row per exercise; the cell draws the block header on its
         * block's first row.
         */
        @Override
        protected void generateViewModelDebounced() {
            // Before data exists this returns without touching sections.
            if (!canShowData()) return;

            sections = new ArrayList<>();
            List<UserWorkoutBlockForm> blocks = workoutForm.getBlocks();
            for (int b = 0; b < blocks.size(); b++) {
                final Integer blockIndex = b;
                final UserWorkoutBlockForm blockForm = blocks.get(b);
                final List<Map<String, Object>> rows = new ArrayList<>();
                // The section map holds the same rows list, so filling it afterwards fills the
                // section.
                sections.add(new HashMap<String, Object>() {{ put("rows", rows); }});

                for (int e = 0; e < blockForm.getExercises().size(); e++) {
                    final UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(e);
                    // Block and row index, for example "1:0" for the first exercise of the second
                    // block.
                    final String indexPath = b + ":" + e;
                    rows.add(new HashMap<String, Object>() {{
                        put("type", EditWorkoutExerciseCellView.class);
                        put("blockIndex", blockIndex);
                        put("blockForm", blockForm);
                        put("exerciseForm", exerciseForm);
                        // Null when this id is not in the loaded map.
                        put("exercise", exercises.get(exerciseForm.getExerciseId()));
                        put("isFirstBlock", blockIndex == 0);
                        // Read from the selection on every rebuild, so checks persist through
                        // moves and reloads.
                        put("selected", selection.contains(exerciseForm));
                        // The value holds only block and row; the fragment's toggle handler also
                        // reads a third part, the new checked state, from the value it receives.
                        put("toggle", new HashMap<String, String>() {{
                            put("action", "toggle");
                            put("type", "exercise");
                            put("value", indexPath);
                        }});
                    }});
                }
            }

            notifyDataSetChanged();
        }

        void setWorkoutForm(UserWorkoutFormObject form) {
            workoutForm = form;
            selection.clear();
            // A returned form may use exercises not yet loaded; requestData rebuilds either way.
            requestData();
        }

        /**
         * Moves each checked exercise one place up (-1) or down (1); past the edge of its block it
         * joins the neighbouring block, and a block left empty is dropped.
         */
        void moveSelection(int direction) {
            List<UserWorkoutBlockForm> blocks = workoutForm.getBlocks();
            // All exercises in workout order across blocks, so an exercise that moves into another
            // block is not visited twice.
            List<UserWorkoutBlockExerciseForm> order = new ArrayList<>();
            for (UserWorkoutBlockForm block : blocks) {
                order.addAll(block.getExercises());
            }
            // The leading one moves first, so neighbouring checked rows keep their order.
            if (direction > 0) Collections.reverse(order);

            for (UserWorkoutBlockExerciseForm exerciseForm : order) {
                if (!selection.contains(exerciseForm)) continue;
                // Found by search each time, because an earlier move may have emptied and dropped
                // a block and shifted block indices.
                int b = 0;
                while (!blocks.get(b).getExercises().contains(exerciseForm)) b++;
                List<UserWorkoutBlockExerciseForm> exercises = blocks.get(b).getExercises();
                int row = exercises.indexOf(exerciseForm);
                if (row + direction >= 0 && row + direction < exercises.size()) {
                    Collections.swap(exercises, row, row + direction);
                } else if (b + direction >= 0 && b + direction < blocks.size()) {
                    exercises.remove(row);
                    List<UserWorkoutBlockExerciseForm> target = blocks.get(b + direction).getExercises();
                    // Moving up lands at the end of the previous block, moving down at the front
                    // of the next. For example, with blocks [A, B] and [C], moving B down gives
                    // [A] and [B, C]. An exercise at the top of the first block or the bottom of
                    // the last does not move.
                    target.add(direction < 0 ? target.size() : 0, exerciseForm);
                    // The dropped block's later neighbours shift down one index, which the search
                    // above allows for.
                    if (exercises.isEmpty()) blocks.remove(b);
                }
            }
            // Index paths have changed, so the logger's place in the workout is forgotten.
            workoutForm.setLastViewedExercise(null);
            // Recomputes block state and rebuilds the rows.
            formChanged();
        }

        void removeSelection() {
            List<UserWorkoutBlockForm> blocks = workoutForm.getBlocks();
            // From the last row back, so the index paths still to remove stay valid.
            for (int b = blocks.size() - 1; b >= 0; b--) {
                List<UserWorkoutBlockExerciseForm> exercises = blocks.get(b).getExercises();
                for (int e = exercises.size() - 1; e >= 0; e--) {
                    // Membership is by identity, matching the selection set.
                    if (selection.contains(exercises.get(e))) {
                        workoutForm.removeExercise(new UserWorkoutFormObject.IndexPath(b, e));
                    }
                }
            }
            // The checked objects are gone from the form, so no stale checks remain.
            selection.clear();
            formChanged();
        }

        private void formChanged() {
            // Pads the sets of circuit and superset blocks and recomputes hasSpecialBlocks.
            workoutForm.updateBlockState();
            generateViewModel();
        }
    }
}
