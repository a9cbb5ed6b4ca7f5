/*
 * Shows one plan, fetched from the server by id or slug, as a sectioned list: a first section
 * headed by the plan's name and holding its description, then one section per week and day listing
 * that day's workouts in order. The fragment creates a PlanDataSourceLegacy adapter, which
 * requests the plan shortly after it is built, turns the raw JSON into section and row maps, and
 * tells the list to redraw. A tapped workout row comes back through selected and pushes the plan
 * workout screen. The start button pushes PlanStartFragmentLegacy with the same plan id or slug,
 * and both paths send a signed-out user to the login dialog instead.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupHeaderView;
import com.jallafen.android.common.views.plans.PlanWorkoutInstructionsCellView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One plan: its name and description, then its workouts by week and day, each opening the plan
 * workout; the start button opens the start screen.
 */
public class PlanFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "PlanFragment";

    @PIView private StickyListHeadersListView listView;

    /**
     * Read from the fragment arguments under "planIdOrSlug", the key PlansFragment.showPlan uses
     * when it opens this screen.
     */
    @PIArg(required = true, nonNull = true) private String planIdOrSlug;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the setting is already in place while the base class's
        // onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_plan;
        mTitle = getString(R.string.plan_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText("This plan has no workouts.");
        listView.setAreHeadersSticky(false);

        // An adapter that outlived the previous view and already holds the plan is reattached and
        // the screen redrawn without a new request. Otherwise a fresh adapter is made, and it
        // fetches the plan.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        // Workout rows carry tap action "view", type "planWorkout" and the workout id as the
        // value. Every other tap is left to the base class.
        if (action.equals("view") && type.equals("planWorkout")) {
            // The route builds the plan workout's arguments (user, today, options) for us; it
            // needs a signed-in user.
            if (User.currentUser() == null) {
                showLoginDialog();
                return;
            }
            getMainActivity().pushFragment(NavigationMediator.fragmentForUrl("wtcom://plan-workouts/" + value, false));
            return;
        }
        super.selected(action, type, value);
    }

    /**
     * Pushes the start screen for this plan. A signed-out user gets the login dialog instead, and
     * nothing is pushed.
     */
    @PIMethod
    private void onClickStartButtonView() {
        if (User.currentUser() == null) {
            showLoginDialog();
            return;
        }
        Bundle args = new Bundle();
        args.putString("planIdOrSlug", planIdOrSlug);
        Fragment fragment = new PlanStartFragmentLegacy();
        fragment.setArguments(args);
        getMainActivity().pushFragment(fragment);
    }

    /**
     * Creates the adapter and attaches it at once; the adapter's own request is posted, so it runs
     * only after this method returns.
     */
    protected void initDataSource() {
        adapter = new PlanDataSourceLegacy(listView.getContext(), this, this, planIdOrSlug);
        listView.setAdapter(adapter);
    }

    /**
     * Loads the plan JSON and turns it into sections of header and row maps for the sticky-header
     * list. The fragment is passed in as both the data delegate and the selection delegate.
     */
    private class PlanDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Key for the base adapter's loading, loaded and failed flags of the single plan request.
         */
        private static final int REQUEST_PLAN = 1;

        private String planIdOrSlug;
        /**
         * Raw plan JSON from the latest successful response. It stays null until then, which keeps
         * canShowData false.
         */
        private JSONObject plan;

        public PlanDataSourceLegacy(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, String planIdOrSlug) {
            super(context, delegate, selectionDelegate);
            this.planIdOrSlug = planIdOrSlug;
            // Deferred so the caller can set this adapter on its list before any callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            // A call made while the plan request is still in flight is ignored.
            if (isLoading(REQUEST_PLAN)) return;
            setLoading(REQUEST_PLAN);
            // Earlier loaded and failed flags are cleared so that a refresh or retry reports only
            // this request's outcome.
            clearLoaded(REQUEST_PLAN);
            clearFailed(REQUEST_PLAN);
            notifyDelegateRequestStarted("plan");

            // With its workouts; the Plan model keeps neither them nor the description, so they are
            // read from the JSON.
            Plan.show(planIdOrSlug, null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(REQUEST_PLAN);
                    setLoaded(REQUEST_PLAN);
                    // The response JSON is cast to an object. It replaces any plan loaded before,
                    // and then the view model is rebuilt.
                    plan = (JSONObject) ((Api.ApiResponse) result).getJson();
                    generateViewModel();
                    notifyDelegateDataUpdated("plan");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    // On failure the plan field is left untouched, so a plan loaded earlier is
                    // still what the list shows.
                    clearLoading(REQUEST_PLAN);
                    setFailed(REQUEST_PLAN);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // Runs after either done or fail, so the delegate always hears that the
                    // request ended.
                    notifyDelegateRequestResolved("plan");
                }
            });
        }

        @Override
        protected void generateViewModelDebounced() {
            if (!canShowData()) return;
            sections = new ArrayList<Map<String, Object>>();

            final List<Map<String, Object>> textRows = new ArrayList<Map<String, Object>>();
            // The name section is added before its row list is filled. This still works because
            // the section holds the same list object that the description row is added to next.
            sections.add(header(plan.getString("name"), textRows));
            // A blank or missing description leaves the first section with a header and no rows.
            if (StringUtils.isNotBlank(plan.getString("description"))) {
                textRows.add(new HashMap<String, Object>() {{
                    put("type", PlanWorkoutInstructionsCellView.class);
                    put("instructions", plan.getString("description"));
                    put("indexPath", "0:0");
                    put("canToggle", false);
                }});
            }

            // Workouts in week, day, then day order; one section a day.
            List<JSONObject> workouts = new ArrayList<JSONObject>();
            // A missing workouts array is treated as empty, which leaves only the name section.
            JSONArray array = plan.getJSONArray("workouts");
            for (int i = 0; array != null && i < array.size(); i++) {
                workouts.add(array.getJSONObject(i));
            }
            Collections.sort(workouts, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    // The result is taken from the sign of the long difference rather than cast to
                    // int, since a cast could flip the sign for large keys.
                    long order = key(a) - key(b);
                    return order < 0 ? -1 : (order > 0 ? 1 : 0);
                }
            });

            // Holds the label of the current day section. Consecutive sorted workouts with the
            // same label share one section, and a new label opens the next one.
            String day = null;
            List<Map<String, Object>> rows = null;
            for (final JSONObject workout : workouts) {
                // For example, week 2, day 3 gives "Week 2 · Day 3". getLongValue yields 0 for a
                // missing field.
                String workoutDay = "Week " + workout.getLongValue("week") + " · Day " + workout.getLongValue("day");
                // Day starts as null and the label is never null, so the first workout always
                // opens a section and rows is set before any row is added.
                if (!workoutDay.equals(day)) {
                    day = workoutDay;
                    rows = new ArrayList<Map<String, Object>>();
                    sections.add(header(day, rows));
                }
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseHomeGroupCellView.class);
                    put("text", workout.getString("name"));
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "view");
                        put("type", "planWorkout");
                        // The workout id becomes the tap value, which selected turns into the plan
                        // workout URL.
                        put("value", workout.getString("id"));
                    }});
                }});
            }

            notifyDataSetChanged();
        }

        /**
         * The sort key orders by week, then day, then day_sort. For example, week 2, day 3,
         * day_sort 5 gives (2*100+3)*10000+5 = 2030005. This order holds while day stays under 100
         * and day_sort under 10000.
         */
        private long key(JSONObject workout) {
            return (workout.getLongValue("week") * 100 + workout.getLongValue("day")) * 10000 + workout.getLongValue("day_sort");
        }

        /**
         * Builds a section map: a header drawn by ExerciseHomeGroupHeaderView with the given text,
         * plus the given row list, which the caller may go on filling.
         */
        private Map<String, Object> header(final String text, final List<Map<String, Object>> rows) {
            return new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", ExerciseHomeGroupHeaderView.class);
                    put("text", text);
                }});
                put("rows", rows);
            }};
        }

        @Override
        public Boolean canShowData() {
            // Becomes true once any plan response has arrived, and stays true after later
            // failures.
            return plan != null;
        }
    }
}
