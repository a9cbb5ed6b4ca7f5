/*
 * A list cell that shows one set of an exercise in a workout log. It has a colored block
 * indicator, a "Set N" or "Round N" label with notes, a completion checkmark, an optional
 * countdown rest timer, a swipe-to-delete action and a grid of measurement-field tiles.
 * updateMainUi reads the cell's data map (editing, blockForm, exerciseForm, setForm, expanded) and
 * refreshes each part. The inner adapter builds the grid's tiles and is reused unless the editing
 * flag flipped. Tile selections and the delete tap go up to the selection delegate as
 * action/type/value strings, and header taps go to the message delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.objects.forms.MeasurementFieldForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.TimerView;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LogExerciseSetCellView extends ItemView implements LegacyScreenDataSourceAdapter.SelectionDelegate, TimerView.TimeListener {

    private static final String TAG = LogExerciseSetCellView.class.getSimpleName();

    // data
    private UserWorkoutBlockForm blockForm;
    private UserWorkoutBlockExerciseForm exerciseForm;
    private UserWorkoutBlockExerciseSetForm setForm;
    /**
     * Holds the editing flag from the previous updateMainUi call, so the next call can tell
     * whether edit mode changed and the grid adapter must be rebuilt.
     */
    private Boolean editing = false;

    // ui
    @PIView
    private View blockIndicatorView;
    @PIView
    private LinearLayout headerView;
    @PIView
    private ImageView completionIndicatorView;
    @PIView
    private TextView setLabelView;
    @PIView
    private TextView notesLabelView;
    @PIView
    private View statusWrapperView;
    @PIView
    private LinearLayout statusView;
    @PIView
    private ViewGroup timerWrapperView;
    @PIView
    private TimerView restTimerView;
    @PIView
    private GridView gridView;
    @PIView
    private SwipeLayout swipeView;
    @PIView
    private FrameLayout deleteRevealView;

    public LogExerciseSetCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate delegate, MessageDelegate messageDelegate) {
        super(context, delegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        // The @PIView fields and @PIMethod setup methods below are wired through PowerInflater
        // from this layout. updateMainUi dereferences those views without null checks, so
        // inflation must have happened first.
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_cell);
    }

    /**
     * gridView stays null until the layout is inflated, so the guard lets this run before then.
     * Once inflated, the grid is asked to lay out too, so its tiles resize with the cell.
     */
    public void requestLayout() {
        if (gridView != null) {
            gridView.requestLayout();
        }
        super.requestLayout();
    }

    public void invalidate() {
        if (gridView != null) {
            gridView.invalidate();
        }
        super.invalidate();
    }

    @PIMethod
    private void setupRestTimerView(TimerView restView) {
        // Configures the rest timer as a headerless countdown and registers this cell as its
        // listener. The start value is set later in updateMainUi.
        restView.setHeaderVisibility(View.GONE);
        restView.setTimerType(TimerView.TimerType.TimerTypeCountDown);
        restView.setData("");
        restView.setAlarmType("Rest");
        restView.setTimeListener(this);
    }

    @PIMethod
    private void setupDeleteRevealView(View view) {

        // Tapping the reveal view toggles the swipe layout, giving a tap alternative to swiping
        // the delete action open.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle the swiper
                if (swipeView.getOpenStatus() == SwipeLayout.Status.Close) {
                    swipeView.open(true);
                } else {
                    swipeView.close(true);
                }
            }
        });
    }

    @PIMethod
    private void setupDeleteView(View view) {

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the swipe first, then reports the set's position in the exercise's set
                // list as a string. For example, removing the third set sends "remove", "set",
                // "2".
                swipeView.close(true);

                // notify the delegate
                Integer index = exerciseForm.getSetForms().indexOf(setForm);
                notifySelectionDelegate("remove", "set", index+"");
            }
        });
    }

    @PIMethod
    private void setupMinusIconView(ImageView view) {
        // style the view as necessary
        view.setColorFilter(getResources().getColor(R.color.delete_color));
    }

    @PIMethod
    private void setupHeaderView(View view) {

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects data to hold a "tap" map with a String "message"; the whole data map is
                // passed along with that message.
                String message = (String)((Map<String, Object>)data.get("tap")).get("message");
                notifyMessageDelegate(message, data);
            }
        });
    }

    @PIMethod
    private void setupStatusView(View view) {

        // An empty listener still makes the view clickable, so taps on the status area are
        // consumed here instead of reaching the header or cell behind it.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void updateMainUi() {
        // Captures the previous editing value before the data map overwrites it; on the first call
        // the previous value is false.
        Boolean editDidChange = editing;
        editing = (Boolean) this.data.get("editing");
        blockForm = (UserWorkoutBlockForm) this.data.get("blockForm");
        exerciseForm = (UserWorkoutBlockExerciseForm) this.data.get("exerciseForm");
        setForm = (UserWorkoutBlockExerciseSetForm) this.data.get("setForm");

        // block type indicator
        updateBlockTypeUi();

        // update views
        updateTextUi();
        updateStatusUi();

        // did the edit mode change
        editDidChange = !(editDidChange == editing);

        // grid view
        LogExerciseSetViewDataSource dataSource = (LogExerciseSetViewDataSource)gridView.getAdapter();
        // With the same edit mode the existing adapter only swaps in the new set and regenerates
        // tiles. A new adapter is needed otherwise because editing is fixed at construction and
        // decides whether inactive fields get tiles.
        if (!editDidChange && dataSource != null) {
            dataSource.setForm = setForm;
            dataSource.generateViewModel();
        } else {
            dataSource = new LogExerciseSetViewDataSource(getContext(), null, this, setForm, editing);
            gridView.setAdapter(dataSource);
        }

        // show/hide the delete
        Boolean expanded = (Boolean)data.get("expanded");
        swipeView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        swipeView.setSwipeEnabled(editing);
        deleteRevealView.setVisibility(editing ? View.VISIBLE : View.GONE);

        // timer
        if (Boolean.valueOf(setForm.getHasPrescribedRestTime())) {
            timerWrapperView.setVisibility(View.VISIBLE);
            restTimerView.pause(false);
            if (setForm.getExerciseSetRestTime() != null && setForm.getExerciseSetRestTime() > 0) {
                restTimerView.reset(setForm.getExerciseSetRestTime(), 0);
            } else {
                restTimerView.reset(60l, 0);
            }
        } else {
            timerWrapperView.setVisibility(View.GONE);
        }
    }

    /**
     * Block type
     */
    private void updateBlockTypeUi() {
        // Blocks that are neither "superset" nor "circuit" keep the default "other" color.
        int bgColor = getResources().getColor(R.color.workout_block_other_secondary_background);

        // based on block type
        if (blockForm.getBlockType().equals("superset")) {
            bgColor = getResources().getColor(R.color.workout_block_superset_secondary_background);
        } else if (blockForm.getBlockType().equals("circuit")) {
            bgColor = getResources().getColor(R.color.workout_block_circuit_secondary_background);
        }

        // set the color
        blockIndicatorView.setBackgroundColor(bgColor);
    }

    /**
     * Text
     */
    private void updateTextUi() {
        // label
        boolean circuit = blockForm.getBlockType().equals("circuit");
        // The index is zero-based and the label one-based: the second set of a circuit reads
        // "Round 2", otherwise "Set 2".
        Integer index = exerciseForm.getSetForms().indexOf(setForm);
        Integer displayNumber = index + 1;
        String setLabel = ((circuit) ? "Round " : "Set ") + displayNumber;

        // list
        List<String> contentParts = new ArrayList<>();
        // Sets whose index is below the exercise's view count are treated as having results and
        // show their summary. For example, with a count of 2, sets 0 and 1 show a summary, and
        // later sets may show "Perform Each Side" instead.
        Boolean expectResults = index < exerciseForm.getExerciseViewCount();

        // each side
        if (setForm.getEachSide() && !expectResults) {
            contentParts.add("Perform Each Side");
        }

        // summary
        if (expectResults) {
            contentParts.add(setForm.setSummary());
        }

        // notes text
        String notesText = StringUtils.join(contentParts, " | ");
        // The dash separator is added only when there is note text, e.g. "Set 3 - " followed by
        // the summary.
        String titleText = StringUtils.isNotBlank(notesText) ? (setLabel + " - ") : setLabel;
        setLabelView.setText(titleText);
        notesLabelView.setText(notesText);
    }
    public void updateStatusUi() {
        Integer index = exerciseForm.getSetForms().indexOf(setForm);

        // With a view count of 2, set index 2 equals the count and gets a yellow checkmark,
        // indexes 0 and 1 get green, and index 3 or more hides the status area.
        Boolean extendedSuccess = index < exerciseForm.getExerciseViewCount();
        Boolean success = index == exerciseForm.getExerciseViewCount();

        statusWrapperView.setVisibility(View.VISIBLE);
        if (success) {
            // The drawable is copied from its constant state and mutated so the color filter
            // applies only to this cell's copy, not to every user of the shared resource.
            Drawable drawable = getResources().getDrawable(R.drawable.completion_checkmark_mask).getConstantState().newDrawable().mutate();
            drawable.setColorFilter(getResources().getColor(R.color.status_yellow), PorterDuff.Mode.SRC_ATOP);
            completionIndicatorView.setImageDrawable(drawable);
        } else if (extendedSuccess) {
            Drawable drawable = getResources().getDrawable(R.drawable.completion_checkmark_mask).getConstantState().newDrawable().mutate();
            drawable.setColorFilter(getResources().getColor(R.color.status_green), PorterDuff.Mode.SRC_ATOP);
            completionIndicatorView.setImageDrawable(drawable);
        } else {
            statusWrapperView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives tile selections relayed by the grid adapter and passes them unchanged to this
     * cell's own selection delegate.
     */
    public void selected(String action, String type, final String value) {
        notifySelectionDelegate(action, type, value);
    }

    public void propagateFieldStatus() {
        // Relies on updateMainUi having already set the grid's adapter.
        LogExerciseSetViewDataSource dataSource = (LogExerciseSetViewDataSource)gridView.getAdapter();
        dataSource.propagateFieldStatus();
    }
    /**
     * Adapter and SelectionDelegate
     */
    private class LogExerciseSetViewDataSource extends LegacyScreenDataSourceAdapter implements LegacyScreenDataSourceAdapter.SelectionDelegate {

        // data
        private UserWorkoutBlockExerciseSetForm setForm;
        private Boolean editing = false;
        /**
         * Maps known field ids to tile classes; viewForFieldId falls back to the custom tile for
         * any id not listed here.
         */
        private final Map<String, Class> fieldViewMap = new HashMap<String, Class>() {{
            put("reps", LogExerciseSetTileRepsView.class);
            put("weight", LogExerciseSetTileWeightView.class);
            put("distance", LogExerciseSetTileDistanceView.class);
            put("time", LogExerciseSetTileTimeView.class);
        }};

        // generated
        private List<View> views = new ArrayList<>();

        /**
         * Tiles are generated right away, so the grid has content as soon as the adapter is
         * attached.
         */
        public LogExerciseSetViewDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, UserWorkoutBlockExerciseSetForm setForm, Boolean editing) {
            super(context, delegate, selectionDelegate);

            // save for later
            this.setForm = setForm;
            this.editing = editing;

            // generate on init
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Without a set form or context nothing is built and the previous tiles remain.
            if (canShowData() == false || getContext() == null) {
                return;
            }

            // clear out the old views
            views = new ArrayList<>();

            // loop and build views
            for (final MeasurementFieldForm field : setForm.getMeasurementFields().allFields()) {
                LogExerciseSetTileView fieldTile = viewForFieldId(field.getFieldId());
                // The "value" in this select map is read back by propagateFieldStatus to find the
                // tile's field.
                final Map<String, Object> select = new HashMap<String, Object>() {{
                    put("action", "toggle");
                    put("type", "field");
                    put("value", field.getFieldId());
                }};
                final Map<String, Object> tileData = new HashMap<String, Object>() {{
                    put("editing", editing);
                    put("select", select);
                    put("title", field.getName());

                    put("exerciseForm", exerciseForm);
                    put("setForm", setForm);
                    put("field", field);
                }};

                // Active fields always get a selected tile. Inactive fields appear only while
                // editing, unselected, so outside edit mode the grid shows just active fields.
                if (field.getActive()) {
                    tileData.put("selected", true);
                    fieldTile.setData(tileData);
                    views.add(fieldTile);
                } else if (editing) {
                    tileData.put("selected", false);
                    fieldTile.setData(tileData);
                    views.add(fieldTile);
                }
            }

            // notify
            notifyDataSetChanged();

            // force a layout to take place
            LogExerciseSetCellView.this.requestLayout();
        }


        /**
         * LegacyScreenDataSourceDelegate
         */
        @Override
        public Boolean canShowData() {
            return setForm != null;
        }

        @Override
        public Object getItem(int position) {
            // Items are never looked up by position; getView hands out the prebuilt tiles
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            if (canShowData() == false || views == null) {
                return 0;
            }
            return views.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the built tiles return no view.
            if (position >= views.size()) {
                return null;
            }
            return views.get(position);
        }


        /**
         * SelectionDelegate
         */
        @Override
        public void selected(String action, String type, final String value) {
            // Tile selections arrive here first and are relayed to the cell, which forwards them
            // to its own delegate.
            notifySelectionDelegate(action, type, value);
        }


        /**
         * Helpers
         */
        @SuppressWarnings("unchecked")
        private LogExerciseSetTileView viewForFieldId(String fieldId) {
            // Every tile class is built by reflection through its (Context, SelectionDelegate,
            // MessageDelegate) constructor, with the adapter as both delegates. If lookup or
            // construction throws, the error is logged and null is returned.
            LogExerciseSetTileView fieldTile = null;

            try {
                Class fieldClass = fieldViewMap.get(fieldId);
                if (fieldClass == null) {
                    fieldClass = LogExerciseSetTileCustomView.class;
                }

                Constructor ctor = fieldClass.getConstructor(Context.class, SelectionDelegate.class, MessageDelegate.class);
                fieldTile = (LogExerciseSetTileView)ctor.newInstance(getContext(), this, this);
            } catch (Exception e) {
                Log.e("ScreenDataSourceAdapter", "" + e.getMessage());
                Log.e("ScreenDataSourceAdapter", "" + Log.getStackTraceString(e));
            }

            return fieldTile;
        }

        public void propagateFieldStatus() {
            // Updates each existing tile's "selected" flag from the set form's current field state
            // without rebuilding tiles. Tiles for fields turned off therefore stay in the grid
            // until the next regeneration.
            for (int i = 0; i < views.size(); i++) {
                LogExerciseSetTileView tile = (LogExerciseSetTileView)views.get(i);
                String fieldId = (String)((Map<String, Object>)tile.getData().get("select")).get("value");
                if (setForm.getMeasurementFields().field(fieldId).getActive()) {
                    tile.getData().put("selected", true);
                } else {
                    tile.getData().put("selected", false);
                }
                // Passes the tile's own, now updated data map back in so the tile redraws with the
                // new selection state.
                tile.setData(tile.getData());
            }
        }
    }


    /**
     Timer callbacks
     */
    @Override
    public void onStart(TimerView timer) {

    }
    /**
     * The rest timer reports to this cell, but each of these callbacks takes no action, so timer
     * events do not change the cell's display.
     */
    @Override
    public void onPause(TimerView timer, long timerWallTime, long timerElapsedTime, boolean isManuallyPaused) {

    }
    @Override
    public void onValueChanged(TimerView timer, Long value) {

    }
    @Override
    public void onValueSet(TimerView timer, long time) {

    }
    @Override
    public void onTimerFinished(TimerView timer) {

    }
}
