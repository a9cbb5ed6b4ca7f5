/*
 * Lists a workout's alternate options under a title header and, when the overlay button is tapped,
 * opens the logger for the selected option. On the first view creation the title, options, user id
 * and date are read from the fragment arguments and handed to a new AlternateWorkoutsDataSource.
 * If a data source already exists and can show data, it is attached to the new list view instead.
 * The data source builds one section whose header holds the title and whose rows, one per option,
 * are numbered from 1, and then it selects the first row. On a tap, the selected position minus
 * the header slot indexes back into the same options list.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.CollectionDataSource;
import com.jallafen.android.common.fragments.CollectionFragment;
import com.jallafen.android.common.fragments.workouts.views.AlternateWorkoutsItemCellView;
import com.jallafen.android.common.fragments.workouts.views.AlternateWorkoutsTitleHeaderView;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.OverlayButtonView;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlternateWorkoutsFragment extends CollectionFragment {
    private static final String TAG = "AlternateWorkoutsFragme";

    @BindView(R.id.overlayButtonView) protected OverlayButtonView overlayButtonView;

    private String workoutTitle;
    private List<PlanWorkout.AlternateWorkout> alternateWorkouts;

    private Long userId;
    private LocalDate date;

    public AlternateWorkoutsFragment() {
        super();
        // Sets up the base CollectionFragment for this screen: no profile button, and this
        // fragment's own layout.
        showsProfileButton = false;
        fragmentLayout = R.layout.fragment_alternate_workouts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        overlayButtonView.setButtonTitle("Start this Workout");
        overlayButtonView.setMessageDelegate(this);

        // When the view is created again and the data source survives, it is pointed at the new
        // listView and the arguments are not read a second time.
        if (getDataSource() != null && getDataSource().canShowData()) {
            getDataSource().setCollectionView(listView);
            updateMainUi();
        } else {
            Bundle bundle = getArguments();
            // getLong gives 0 when "userId" is missing; the cast expects "date" to have been
            // stored as a LocalDate.
            userId = bundle.getLong("userId");
            date = (LocalDate) bundle.getSerializable("date");
            workoutTitle = bundle.getString("workoutTitle");
            alternateWorkouts = bundle.getParcelableArrayList("alternateWorkouts");

            // Only this branch sets workoutTitle and alternateWorkouts, which the new data source
            // receives.
            initDataSource();
        }
    }

    @Override
    public void updateMainUi() {
        super.updateMainUi();

        if (!getDataSource().canShowData()) {
            return;
        }
    }

    @Override
    public void handleMessage(String message, Object payload) {
        if (message.equals(OverlayButtonView.Messages.buttonTap.name())) {
            // Position 0 holds the section header, so rows start at 1.
            int selectedIndex = getDataSource().getSelectedPosition() - 1;
            // For example, selected position 2 (the second row) gives index 1 in
            // alternateWorkouts.
            PlanWorkout.AlternateWorkout alternateWorkout = alternateWorkouts.get(selectedIndex);

            // The logger screen is built from the chosen option, using the user id and date that
            // came from the arguments.
            Fragment viewControllerToPush = NavigationMediator.getLogger(alternateWorkout, userId, date);

            getMainActivity().pushFragment(viewControllerToPush, true);
            return;
        }
        // Every message other than the button tap goes to CollectionFragment's handling.
        super.handleMessage(message, payload);
    }

    protected void initDataSource() {
        setDataSource(new AlternateWorkoutsDataSource(listView, this, this, workoutTitle, alternateWorkouts));
    }

    @Override
    public AlternateWorkoutsDataSource getDataSource() {
        return (AlternateWorkoutsDataSource) super.getDataSource();
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the fragment that created it.
     */
    public class AlternateWorkoutsDataSource extends CollectionDataSource implements MessageDelegate {
        private String workoutTitle;
        private List<PlanWorkout.AlternateWorkout> alternateWorkouts;


        public AlternateWorkoutsDataSource(RecyclerView listView, ScreenDataSourceDelegate dataSourceDelegate,
                                           MessageDelegate fragment, String workoutTitle, List<PlanWorkout.AlternateWorkout> alternateWorkouts) {
            super(listView, dataSourceDelegate, fragment);
            this.workoutTitle = workoutTitle;
            this.alternateWorkouts = alternateWorkouts;

            // Handler() uses the current thread's looper, so requestData runs 10 ms later, after
            // this constructor returns and after initDataSource has passed the data source to
            // setDataSource.
            final Runnable refreshTask = new Runnable() {
                public void run() {
                    AlternateWorkoutsDataSource.this.requestData();
                }
            };
            new Handler().postDelayed(refreshTask, 10);
        }

        @Override
        protected void configureCollectionLayout() {
            Context context = collectionView.getContext();

            // A vertical list that is not reversed, scrolled to the top, where the title header
            // sits.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            layoutManager.scrollToPosition(0);

            collectionView.setLayoutManager(layoutManager);
        }

        @Override
        public void requestData() {
            generateViewModel();
            adapter.notifyDataSetChanged();
            setSelectedPosition(1);
            notifyDelegateDataUpdated("");
        }

        @Override
        public Boolean canShowData() {
            return true;
        }

        @Override
        public void generateViewModel() {
            if (!canShowData()) {
                return;
            }

            // sections is replaced rather than added to, so calling this again does not duplicate
            // rows.
            sections = new ArrayList<>();
            final List rows = new ArrayList<>();

            for (int i = 0; i < alternateWorkouts.size(); i++) {
                PlanWorkout.AlternateWorkout alternateWorkout = alternateWorkouts.get(i);

                // The one-based option number as text; for example, i = 0 gives "1".
                final String optionText =
                        new StringBuilder().append("").append((i + 1)).toString();

                // Each row map gives the cell view class, the option to show, and the
                // "selectedItem" message with the option number as its payload.
                final Map alternateWorkoutRow = new HashMap() {{
                    put("type", AlternateWorkoutsItemCellView.class);
                    put("alternateWorkout", alternateWorkout);
                    put("message", "selectedItem");
                    put("payload", optionText);
                }};

                rows.add(alternateWorkoutRow);
            }

            // A single section: a header map with the title view type and text, followed by every
            // option row.
            final Map alternateWorkoutSection = new HashMap() {{
                put("header", new HashMap() {{
                    put("type", AlternateWorkoutsTitleHeaderView.class);
                    put("title", workoutTitle);
                }});
                put("rows", rows);
            }};

            sections.add(alternateWorkoutSection);

            // The base implementation runs last, once sections holds the new section.
            super.generateViewModel();
        }
    }  // AlternateWorkoutsDataSource
}
