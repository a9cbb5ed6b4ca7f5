/*
 * Shows one exercise of a workout log as a vertical stack of cells inside a ScrollView: media, an
 * about cell, an optional collapsible group of alternate exercises, one cell per set, and a
 * trailing add-set cell. setData reads the context map, builds the inner data source and updates
 * the user badge. Nothing is drawn until the data source's refresh or generateViewModel runs. The
 * data source owns the cell list, mirrors it into the LinearLayout and handles cell taps, passing
 * unhandled ones to the outer view, which forwards them to a weakly held delegate. Set field edits
 * are queued and only copied into later sets when executePendingSetFieldValueUpdates is called.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.workouts.LogWorkoutDataSource;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.MeasurementFieldForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.UserMnemonicView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogExerciseView extends FrameLayout implements LegacyScreenDataSourceAdapter.SelectionDelegate {

	private static final String TAG = "LogExerciseView";

	@PIView
	private ScrollView scrollView;

	@PIView
	private LinearLayout listView;

	@PIView
	private UserMnemonicView userMnemonicView;
	
	/**
	 * Raw context map from setData; the typed fields below are cast out of it by key, so a key
	 * holding another type fails at that cast.
	 */
	protected Map data;
	protected UserWorkoutBlockExerciseForm exerciseForm;
	private Integer blockIndex;
	private Integer exerciseIndex;
	private UserWorkoutFormObject workoutForm;
	private UserWorkoutBlockForm blockForm;
	private Exercise exercise;
	private User user;

	private LogExerciseViewDataSourceLegacy adapter;
	/**
	 * Held weakly so this view does not keep its delegate alive; notifySelectionDelegate drops
	 * events once it has been collected.
	 */
	private WeakReference<LegacyScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;
	/**
	 * One handler shared by every delayed scroll; each scroll request clears pending callbacks
	 * first, so only the most recent request runs.
	 */
	private Handler scrollHandler = new Handler();

	public LogExerciseView(Context context) {
		super(context);
		setupUI(context);
	}

	public LogExerciseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUI(context);
	}

	public LogExerciseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUI(context);
	}

	protected void setupUI(Context context) {
		PowerInflater.inflate(this, context, R.layout.view_log_exercise);
	}

	protected void updateUserUi() {
		// The badge is hidden for the signed-in user or when no user id is set; ids are compared
		// by intValue because == on two Integer objects compares references.
		Boolean viewingCurrentUser = user.getUserId() == null || user.getUserId().intValue() == User.currentUser().getUserId().intValue();
		userMnemonicView.setVisibility(viewingCurrentUser ? GONE : VISIBLE);
		userMnemonicView.setUser(user);
	}
	
	/**
	 * Must run before any method that goes through getAdapter, since the adapter is only created
	 * here.
	 */
	public void setData(Map data) {
		this.data = data;
		this.blockIndex = (Integer)this.data.get("blockIndex");
		this.exerciseIndex = (Integer)this.data.get("exerciseIndex");
		this.workoutForm = (UserWorkoutFormObject)this.data.get("workoutForm");
		this.blockForm = (UserWorkoutBlockForm)this.data.get("blockForm");
		this.exerciseForm = (UserWorkoutBlockExerciseForm)this.data.get("exerciseForm");
		this.exercise = (Exercise)this.data.get("exercise");
		this.user = (User)this.data.get("user");

		// The data source is built before the user UI so both see the same fields; it reads
		// workoutForm, exerciseForm and exercise captured just above.
		initDataSource();
		updateUserUi();
	}

	public Integer getBlockIndex() {
		return blockIndex;
	}

	public Integer getExerciseIndex() {
		return exerciseIndex;
	}

	public void setSelectionDelegate(LegacyScreenDataSourceAdapter.SelectionDelegate delegate) {
		selectionDelegateRef = new WeakReference<>(delegate);
	}

	protected void notifySelectionDelegate(String action, String type, String itemId){
		// No delegate set yet, or the delegate was collected: the event is dropped silently.
		if(selectionDelegateRef == null) return;
		LegacyScreenDataSourceAdapter.SelectionDelegate delegate = selectionDelegateRef.get();
		if(delegate == null) return;
		delegate.selected(action, type, itemId);
	}

	@Override
	public void selected(String action, String type, String itemId) {
		// Using an alternate exercise needs to know where it applies, so the id is prefixed with
		// this view's block and exercise indices; blockIndex 2, exerciseIndex 1 and itemId "57"
		// give "2:1:57".
		if(action.equals("use") && type.equals("exercise")){
			notifySelectionDelegate(action, type, blockIndex + ":" + exerciseIndex + ":" + itemId);
		} else {
			notifySelectionDelegate(action, type, itemId);
		}
	}

	protected void initDataSource(){
		// The screen-level delegate is null here; selections come back to this view, which passes
		// them on to its own delegate.
		adapter = new LogExerciseViewDataSourceLegacy(scrollView, listView, null, this, workoutForm, exerciseForm, exercise);
	}

	public void stopVideo(Integer position) {
		// Video calls do nothing while no media cell exists, for example before the first
		// generateViewModel.
		LogExerciseMediaCellView mediaCellView = getAdapter().getMediaCellView();
		if(mediaCellView == null) return;
		mediaCellView.stopVideo(position);
	}

	public void startVideo(Integer position) {
		LogExerciseMediaCellView mediaCellView = getAdapter().getMediaCellView();
		if(mediaCellView == null) return;
		mediaCellView.startVideo(position);
	}

	public void showCurrentSet() {
		getAdapter().showCurrentSet();
	}

	public void executePendingSetFieldValueUpdates() {
		getAdapter().executePendingSetFieldValueUpdates();
	}

	public LogExerciseViewDataSourceLegacy getAdapter() {
		return adapter;
	}

	/**
	 * Keeps the ordered list of cell views as the single source for what the LinearLayout shows;
	 * every structural change edits both views and listView in the same order.
	 */
	public class LogExerciseViewDataSourceLegacy extends LegacyScreenDataSourceAdapter implements LegacyScreenDataSourceAdapter.SelectionDelegate, MessageDelegate {
		private List<ItemView> views = new ArrayList<>();
		/**
		 * Copied into each new set cell's data and pushed into existing set cells when it changes.
		 */
		private Boolean editing = false;
		/**
		 * Maps a field id to the index of the set last edited for that field; a second edit of the
		 * same field in another set replaces the earlier index.
		 */
		private Map<String, Integer> pendingSetFieldValueUpdates = new HashMap<>();
		private UserWorkoutFormObject workoutForm;
		private UserWorkoutBlockExerciseForm exerciseForm;
		private Exercise exercise;
		private LinearLayout listView;
		private ScrollView scrollView;

		public LogExerciseViewDataSourceLegacy(ScrollView scrollView, LinearLayout listView, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, UserWorkoutFormObject workoutForm, UserWorkoutBlockExerciseForm exerciseForm, Exercise exercise) {
			super(listView.getContext(), delegate, selectionDelegate);
			this.workoutForm = workoutForm;
			this.exerciseForm = exerciseForm;
			this.exercise = exercise;

			this.scrollView = scrollView;
			this.listView = listView;
		}

		public LogExerciseMediaCellView getMediaCellView() {
			for (View view : views) {
				if(view instanceof  LogExerciseMediaCellView){
					return (LogExerciseMediaCellView) view;
				}
			}

			return null;
		}

		public void setEditing(Boolean isEditing){
			// Returns before any change when the flag already matches, so set values are not reset
			// again.
			if(editing == isEditing) return;

			editing = isEditing;

			// Fields turned off are zeroed on every set, so inactive measurements carry no
			// leftover value.
			for(int i = 0; i < exerciseForm.getSetForms().size(); ++i){
				UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
				if(!setForm.getMeasurementFields().field("reps").getActive()){
					setForm.getMeasurementFields().field("reps").setValue(0D);
				}
				if(!setForm.getMeasurementFields().field("weight").getActive()){
					setForm.getMeasurementFields().field("weight").setValue(0D);
				}
				if(!setForm.getMeasurementFields().field("time").getActive()){
					setForm.getMeasurementFields().field("time").setValue(0D);
				}
				if(!setForm.getMeasurementFields().field("distance").getActive()){
					setForm.getMeasurementFields().field("distance").setValue(0D);
				}
			}

			// Only set cells take the editing flag; setData is called again so they redraw from
			// the changed map.
			for (View view : views) {
				ItemView itemView = (ItemView) view;
				if(!(itemView instanceof LogExerciseSetCellView)){
					continue;
				}
				Map cellData = itemView.getData();
				cellData.put("editing", isEditing);
				itemView.setData(cellData);
			}

			// The add-set cell is always last in views, so its visibility follows the current
			// rule.
			if(shouldShowAddSetButton()){
				views.get(views.size() - 1).setVisibility(VISIBLE);
			} else {
				views.get(views.size() - 1).setVisibility(GONE);
			}
		}

		/**
		 * Rebuilds every cell, then scrolls to the first expanded set cell.
		 */
		public void refresh(){
			generateViewModel();
		    scrollToFirstExpandedSet();
		}

		public Boolean isEditing(){
			return editing;
		}

		@Override
		public void generateViewModel() {
			// A new list replaces the old one; the cells it held are detached below by
			// removeAllViews.
			views = new ArrayList<>();

			LogExerciseMediaCellView mediaCellView = new LogExerciseMediaCellView(getContext(), this, this);
			Map<String, Object> mediaCellViewData = new HashMap<String, Object>(){{
				put("exercise", exercise);
				put("blockForm", blockForm);
			}};
			mediaCellView.setData(mediaCellViewData);
			views.add(mediaCellView);

			// Only the media cell exists at this point, so the path is "1:0".
			String aboutCellIndexPath = views.size() + ":0";
			LogExerciseAboutCellView aboutCellView = new LogExerciseAboutCellView(getContext(), this, this);
			Map aboutCellViewData = new HashMap(){{
				put("exerciseForm", exerciseForm);
				put("indexPath", aboutCellIndexPath);
			}};
			aboutCellView.setData(aboutCellViewData);
			views.add(aboutCellView);

			// The header starts collapsed and its alternate cells start GONE; toggleSection
			// reveals the cells that follow it up to the next header or set cell.
			if(exerciseForm.getActiveAlternateExercises().size() > 0){
				LogExerciseToggleHeaderView alternatesHeaderView = new LogExerciseToggleHeaderView(getContext(), this, this);
				Map alternatesHeaderViewData = new HashMap(){{
					put("expanded", false);
					put("leadingText", "View Alternate Exercises");
					put("trailingText", "");
					put("tap", new HashMap(){{
						put("message", "toggleSection");
					}});
				}};
				alternatesHeaderView.setData(alternatesHeaderViewData);
				views.add(alternatesHeaderView);

				for (final AltExercise altExercise : exerciseForm.getActiveAlternateExercises()) {
					LogExerciseAltExerciseCellView altExerciseCellView = new LogExerciseAltExerciseCellView(getContext(), this, this);
					Map altExerciseCellViewData = new HashMap(){{
						put("altExercise", altExercise);
						put("tap", new HashMap(){{
							put("action", "use");
							put("type", "exercise");
							put("itemId", "" + altExercise.getExerciseId());
						}});
					}};
					altExerciseCellView.setVisibility(GONE);
					altExerciseCellView.setData(altExerciseCellViewData);
					views.add(altExerciseCellView);
				}
			}

			// Set cells follow the same order as the exercise's set forms.
			for (int setIndex = 0; setIndex < exerciseForm.getSetForms().size(); ++setIndex){
				UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(setIndex);
				LogExerciseSetCellView setCellView = createSetSection(blockForm, exerciseForm, setForm);
				views.add(setCellView);
			}

			// Added last, which addSet relies on when it inserts new set cells before it.
			LogExerciseAddSetCellView addSetCellView = new LogExerciseAddSetCellView(getContext(), this, this);
			Map addSetCellViewData = new HashMap(){{
				put("blockForm", blockForm);
			}};
			addSetCellView.setData(addSetCellViewData);
			addSetCellView.setVisibility(shouldShowAddSetButton() ? VISIBLE : GONE);
			views.add(addSetCellView);

			// The LinearLayout is refilled from views in order, so view positions match list
			// indices.
			listView.removeAllViews();
			for (View view : views) {
				listView.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}

		/**
		 * Only the first expanded set cell is used, and the scroll is queued only once at least
		 * one set has been viewed.
		 */
		private void scrollToFirstExpandedSet() {
			for(int i = 0; i < views.size(); ++i){
				View view = views.get(i);

				ItemView itemView = (ItemView) view;
				Map itemViewData = itemView.getData();

				Boolean isSetCellView = itemView instanceof LogExerciseSetCellView;
				if(isSetCellView && itemViewData.containsKey("expanded") && (Boolean)itemViewData.get("expanded")){
					if(exerciseForm.getExerciseViewCount() > 0) {
						final View viewToScrollTo = view;
						scrollHandler.removeCallbacksAndMessages(null);
						// The 100 ms delay gives layout time to run before getTop is read.
						scrollHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								scrollView.smoothScrollTo(0, viewToScrollTo.getTop());
							}
						}, 100);
					}
					break;
				}
			}
		}

		@Override
		public Boolean canShowData() {
			return !(exerciseForm == null || exercise == null);
		}

		/**
		 * Expands the set at the exercise's view count and scrolls to it; with four sets and a
		 * view count of 4 the method returns early and nothing is expanded.
		 */
		public void showCurrentSet() {
			updateStatusUi();

			Integer currentSetIndex = exerciseForm.getExerciseViewCount();
			if(currentSetIndex >= exerciseForm.getSetForms().size()) return;
			UserWorkoutBlockExerciseSetForm currentSet = exerciseForm.getSetForms().get(currentSetIndex);
			ItemView currentSetSection = null;

			for(int i = 0; i < views.size(); ++i){
				ItemView candidateSection = (ItemView) views.get(i);
				Map candidateSectionData = candidateSection.getData();
	
				UserWorkoutBlockExerciseSetForm setForm = (UserWorkoutBlockExerciseSetForm) candidateSectionData.get("setForm");
				// Cells are matched by identity with the set form stored in their data; cells
				// without a setForm entry give null and are skipped.
				if(setForm != currentSet) continue;

				currentSetSection = candidateSection;
				Boolean isExpanded = (Boolean) currentSetSection.getData().get("expanded");
				// Only a collapsed cell is toggled, so a cell that is already open stays open.
				if(isExpanded == null || !isExpanded){
					toggleSection(candidateSectionData);
				}
				break;
			}

			final ItemView viewToScrollTo = currentSetSection;
			scrollHandler.removeCallbacksAndMessages(null);
			scrollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.smoothScrollTo(0, viewToScrollTo.getTop());
				}
			}, 100);
		}

		/**
		 * Each queued field update is copied forward from its set into later sets, then the queue
		 * is emptied.
		 */
		public void executePendingSetFieldValueUpdates() {
			for (String fieldId : pendingSetFieldValueUpdates.keySet()) {
				// A set removed by a trim from another exercise of the block has nothing to carry.
				if (pendingSetFieldValueUpdates.get(fieldId) < exerciseForm.getSetForms().size()) {
					propagateFieldValueUpdate(fieldId, pendingSetFieldValueUpdates.get(fieldId));
				}
			}
			pendingSetFieldValueUpdates.clear();
		}

		/**
		 * Flips isExpanded on the first about cell, treating a missing value as false; the
		 * indexPath argument is not used to choose the cell.
		 */
		public void toggleInstructions(LinearLayout listView, String indexPath){
			for(int i = 0; i < views.size(); ++i){
				View viewAtIndexPath = views.get(i);
				if(!(viewAtIndexPath instanceof LogExerciseAboutCellView)){
					continue;
				}
				Map data = ((ItemView)viewAtIndexPath).getData();
				Boolean isExpanded = data.get("isExpanded")==null?false:(Boolean)data.get("isExpanded");
				data.put("isExpanded", !isExpanded);
				((ItemView)viewAtIndexPath).setData(data);
				break;
			}
		}

		@Override
		public int getCount() {
			if(!canShowData()) return 0;
			if(views == null) return 0;
			return views.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Serves the prebuilt cells by position; an index past the end gives null.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if(i >= views.size()) return null;

			view = views.get(i);
			Map cellData = ((ItemView) view).getData();

			// Cells other than headers and set cells that carry an expanded flag set to false are
			// replaced by an empty View.
			if(!(view instanceof LogExerciseToggleHeaderView || view instanceof LogExerciseSetCellView)
					&& cellData.containsKey("expanded")){
					Boolean isExpanded = (Boolean)cellData.get("expanded");
				if(!isExpanded) {
					view = new View(getContext());
				}
			}

			return view;
		}

		@Override
		protected void generateViewModelDebounced() {

		}

		@Override
		public void selected(String action, String type, String itemId) {
			// Taps handled here change this exercise's cells; any other action goes up through
			// notifySelectionDelegate.
			if(action.equals("toggle") && type.equals("instructions")){
				toggleInstructions(listView, itemId);
			} else if(action.equals("toggle") && type.equals("field")){
				// Toggling a field flips its active flag on every set of the exercise, then each
				// set cell re-reads field status.
				for (UserWorkoutBlockExerciseSetForm exerciseSetForm : exerciseForm.getSetForms()) {
					MeasurementFieldForm measurementFieldForm = exerciseSetForm.getMeasurementFields().field(itemId);
					measurementFieldForm.setActive(!measurementFieldForm.getActive());
				}
				for(int i = 0; i < views.size(); ++i){
					ItemView itemView = (ItemView) views.get(i);
					if(!(itemView instanceof LogExerciseSetCellView)){
						continue;
					}
					((LogExerciseSetCellView) itemView).propagateFieldStatus();
				}
			} else if(action.equals("pressed") && type.equals("button") && itemId.equals("add")){
				// The exercise form creates the set; addSet then registers it with the block,
				// saves and shows it.
				UserWorkoutBlockExerciseSetForm setForm = exerciseForm.makeNewSet();
				addSet(setForm);
				notifySelectionDelegate("added", "set", "");
			} else if(action.equals("remove") && type.equals("set")){
				removeSet(new Integer(itemId));
				notifySelectionDelegate("removed", "set", "");
			} else if(action.equals("updated") && type.equals("field")){
				// The item id holds the field id and set index separated by a colon; "reps:3"
				// queues field "reps" from set 3.
				String[] parts = itemId.split(":");
				String fieldId = parts[0];
				Integer setIndex = Integer.parseInt(parts[1]);
				pendingSetFieldValueUpdates.put(fieldId, setIndex);
				// The form is saved on every field edit, while copying to later sets waits for
				// executePendingSetFieldValueUpdates.
				LogWorkoutDataSource.saveUserWorkoutForm(LogExerciseView.this.getAdapter().workoutForm);
			} else {
				notifySelectionDelegate(action, type, itemId);
			}
		}

		@Override
		public void handleMessage(String message, Object data) {
			if (message.equals("toggleSection")) {
				toggleSection((Map)data);
			}
		}

		private void addSet(UserWorkoutBlockExerciseSetForm setForm) {
			blockForm.addSet(setForm, exerciseForm);
			LogWorkoutDataSource.saveUserWorkoutForm(LogExerciseView.this.getAdapter().workoutForm);
			LogExerciseSetCellView setSection = createSetSection(blockForm, exerciseForm, setForm);
			// Inserting at size minus one keeps the add-set cell last; with six cells the new set
			// goes to index 5, in both the list and the layout.
			Integer indexToInsert = views.size() - 1;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			views.add(indexToInsert, setSection);
			listView.addView(setSection, indexToInsert, params);

			scrollHandler.removeCallbacksAndMessages(null);
			scrollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After a short delay the view scrolls to the bottom, where the new set now
					// sits just above the add-set cell.
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 100);
		}

		/**
		 * The index is the set's position in the exercise form; with pending {reps: 3, weight: 1},
		 * removing set 1 leaves {reps: 2}.
		 */
		private void removeSet(Integer setIndex) {
			UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(setIndex);
			blockForm.removeSet(setForm, exerciseForm);
			// Pending updates follow their sets: the removed set's are dropped, later ones move up.
			pendingSetFieldValueUpdates.values().removeIf(setIndex::equals);
			pendingSetFieldValueUpdates.replaceAll((fieldId, index) -> index > setIndex ? index - 1 : index);

			// Saved after the block has dropped the set and before the cells are updated.
			LogWorkoutDataSource.saveUserWorkoutForm(LogExerciseView.this.getAdapter().workoutForm);

			// The removed set's cell is found by identity with its set form and removed from both
			// the list and the layout.
			for(int i = 0; i < views.size(); ++i){
				ItemView itemView = (ItemView) views.get(i);
				if (itemView instanceof LogExerciseSetCellView) {
					UserWorkoutBlockExerciseSetForm boundSetForm = (UserWorkoutBlockExerciseSetForm) itemView.getData().get("setForm");
					if (boundSetForm == setForm) {
						views.remove(itemView);
						listView.removeView(itemView);
						break;
					}
				}
			}

			// The remaining set cells get their own data again so they redraw against the
			// shortened set list.
			for(int i = 0; i < views.size(); ++i){
				ItemView itemView = (ItemView) views.get(i);
				if (itemView instanceof LogExerciseSetCellView) {
					itemView.setData(itemView.getData());
				}
			}
		}

		/**
		 * Copies one set's value for a field into later sets not yet viewed and without a
		 * prescribed value; from set 1 of five with a view count of 3, sets 3 and 4 get the value
		 * and set 2 does not.
		 */
		private void propagateFieldValueUpdate(String fieldId, Integer setIndex){
			Double newValue = exerciseForm.getSetForms().get(setIndex).valueForFieldId(fieldId);
			for(int i = setIndex + 1; i < exerciseForm.getSetForms().size(); ++i){
				if(i < exerciseForm.getExerciseViewCount()) continue;
				UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
				if(setForm.getMeasurementFields().field(fieldId).hasPrescribedValue()) continue;
				setForm.getMeasurementFields().field(fieldId).setValue(newValue);

				// redraw the cell bound to this set
				for (View viewToUpdate : views) {
					// Any set cell bound to the changed set form redraws from its unchanged data
					// map, which now reads the new value.
					if (viewToUpdate instanceof LogExerciseSetCellView && ((ItemView) viewToUpdate).getData().get("setForm") == setForm) {
						((ItemView) viewToUpdate).setData(((ItemView) viewToUpdate).getData());
					}
				}
			}
		}

		/**
		 * Each set cell gets its own data map; toggleSection later finds the cell by identity with
		 * this map.
		 */
		private LogExerciseSetCellView createSetSection(UserWorkoutBlockForm blockForm, UserWorkoutBlockExerciseForm exerciseForm, UserWorkoutBlockExerciseSetForm setForm){
			final LogExerciseSetCellView v = new LogExerciseSetCellView(getContext(), this, this);
			// Computed before the map is built so the anonymous map initializer can read it.
			Boolean shouldExpandSet = shouldExpandSet(blockForm, exerciseForm, setForm);
			Map setSectionData = new HashMap(){{
				put("workoutForm", workoutForm);
				put("blockForm", blockForm);
				put("exerciseForm", exerciseForm);
				put("setForm", setForm);
				put("editing", editing);
				put("expanded", shouldExpandSet);
				put("tap", new HashMap(){{
					put("message", "toggleSection");
				}});
			}};
			v.setData(setSectionData);
			return v;
		}

		/**
		 * Flips the expanded flag of the cell whose data map is the given one and redraws that
		 * cell.
		 */
		private void toggleSection(Map setSectionData) {
			ItemView setSection = null;
			Boolean isExpanded = false;
			for(int i = 0; i < views.size(); ++i){
				setSection = (ItemView) views.get(i);
				Map currentSetSectionData = setSection.getData();
				if(currentSetSectionData != setSectionData) continue;
				isExpanded = !((Boolean)currentSetSectionData.get("expanded"));
				currentSetSectionData.put("expanded", isExpanded);
				setSection.setData(currentSetSectionData);
				break;
			}

			// A set cell handles its own expanded state; only a header goes on to show or hide the
			// cells after it.
			if(setSection instanceof LogExerciseSetCellView) return;

			for(Integer i = views.indexOf(setSection) + 1; i < views.size(); ++i){
				View subview = views.get(i);
				// The group ends at the next header or set cell; every cell before that takes the
				// header's new state.
				if(subview instanceof LogExerciseToggleHeaderView || subview instanceof LogExerciseSetCellView){
					return;
				} else {
					subview.setVisibility(isExpanded ? VISIBLE : GONE);
				}
			}
		}

		public Boolean shouldShowAddSetButton(){
			// Both the global setting and either a custom workout or edit mode are needed.
			return Settings.getInstance().getAllowEditingWorkouts() && (workoutForm.isCustomWorkout() || this.editing);
		}

		/**
		 * Editing may end only if every set cell's set has at least one active measurement field.
		 */
		public Boolean canEndEditing(){
			for (View view : views) {
				ItemView itemView = (ItemView) view;
				if(!(itemView instanceof LogExerciseSetCellView)){
					continue;
				}
				UserWorkoutBlockExerciseSetForm setForm = (UserWorkoutBlockExerciseSetForm) itemView.getData().get("setForm");
				if(setForm.getMeasurementFields().activeFieldCount() < 1){
					return false;
				}
			}

			return true;
		}

		/**
		 * A set expands when its index equals the view count; once every set has been viewed, only
		 * the last one does. With four sets and a view count of 2, only set 2 expands.
		 */
		private Boolean shouldExpandSet(UserWorkoutBlockForm blockForm, UserWorkoutBlockExerciseForm exerciseForm, UserWorkoutBlockExerciseSetForm setForm){
			List<UserWorkoutBlockExerciseSetForm> setForms = exerciseForm.getSetForms();
			Integer indexOfSetForm = setForms.indexOf(setForm);
			Boolean hasReachedCurrentWorkoutView = exerciseForm.getExerciseViewCount() >= setForms.size();

			Boolean isLastSetForm = setForm == setForms.get(setForms.size() - 1);
			return indexOfSetForm.intValue() == exerciseForm.getExerciseViewCount().intValue() || (isLastSetForm && hasReachedCurrentWorkoutView);
		}

		/**
		 * Only set cells at least partly on screen are refreshed, since getGlobalVisibleRect
		 * returns false for the others.
		 */
		public void updateStatusUi(){
			for (View view : views) {
				Rect visibleBounds = new Rect();
				if(!view.getGlobalVisibleRect(visibleBounds)) {
					continue;
				}
				if(!(view instanceof LogExerciseSetCellView)){
					continue;
				}
				((LogExerciseSetCellView)view).updateStatusUi();
			}
		}
	}

}
