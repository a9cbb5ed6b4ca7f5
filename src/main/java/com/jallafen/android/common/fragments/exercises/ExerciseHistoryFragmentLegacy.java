/*
 * Hosts a sticky-header list of one exercise's history for a user and backs it with
 * ExerciseHistoryDataSourceLegacy. The user id and numeric exercise id arrive as arguments. When
 * the view is recreated and the adapter already holds data, the adapter is set on the new list and
 * redrawn. Otherwise a new adapter is created and set on the list.
 */
package com.jallafen.android.common.fragments.exercises;

import android.os.Bundle;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The user's past sets of one exercise.
 */
public class ExerciseHistoryFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "ExerciseHistoryFragment";

    @PIView private StickyListHeadersListView listView;

    @PIArg private Long userId;
    /**
     * Filled from the argument of this name, which the exercise screen sets with putLong to the
     * numeric exercise id.
     */
    @PIArg private Long exerciseIdOrSlug;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the flag is already set when the base class runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_exercise_history;
        mTitle = getString(R.string.exercise_history);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(R.string.no_exercise_history);

        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    protected void initDataSource() {
        // The fragment serves as both the screen delegate and the selection delegate.
        adapter = new ExerciseHistoryDataSourceLegacy(listView.getContext(), this, this, userId, exerciseIdOrSlug);
        listView.setAdapter(adapter);
    }
}
