/*
 * Shows the exercises of one muscle group, with a search filter and an optional mode for selecting
 * several exercises. The fragment creates an inner adapter that, shortly after construction,
 * requests all exercises and all muscle groups. Once both responses are stored it builds a
 * one-section row model for the sticky-header list. Row taps come back through selected(), which
 * either opens an exercise screen or toggles a selection and refreshes the toolbar. The adapter
 * keeps the same selectedExerciseIds list object it is given, so the fragment reads the same list
 * that toggles change, and it is handed back through popFragment.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.MuscleGroup;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseGroupFragmentLegacy extends LegacyContentFragment
{
	private static final String TAG = "ExerciseGroupFragment";

	//args
	@PIArg
	private Long muscleGroupId;

	/**
	 * When null, rows are built in browsing mode with isSelected false; when non-null, rows are in
	 * selection mode and the Add menu item appears once the list holds at least one id.
	 */
	@PIArg
	private ArrayList<Long> selectedExerciseIds;

	//views
	private TextView appBarTitleTextView;
	/**
	 * Looked up from the activity's toolbar rather than from this fragment's layout, together with
	 * the title view.
	 */
	private ShapeableImageView appBarLogoImageView;

	@PIView
	private StickyListHeadersListView listView;


	public ExerciseGroupFragmentLegacy()
	{
		super();
		showsProfileButton = false;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setLoadArgs(true);
		super.onCreate(savedInstanceState);
		setShowSearch(true);
		mLayout = R.layout.fragment_exercises;
		mTitle = "";
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		appBarTitleTextView = getActivity().findViewById(R.id.main_toolbar_title_text_view);
		appBarLogoImageView = getActivity().findViewById(R.id.main_toolbar_logo_image_view);

		emptyTextView.setText(Settings.getInstance().getI18n().format("No %{exercise.other} Found"));

		// A recreated view reuses an adapter that already holds both responses, so nothing is
		// requested again; otherwise a new adapter is created and starts its own requests.
		if (adapter != null && adapter.canShowData())
		{
			listView.setAdapter(adapter);
			updateMainUi();
		}
		else
		{
			initDataSource();
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		((SearchView)searchMenuItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				onQuery(query);
				return false;
			}


			@Override
			public boolean onQueryTextChange(String newText)
			{
				onQuery(newText);
				return false;
			}


			// Queries are ignored until both responses are stored and while the fragment has no
			// view, since setQuery reads allExercises and changes the panel views; both listeners
			// return false so the SearchView keeps its default handling.
			protected void onQuery(String query)
			{
				if (adapter == null || !adapter.canShowData())
				{
					return;
				}
				if (getView() == null)
				{
					return;
				}
				((ExerciseGroupDataSourceLegacy)adapter).setQuery(query);
			}
		});

		// Evaluated each time the menu is rebuilt, and updateNavbarUi invalidates the menu after
		// every toggle, so the Add item appears with the first selection and disappears when none
		// remain.
		if (selectedExerciseIds != null && selectedExerciseIds.size() > 0)
		{
			MenuItem doneMenuItem = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.add));
			doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		// Binds the @PIMenuMethod handlers, such as onMenuItemClickDone, to this menu's items.
		PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
	}


	@Override
	public boolean onBackPressed()
	{
		// Back always returns the current list under "selectedExercises", even when it is null or
		// empty, and returns true so the press is consumed here.
		getMainActivity().popFragment("selectedExercises", selectedExerciseIds);
		return true;
	}


	@PIMenuMethod
	private void onMenuItemClickDone()
	{
		// While the search field is expanded, the first Done tap only collapses it; a second tap
		// is needed to leave the screen.
		if (searchMenuItem.isActionViewExpanded())
		{
			searchMenuItem.collapseActionView();
			return;
		}
		if (selectedExerciseIds != null && selectedExerciseIds.size() > 0)
		{
			getMainActivity().popFragment("addExercises", selectedExerciseIds);
		}
		else
		{
			getMainActivity().popFragment();
		}
	}


	@Override
	protected void updateMainUi()
	{
		super.updateMainUi();
		// The toolbar title and the search hint both depend on loaded data, so they wait until
		// canShowData is true.
		if (adapter == null || !adapter.canShowData())
		{
			return;
		}
		updateNavbarUi();
		updateSearchUi();
	}


	private void updateNavbarUi()
	{
		if (selectedExerciseIds != null && selectedExerciseIds.size() > 0)
		{
			// For example, three selected ids give the title "3 Selected" and hide the logo; with
			// no selections, the title is hidden and the logo is shown.
			appBarTitleTextView.setText(selectedExerciseIds.size() + " Selected");
			appBarTitleTextView.setVisibility(View.VISIBLE);
			appBarLogoImageView.setVisibility(View.GONE);
		}
		else
		{
			appBarTitleTextView.setVisibility(View.GONE);
			appBarLogoImageView.setVisibility(View.VISIBLE);
		}
		supportInvalidateOptionsMenu();
	}


	private void updateSearchUi()
	{
		String muscleGroupCommonName =
				((ExerciseGroupDataSourceLegacy)adapter).getMuscleGroup().getCommonName();
		// The muscle group's common name fills the %s slot of the localized hint; invalidating the
		// menu lets the search item pick up the new hint.
		mSearchHint = Settings.getInstance().getI18n().format("Search %s %{exercise.other}", muscleGroupCommonName);
		supportInvalidateOptionsMenu();
	}


	@Override
	public void selected(String action, String type, String value)
	{
		// Row maps carry the exercise id as a decimal string, so it is parsed back with
		// Long.parseLong; a non-numeric value would throw NumberFormatException.
		if (action.equals("view") && type.equals("exercise"))
		{
			Bundle args = new Bundle();
			args.putLong("exerciseIdOrSlug", Long.parseLong(value));
			Fragment fragment = new ExerciseFragment();
			fragment.setArguments(args);
			getMainActivity().pushFragment(fragment);
		}
		else if (action.equals("toggle") && type.equals("exercise"))
		{
			((ExerciseGroupDataSourceLegacy)adapter).toggleExerciseWithId(Long.parseLong(value));
			// Refreshes the count in the title and rebuilds the menu, so the Add item tracks the
			// new number of selections.
			updateNavbarUi();
		}
	}


	protected void initDataSource()
	{
		adapter = new ExerciseGroupDataSourceLegacy(listView.getContext(), this, this, muscleGroupId, selectedExerciseIds);
		listView.setAdapter(adapter);
	}


	/**
	 * Adapter that loads the data, filters and sorts it for the search, and builds the row maps
	 * the list cells render; it also serves as its own selection delegate.
	 */
	private class ExerciseGroupDataSourceLegacy extends LegacyScreenDataSourceAdapter implements
			StickyListHeadersAdapter,
			LegacyScreenDataSourceAdapter.SelectionDelegate
	{
		/**
		 * Keys for the base class's loading, loaded and failed flags, one key for each of the two
		 * requests.
		 */
		private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;
		private static final int DATA_SOURCE_REQUEST_GROUPS = 2;
		private Long muscleGroupId;
		private List<Long> selectedExerciseIds;
		private String query;
		private MuscleGroup muscleGroup;
		private List<Exercise> allExercises;
		private List<Exercise> filteredExercises;


		public ExerciseGroupDataSourceLegacy(
				Context context,
				ScreenDataSourceDelegate dataSourceDelegate,
				SelectionDelegate selectionDelegate,
				Long muscleGroupId,
				List<Long> selectedExerciseIds)
		{
			super(context, dataSourceDelegate, selectionDelegate);
			this.muscleGroupId = muscleGroupId;
			this.selectedExerciseIds = selectedExerciseIds;
			Runnable requestRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					requestData();
				}
			};
			Handler handler = new Handler();
			// Posting to the main thread's Handler runs requestData only after initDataSource has
			// assigned this adapter and set it on the list.
			handler.postDelayed(requestRunnable, 10);
		}


		public MuscleGroup getMuscleGroup()
		{
			return muscleGroup;
		}


		public void setQuery(final String query)
		{
			this.query = query;
			// A null or empty query copies every exercise in server order. Otherwise exercises
			// whose name or otherNames contain the query, ignoring case, are kept and then sorted
			// by trimmed name length. For example, "press" puts "Leg Press" (9 characters) before
			// "Bench Press" (11), and ties keep server order because Collections.sort is stable.
			if (StringUtils.stringNullOrEmpty(query))
			{
				// Requires allExercises to be set already; processExercisesResponse sets it before
				// its first call, and the fragment's query listener waits for canShowData.
				filteredExercises = new ArrayList<Exercise>(allExercises);
			}
			else
			{
				filteredExercises = new ArrayList<Exercise>(Collections2.filter(allExercises, new Predicate<Exercise>()
				{
					@Override
					public boolean apply(Exercise exercise)
					{
						if (exercise.getName() != null && exercise.getName().toLowerCase().contains(query.toLowerCase()))
						{
							return true;
						}
						if (exercise.getOtherNames() != null && exercise.getOtherNames().toLowerCase().contains(query.toLowerCase()))
						{
							return true;
						}
						return false;
					}
				}));
				// shorter names first
				Collections.sort(filteredExercises, new Comparator<Exercise>()
				{
					@Override
					public int compare(Exercise exercise1, Exercise exercise2)
					{
						String exerciseName1 = exercise1.getName().trim();
						String exerciseName2 = exercise2.getName().trim();
						return new Integer(exerciseName1.length()).compareTo(exerciseName2.length());
					}
				});
			}
			generateViewModel();

			// With zero matches the empty panel replaces the content panel, showing the "No ...
			// Found" text set in onViewCreated.
			if (filteredExerciseCount() == 0)
			{
				emptyPanelView.setVisibility(View.VISIBLE);
				contentPanelView.setVisibility(View.GONE);
			}
			else
			{
				emptyPanelView.setVisibility(View.GONE);
				contentPanelView.setVisibility(View.VISIBLE);
			}
		}


		public Integer filteredExerciseCount()
		{
			// Returns 0 before the exercises response has arrived, while filteredExercises is
			// still null.
			return filteredExercises == null ? 0 : filteredExercises.size();
		}


		@Override
		public void requestData()
		{
			requestExercises();
			requestMuscleGroups();
		}


		private void requestExercises()
		{
			// A request already in flight is not started twice; its loaded and failed flags are
			// reset before a new attempt.
			if (isLoading(DATA_SOURCE_REQUEST_EXERCISES))
			{
				return;
			}
			setLoading(DATA_SOURCE_REQUEST_EXERCISES);
			clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
			clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
			notifyDelegateRequestStarted("exercises");

			// Requests a summary of every exercise; the filtering to this muscle group happens on
			// the client in processExercisesResponse.
			Exercise.index(
					new HashMap() {{
						put("summary", "true");
						put("fetch_all", "true");
					}},
					Api.HTTPCachePolicy.XOR
			).done(new DoneCallback()
			{
				@Override
				public void onDone(Object result)
				{
					clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
					setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
					Api.ApiResponse response = (Api.ApiResponse)result;
					List<Exercise> exercises = (List<Exercise>)response.getResult();
					processExercisesResponse(exercises);
					notifyDelegateDataUpdated("exercises");
				}
			}).fail(new FailCallback()
			{
				@Override
				public void onFail(Object rejection)
				{
					clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
					setFailed(DATA_SOURCE_REQUEST_EXERCISES);
				}
			}).always(new AlwaysCallback()
			{
				// Runs after either done or fail, so the delegate hears "resolved" for both
				// outcomes.
				@Override
				public void onAlways(Promise.State state, Object resolved, Object rejected)
				{
					notifyDelegateRequestResolved("exercises");
				}
			});
		}


		private void requestMuscleGroups()
		{
			if (isLoading(DATA_SOURCE_REQUEST_GROUPS))
			{
				return;
			}
			setLoading(DATA_SOURCE_REQUEST_GROUPS);
			clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
			clearFailed(DATA_SOURCE_REQUEST_GROUPS);
			notifyDelegateRequestStarted("muscleGroups");

			MuscleGroup.index(
					null,
					Api.HTTPCachePolicy.XOR
			).done(new DoneCallback()
			{
				@Override
				public void onDone(Object result)
				{
					clearLoading(DATA_SOURCE_REQUEST_GROUPS);
					setLoaded(DATA_SOURCE_REQUEST_GROUPS);
					Api.ApiResponse response = (Api.ApiResponse)result;
					List<MuscleGroup> muscleGroups = (List<MuscleGroup>)response.getResult();
					processMuscleGroupsResponse(muscleGroups);
					notifyDelegateDataUpdated("muscleGroups");
				}
			}).fail(new FailCallback()
			{
				@Override
				public void onFail(Object rejection)
				{
					clearLoading(DATA_SOURCE_REQUEST_GROUPS);
					setFailed(DATA_SOURCE_REQUEST_GROUPS);
				}
			}).always(new AlwaysCallback()
			{
				@Override
				public void onAlways(Promise.State state, Object resolved, Object rejected)
				{
					notifyDelegateRequestResolved("muscleGroups");
				}
			});
		}


		private void processExercisesResponse(List<Exercise> exercises)
		{
			// Keeps only exercises whose primary muscle group id equals this screen's id,
			// comparing int values; exercises without a primary group are dropped.
			allExercises = new ArrayList<Exercise>(Collections2.filter(exercises, new Predicate<Exercise>()
			{
				@Override
				public boolean apply(Exercise exercise)
				{
					if (exercise.getPrimaryMuscleGroupId() == null)
					{
						return false;
					}
					return exercise.getPrimaryMuscleGroupId().intValue() == muscleGroupId.intValue();
				}
			}));
			// Resets the filter, so any search text typed before a response arrives is cleared and
			// filteredExercises holds all matching exercises.
			setQuery("");
			generateViewModel();
		}


		private void processMuscleGroupsResponse(List<MuscleGroup> muscleGroups)
		{
			// Guava's Iterables.find throws NoSuchElementException if no group has a matching id,
			// so the requested group must be in the response.
			muscleGroup = Iterables.find(muscleGroups, new Predicate<MuscleGroup>()
			{
				@Override
				public boolean apply(MuscleGroup muscleGroup)
				{
					return muscleGroup.getMuscleGroupId().intValue() == muscleGroupId.intValue();
				}
			});
			generateViewModel();
		}


		@Override
		protected void generateViewModelDebounced()
		{
			// Builds one section whose "rows" list has one map per filtered exercise. Each map
			// holds the cell view class, the exercise, and two action maps ("tap" for view,
			// "toggle" for toggle) that come back through the fragment's selected().
			if (!canShowData())
			{
				return;
			}
			sections = new ArrayList<>();
			List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
			for (final Exercise exercise : filteredExercises)
			{
				rows.add(new HashMap<String, Object>() {{
					put("type", ExerciseGroupExerciseCellView.class);
					put("exercise", exercise);
					put("tap", new HashMap() {{
						put("action", "view");
						put("type", "exercise");
						put("value", "" + exercise.getExerciseId());
					}});
					put("toggle", new HashMap() {{
						put("action", "toggle");
						put("type", "exercise");
						put("value", "" + exercise.getExerciseId());
					}});
					// A null selection list marks browsing mode; otherwise isSelected reflects
					// whether the exercise's id is in the shared list.
					if (selectedExerciseIds == null)
					{
						put("isBrowsing", true);
						put("isSelected", false);
					}
					else
					{
						put("isBrowsing", false);
						put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
					}
				}});
			}
			sections.add(new HashMap<String, Object>()
			{{
				put("rows", rows);
			}});
			notifyDataSetChanged();
		}


		@Override
		public Boolean canShowData()
		{
			// Both responses are needed: the rows need the exercises, and the search hint needs
			// the muscle group.
			return allExercises != null && muscleGroup != null;
		}


		public void toggleExerciseWithId(Long exerciseId)
		{
			// Requires selectedExerciseIds to be non-null, that is, the screen was opened in
			// selection mode.
			if (selectedExerciseIds.contains(exerciseId))
			{
				deselectExerciseWithId(exerciseId);
			}
			else
			{
				selectExerciseWithId(exerciseId);
			}
		}


		public void selectExerciseWithId(final Long exerciseId)
		{
			// Adds to the list shared with the fragment, so updateNavbarUi sees the new count
			// right after this call.
			selectedExerciseIds.add(exerciseId);

			// The exercise must be in the current filtered list or find throws; its flat position
			// is mapped to a section and row, and that row map's isSelected is changed in place.
			Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>()
			{
				@Override
				public boolean apply(Exercise item)
				{
					return item.getExerciseId().intValue() == exerciseId.intValue();
				}
			});
			int index = filteredExercises.indexOf(exercise);
			int sectionIndex = getSectionIndex(index);
			int rowIndex = getRowIndex(index);
			((List<HashMap<String, Object>>)(sections.get(sectionIndex).get("rows"))).get(rowIndex).put("isSelected", true);
		}


		public void deselectExerciseWithId(final Long exerciseId)
		{
			// The argument is a Long, so List.remove(Object) removes the matching element rather
			// than treating the id as an index.
			selectedExerciseIds.remove(exerciseId);

			Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>()
			{
				@Override
				public boolean apply(Exercise item)
				{
					return item.getExerciseId().intValue() == exerciseId.intValue();
				}
			});
			int index = filteredExercises.indexOf(exercise);
			int sectionIndex = getSectionIndex(index);
			int rowIndex = getRowIndex(index);
			((List<HashMap<String, Object>>)(sections.get(sectionIndex).get("rows")))
					.get(rowIndex).put("isSelected", false);
		}
	}
}
