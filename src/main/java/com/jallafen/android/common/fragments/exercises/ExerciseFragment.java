/*
 * Shows one exercise fetched by id or slug. A private data source loads it, and updateMainUi fills
 * the media cell and the text sections once the source can show data. onViewCreated reads the
 * arguments and builds the media cell. It then either reuses a source that already holds the
 * exercise or creates a new one, whose request starts after a short delay and reports through the
 * delegate callbacks. The video is started on each update and stopped on pause. The history button
 * pushes the legacy history screen with the user and the loaded exercise's numeric id.
 */
package com.jallafen.android.common.fragments.exercises;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSource;
import com.jallafen.android.common.fragments.ScreenFragment;
import com.jallafen.android.common.fragments.exercises.views.ExerciseMediaCellView;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * One exercise: its media, description, steps, tips and variations, and a button to the user's
 * history of it.
 */
public class ExerciseFragment extends ScreenFragment {
    private static final String TAG = "ExerciseFragment";

    @PIView private FrameLayout mediaWrapperView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;
    @PIView private TextView stepsTextView;
    @PIView private TextView tipsTextView;
    @PIView private TextView variationsTextView;
    @PIView private View historyButtonView;

    private Object exerciseIdOrSlug;
    /**
     * The user whose history the button opens. It is the "userId" argument if given, else the
     * current user's id, else null, which hides the button.
     */
    private Long userId;
    private ExerciseMediaCellView mediaCellView;

    public ExerciseFragment() {
        this.fragmentLayout = R.layout.fragment_exercise;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Routes put the id or slug as a String, the lists put a long: Bundle.get takes either and
        // Exercise.show puts it into the path as given.
        Bundle args = getArguments();
        exerciseIdOrSlug = args.get("exerciseIdOrSlug");
        // The argument has to be stored as a Long (putLong); a value stored as an Integer would
        // fail this cast.
        userId = args.get("userId") != null ? (Long) args.get("userId")
                : (User.currentUser() == null ? null : User.currentUser().getUserId());

        // The media cell is built once per view; it has no selection delegate, so its own tap
        // goes nowhere.
        mediaCellView = new ExerciseMediaCellView(getContext(), null, this);
        mediaWrapperView.addView(mediaCellView);

        // A source that already holds the exercise is drawn at once; otherwise a new source is
        // created, which starts the request.
        if (getDataSource() != null && getDataSource().canShowData()) {
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cell is null if onPause comes before onViewCreated has built it.
        if (mediaCellView != null) mediaCellView.stopVideo();
    }

    @Override
    public void updateMainUi() {
        super.updateMainUi();
        // Returns early when called before the view exists or before the exercise has loaded,
        // because everything below dereferences both.
        if (getView() == null || getDataSource() == null || !getDataSource().canShowData()) return;

        Exercise exercise = getDataSource().exercise;
        // The cell gets a new map that holds only the exercise.
        mediaCellView.setData(new HashMap<String, Object>() {{
            put("exercise", exercise);
        }});
        mediaCellView.startVideo();

        nameTextView.setText(exercise.getName());
        updateSection(descriptionTextView, exercise.getExerciseDescription());
        // Steps are numbered, while tips and variations are bulleted. A null or empty list gives
        // "", which hides that section.
        updateSection(stepsTextView, lines(exercise.getSteps(), true));
        updateSection(tipsTextView, lines(exercise.getTips(), false));
        updateSection(variationsTextView, lines(exercise.getVariations(), false));
        // History belongs to a user, so without one there is no button.
        historyButtonView.setVisibility(userId == null ? View.GONE : View.VISIBLE);
    }

    /** Shows the text in its section (the text view's parent, with the label), or hides it when blank. */
    private void updateSection(TextView textView, String text) {
        // The text is set even when blank, so a hidden section holds no stale text if a later
        // update shows it.
        textView.setText(text);
        ((View) textView.getParent()).setVisibility(StringUtils.isBlank(text) ? View.GONE : View.VISIBLE);
    }

    /** One item a line: "1. …" when numbered, else "• …"; "" for no items. */
    private String lines(List<String> items, boolean numbered) {
        StringBuilder text = new StringBuilder();
        // The null check sits in the loop condition, so a null list yields "". For example,
        // ["Squat", "Stand"] numbered gives "1. Squat\n2. Stand".
        for (int i = 0; items != null && i < items.size(); i++) {
            if (i > 0) text.append("\n");
            text.append(numbered ? (i + 1) + ". " : "• ").append(items.get(i));
        }
        return text.toString();
    }

    @PIMethod
    private void onClickHistoryButtonView() {
        Bundle args = new Bundle();
        // putLong unboxes userId. The button is visible only when userId is non-null.
        args.putLong("userId", userId);
        // The numeric id is read from the loaded exercise and sent under this key even when the
        // screen was opened by slug, because the history screen reads this argument as a Long.
        args.putLong("exerciseIdOrSlug", getDataSource().exercise.getExerciseId());

        Fragment fragment = new ExerciseHistoryFragmentLegacy();
        fragment.setArguments(args);
        getMainActivity().pushFragment(fragment);
    }

    protected void initDataSource() {
        // The fragment serves as both the data delegate and the message delegate of its source.
        setDataSource(new ExerciseDataSource(this, this));
    }

    @Override
    public ExerciseDataSource getDataSource() {
        return (ExerciseDataSource) super.getDataSource();
    }

    private class ExerciseDataSource extends ScreenDataSource {
        /**
         * Key for the loading, loaded and failed flags of this source's only request.
         */
        private static final int REQUEST_EXERCISE = 1;

        private Exercise exercise;

        public ExerciseDataSource(ScreenDataSourceDelegate delegate, MessageDelegate messageDelegate) {
            super(delegate, messageDelegate);
            // Deferred so setDataSource has stored this source before any delegate callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            // A request already in flight is not started twice. Before a new one begins, the
            // loaded and failed flags are cleared so they describe this attempt only.
            if (isLoading(REQUEST_EXERCISE)) return;
            setLoading(REQUEST_EXERCISE);
            clearLoaded(REQUEST_EXERCISE);
            clearFailed(REQUEST_EXERCISE);
            notifyDelegateRequestStarted("exercise");

            // A failure leaves any earlier exercise in place, so canShowData stays true after a
            // failed refresh.
            Exercise.show(exerciseIdOrSlug, null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(REQUEST_EXERCISE);
                    setLoaded(REQUEST_EXERCISE);
                    exercise = (Exercise) ((Api.ApiResponse) result).getResult();
                    notifyDelegateDataUpdated("exercise");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    clearLoading(REQUEST_EXERCISE);
                    setFailed(REQUEST_EXERCISE);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // Runs after either done or fail, so the delegate hears that the request
                    // resolved whatever the outcome.
                    notifyDelegateRequestResolved("exercise");
                }
            });
        }

        @Override
        public Boolean canShowData() {
            // True once any exercise has loaded, and still true after later failed requests.
            return exercise != null;
        }
    }
}
