/*
 * Displays one plan workout as a list of instruction, scoring, block-header and exercise rows, and
 * lets the user log it, pick an alternate, or schedule it for a chosen day. When the view is
 * created, an adapter that can already show data is reused; otherwise a new data source is built,
 * and it starts loading shortly afterwards. The user and the workout load side by side, and the
 * workout's response starts one request per exercise. After each result is processed the rows are
 * rebuilt, but only once canShowData holds. Row taps come back through selected as action, key and
 * value strings, and the Log action button comes back through handleMessage.
 */
package com.jallafen.android.common.fragments.plans;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.workouts.AlternateWorkoutsFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.HollowButtonView;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockHeaderView;
import com.jallafen.android.common.views.plans.PlanWorkoutInstructionsCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutScoringCellView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.menuitem.PowerMenu;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.util.StringUtils;

import java.time.LocalDate;
import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class PlanWorkoutFragmentLegacy extends LegacyContentFragment {
  private static final String TAG = "PlanWorkoutFragment";

  @PIView private StickyListHeadersListView listView;
  @PIView private UserMnemonicView userMnemonicView;

  /**
   * Sent to the data source, to the exercise screen when a row is tapped, and in the scheduling
   * request as its id.
   */
  @PIArg(required = true, nonNull = true) private Long planWorkoutId;
  /**
   * Null means no user record is fetched, and canShowData does not wait for one.
   */
  @PIArg private Long userId;
  @PIArg(required = true, nonNull = true) private LocalDate date;
  /**
   * True puts Log and Schedule in the overflow menu; false shows only a Log action button.
   */
  @PIArg private Boolean shouldShowOptions = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate, so the setting is already in place when the base class's creation
    // runs.
    setLoadArgs(true);
    super.onCreate(savedInstanceState);

    mLayout = R.layout.fragment_plans_legacy;
    mTitle = getString(R.string.workout_details);

    // When no user is passed in, the current user's id is used, so the data source loads the user.
    // With nobody signed in it stays null and the user is not loaded.
    if (userId == null && User.currentUser() != null) {
      userId = User.currentUser().getUserId();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    emptyTextView.setText("No exercises found");
    // Block headers scroll with the list instead of pinning to the top.
    listView.setAreHeadersSticky(false);
    // The adapter field outlives the view, so a rebuilt view that already has loaded data is bound
    // to it without refetching.
    if (adapter != null && adapter.canShowData()) {
      listView.setAdapter(adapter);
      updateMainUi();
    } else {
      initDataSource();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Items added earlier, including by the base class, are dropped so that only this screen's
    // items remain.
    menu.clear();
    // While the navigation drawer is open, the menu stays empty.
    if (getMainActivity().isDrawerOpen()) return;

    if (shouldShowOptions) {
      menu.add(Menu.NONE, R.id.log, Menu.NONE, "Log this Workout").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      // Both overflow items are routed to the @PIMenuMethod handlers below by the PowerMenu call
      // at the end.
      menu.add(Menu.FIRST + 1, R.id.add, Menu.NONE, "Schedule for Later").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    } else {
      // A custom action view takes the place of the item's own click, so the button reports
      // presses as a message to this fragment, which handles it in handleMessage.
      HollowButtonView logButtonView = new HollowButtonView(getContext());
      logButtonView.setPadding(0, 0, (int)getResources().getDimension(R.dimen.margin), 0);
      logButtonView.setTitleHorizontalPadding((int)getResources().getDimension(R.dimen.margin));
      logButtonView.setMessageDelegate(this);
      logButtonView.setTitle("Log");
      menu.add(Menu.NONE, R.id.log, Menu.NONE, "Log")
              .setActionView(logButtonView)
              .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
  }

  @Override
  protected void updateMainUi() {
    super.updateMainUi();
    if (adapter != null && adapter.canShowData()) {
      updateUserUi();
      // The menu is rebuilt once data can show, so the Log action can reach the loaded workout.
      supportInvalidateOptionsMenu();
    }
  }

  protected void updateUserUi() {
    // The ids are compared as ints, not as Long references. Both userId and the signed-in user
    // must be non-null here. The mnemonic is hidden when the workout belongs to the viewer.
    Boolean isCurrentUser = (userId.intValue() == User.currentUser().getUserId().intValue());
    userMnemonicView.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
    userMnemonicView.setUser(getAdapter().user);
  }

  private void showLogWorkout() {
    // Logging needs an account, so guests get the login dialog instead.
    if (User.currentUser() == null) {
      showLoginDialog();
      return;
    }

    Fragment fragment = NavigationMediator.getLogger(getAdapter().planWorkout, userId, date);
    getMainActivity().pushFragment(fragment, true);
  }

  private void showAlternateWorkouts() {
    PlanWorkout planWorkout = getAdapter().planWorkout;
    // The alternates are passed whole as a parcelable list; the bundle keys are the argument names
    // the alternates screen reads.
    ArrayList<PlanWorkout.AlternateWorkout> alternateWorkouts = planWorkout.getAlternateWorkouts();

    Bundle args = new Bundle();
    args.putLong("userId", userId);
    args.putSerializable("date", date);
    args.putSerializable("workoutTitle", planWorkout.getName());
    args.putParcelableArrayList("alternateWorkouts", alternateWorkouts);

    Fragment fragment = new AlternateWorkoutsFragment();
    fragment.setArguments(args);
    getMainActivity().pushFragment(fragment, true);
  }

  private void showDatePicker() {
    if (User.currentUser() == null) {
      showLoginDialog();
      return;
    }

    // The picker opens on today's date in the device's time zone.
    final Calendar today = Calendar.getInstance();
    final DatePickerDialog dialog = new DatePickerDialog(
        getMainActivity(), null, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

    dialog.setTitle("Select a Date");

    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
        Calendar calendar = GregorianCalendar.getInstance();
        // The calendar is in UTC, and Joda keeps that zone, so midnight is taken in UTC and
        // printing in UTC gives back the same calendar day the user picked.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        calendar.set(Calendar.YEAR, dialog.getDatePicker().getYear());
        // The picker and Calendar both count months from zero, so the month passes through
        // unchanged.
        calendar.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());

        DateTime dateTime = new DateTime(calendar).withMillisOfDay(0);
        // The result is printed as a two-digit month, a two-digit day and a four-digit year,
        // separated by slashes.
        String dateString = DateTimeFormat.forPattern("MM/dd/yyyy").withZoneUTC().print(dateTime);

        JSONObject data = new JSONObject();
        data.put("id", planWorkoutId);
        data.put("type", "workout");
        data.put("date", dateString);

        final LoadingDialog loadingDialog = new LoadingDialog(getMainActivity())
                .setMessage("Adding workout...")
                .setTimeOut(AppRequest.LONGEST_TIMEOUT);
        loadingDialog.show();

        // The request body has the workout id, the type "workout" and the formatted date.
        Event.create(data).done(new DoneCallback() {
          @Override
          public void onDone(Object result) {
            loadingDialog.setFinalMessage("This workout has been added to your schedule.");
            loadingDialog.dismiss();
            // On success the whole tab stack is cleared, returning to the root screen.
            getMainActivity().clearStack();
          }
        }).fail(new FailCallback() {
          @Override
          public void onFail(Object rejection) {
            // On failure the dialog is dismissed and the screen stays as it is, so the user can
            // try again.
            loadingDialog.setFinalMessage("Failed to add this workout to your schedule. Please try again later.");
            loadingDialog.dismiss();
          }
        });
      }
    });

    dialog.show();
  }

  @Override
  public void selected(String action, String key, String value) {
    // The value is "blockIndex:exerciseIndex" as built in the view model. It indexes the workout's
    // blocks directly, not the list sections, so "1:2" means the third exercise of the second
    // block.
    if (action.equals("view") && key.equals("exercise")) {
      String[] pieces = value.split(":");
      Integer blockIndex = Integer.parseInt(pieces[0]);
      Integer exerciseIndex = Integer.parseInt(pieces[1]);

      PlanWorkoutBlock block = getAdapter().planWorkout.getBlocks().get(blockIndex);
      PlanWorkoutBlockExercise exercise = block.getExercises().get(exerciseIndex);

      Bundle args = new Bundle();
      args.putLong("exerciseIdOrSlug", exercise.getExerciseId());
      args.putLong("userId", userId);

      Fragment fragment = new ExerciseFragment();
      fragment.setArguments(args);
      getMainActivity().pushFragment(fragment);
      return;
    }
    if (action.equals("toggle") && key.equals("instructions")) {
      // Here the value is a "section:row" index path, which toggleInstructions uses to find the
      // row.
      getAdapter().toggleInstructions(listView, value);
      return;
    }
    if (action.equals("open") && key.equals("url")) {
      // A URL the app can show in-app opens as a fragment; any other URL opens in an external
      // browser.
      Fragment fragment = NavigationMediator.fragmentForUrl(value, true);
      if (fragment == null) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
        getActivity().startActivity(browserIntent);
      } else {
        getMainActivity().pushFragment(fragment);
      }
    }
    // Only the url branch falls through to the base handler; the view and toggle branches return
    // before it.
    super.selected(action, key, value);
  }

  @Override
  public void handleMessage(String message, Object data) {
    if (message.equals(HollowButtonView.Messages.hollowButtonPressed.name())) {
      // A press on the action button takes the same path as the Log menu item.
      onMenuItemClickLog();
      return;
    }
    super.handleMessage(message, data);
  }

  @PIMenuMethod
  private void onMenuItemClickLog() {
    // If the adapter or workout is missing, the normal log path is taken. A workout with
    // alternates sends the user to choose one instead of logging directly.
    PlanWorkout planWorkout = getAdapter() == null ? null : getAdapter().planWorkout;
    if (planWorkout != null && planWorkout.getAlternateWorkouts().size() > 0) {
      showAlternateWorkouts();
    } else {
      showLogWorkout();
    }
  }

  @PIMenuMethod
  private void onMenuItemClickAlternate() {
    showAlternateWorkouts();
  }

  @PIMenuMethod
  private void onMenuItemClickAdd() {
    showDatePicker();
  }

  /**
   * The base class stores the adapter untyped; this is its only concrete type here.
   */
  private PlanWorkoutDataSourceLegacy getAdapter() {
    return (PlanWorkoutDataSourceLegacy) adapter;
  }

  protected void initDataSource() {
    // The fragment is both the data delegate and the selection delegate, so data updates and row
    // taps both come back to it.
    adapter = new PlanWorkoutDataSourceLegacy(listView.getContext(), this, this, userId, planWorkoutId);
    listView.setAdapter(adapter);
  }

  /**
   * Loads the user, the workout and its exercises, tracking each request by its own key, and turns
   * them into sections of row maps. Each row map names the cell view class that draws it.
   */
  private class PlanWorkoutDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Distinct keys passed to the loading, loaded and failed flag helpers.
     */
    private static final int REQUEST_USER = 1;
    private static final int REQUEST_PLAN_WORKOUT = 2;
    private static final int REQUEST_EXERCISES = 4;

    private Long userId;
    private Long planWorkoutId;

    private User user;
    private PlanWorkout planWorkout;
    /**
     * Exercises keyed by id; this stays null until the exercise step has run at least once.
     */
    private Map<Long, Exercise> exercises;
    private Plan plan;

    public PlanWorkoutDataSourceLegacy(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long userId, Long planWorkoutId) {
      super(context, delegate, selectionDelegate);
      this.userId = userId;
      this.planWorkoutId = planWorkoutId;

      // Start loading shortly after construction rather than inside the constructor
      Runnable makeRequest = new Runnable() {
        @Override
        public void run() {
          PlanWorkoutDataSourceLegacy.this.requestData();
        }
      };
      // The Handler is bound to the constructing thread's looper, so requestData runs there about
      // ten milliseconds later.
      new Handler().postDelayed(makeRequest, 10);
    }

    @Override
    public void requestData() {
      if (userId != null) {
        requestUser();
      }
      requestPlanWorkout();
    }

    private void requestUser() {
      // If this request is already running, a second call does nothing.
      if (isLoading(REQUEST_USER)) return;

      setLoading(REQUEST_USER);
      // The loaded and failed marks from any earlier attempt are reset before the new one starts.
      clearLoaded(REQUEST_USER);
      clearFailed(REQUEST_USER);

      notifyDelegateRequestStarted("user");
      User.show(userId, null, Api.HTTPCachePolicy.XOR).done(new DoneCallback() {
        @Override
        public void onDone(Object result) {
          setLoaded(REQUEST_USER);
          Api.ApiResponse<User> apiResponse = (Api.ApiResponse<User>)result;
          processUserResponse(apiResponse.getResult());
          notifyDelegateDataUpdated("user");
        }
      }).fail(new FailCallback<Object>() {
        @Override
        public void onFail(Object result) {
          setFailed(REQUEST_USER);
        }
      }).always(new AlwaysCallback<Api.ApiResponse<User>, Object>() {
        @Override
        public void onAlways(Promise.State state, Api.ApiResponse<User> resolved, Object rejected) {
          // This runs on success and on failure, so the loading flag and the resolved notice never
          // depend on the outcome.
          clearLoading(REQUEST_USER);
          notifyDelegateRequestResolved("user");
        }
      });
    }

    private void requestPlanWorkout() {
      if (isLoading(REQUEST_PLAN_WORKOUT)) return;

      setLoading(REQUEST_PLAN_WORKOUT);
      clearLoaded(REQUEST_PLAN_WORKOUT);
      clearFailed(REQUEST_PLAN_WORKOUT);

      notifyDelegateRequestStarted("planWorkout");
      PlanWorkout.show(this.planWorkoutId, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
        @Override
        public void onDone(Object result) {
          // The flag is cleared before processing so it is already off if the view model gets
          // built at once, as happens for a workout with no exercises.
          clearLoading(REQUEST_PLAN_WORKOUT);
          setLoaded(REQUEST_PLAN_WORKOUT);
          Api.ApiResponse<PlanWorkout> apiResponse = (Api.ApiResponse<PlanWorkout>)result;
          processPlanWorkoutResponse(apiResponse.getResult());
          notifyDelegateDataUpdated("planWorkout");
        }
      }).fail(new FailCallback<Object>() {
        @Override
        public void onFail(Object result) {
          setFailed(REQUEST_PLAN_WORKOUT);
        }
      }).always(new AlwaysCallback<Api.ApiResponse<PlanWorkout>, Object>() {
        @Override
        public void onAlways(Promise.State state, Api.ApiResponse<PlanWorkout> resolved, Object rejected) {
          clearLoading(REQUEST_PLAN_WORKOUT);
          notifyDelegateRequestResolved("planWorkout");
        }
      });
    }

    private void requestExercises(List<Long> exerciseIds) {
      // While exercises are loading, a new id list is ignored.
      if (isLoading(REQUEST_EXERCISES)) return;

      if (exerciseIds.size() < 1) {
        // With no ids there is nothing to fetch, so an empty map is stored straight away and the
        // rows are built.
        processExercisesResponse(null);
        return;
      }

      List<Promise<Api.ApiResponse<Exercise>, Object, Object>> promises = new ArrayList<Promise<Api.ApiResponse<Exercise>, Object, Object>>();
      for (Long exerciseId : exerciseIds) {
        // One request per id; a repeated id is fetched again and collapses to one map entry later.
        promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
      }

      setLoading(REQUEST_EXERCISES);
      clearLoaded(REQUEST_EXERCISES);
      clearFailed(REQUEST_EXERCISES);

      notifyDelegateRequestStarted("exercises");
      // DefaultDeferredManager.when resolves after every promise resolves and fails on the first
      // rejection, so a single failed exercise marks the whole step failed.
      new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
        @Override
        public void onDone(MultipleResults result) {
          List<Exercise> list = new ArrayList<Exercise>();
          for (OneResult res : result) {
            Api.ApiResponse<Exercise> apiResponse = (Api.ApiResponse<Exercise>)res.getResult();
            list.add(apiResponse.getResult());
          }
          // The flag is cleared before processing so canShowData does not see this request as
          // still loading when the rows are built.
          clearLoading(REQUEST_EXERCISES);
          setLoaded(REQUEST_EXERCISES);
          processExercisesResponse(list);
          notifyDelegateDataUpdated("exercises");
        }
      }).fail(new FailCallback<OneReject>() {
        @Override
        public void onFail(OneReject result) {
          setFailed(REQUEST_EXERCISES);
        }
      }).always(new AlwaysCallback<MultipleResults, OneReject>() {
        @Override
        public void onAlways(Promise.State state, MultipleResults resolved, OneReject rejected) {
          clearLoading(REQUEST_EXERCISES);
          notifyDelegateRequestResolved("exercises");
        }
      });
    }

    private void processUserResponse(final User item) {
      user = item;
      generateViewModel();
    }

    private void processPlanWorkoutResponse(final PlanWorkout planWorkout) {
      this.planWorkout = planWorkout;
      // Loading the workout always leads to the exercise step, which in turn rebuilds the rows.
      requestExercises(planWorkout.allExerciseIds());
    }

    private void processExercisesResponse(List<Exercise> items) {
      // A fresh map is made on each pass; with null input it stays empty, so every exercise lookup
      // yields null.
      exercises = new HashMap<Long, Exercise>();
      if (items != null) {
        for (Exercise item : items) {
          exercises.put(item.getExerciseId(), item);
        }
      }

      generateViewModel();
    }

    /**
     * Sections appear in this order: optional instructions, optional scoring, then one section per
     * block. A block section holds its header row followed by its exercise rows. For example, with
     * instructions and scoring present, the first block is section 2 and its header's index path
     * is "2:0", while its exercise taps carry "0:n".
     */
    @Override
    protected void generateViewModelDebounced() {
      if (!canShowData()) return;
      sections = new ArrayList<Map<String, Object>>();

      // Workouts whose entry type is "text" get no expand or collapse control.
      final Boolean canToggle = !planWorkout.getEntryType().equals("text");

      if (StringUtils.stringNotNullOrEmpty(planWorkout.getInstructions())) {
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        sections.add(new HashMap<String, Object>() {{ put("rows", rows); }});
        // The index path is "section:row" for this row, which is always row 0; it is sent back
        // when the row is toggled.
        final String indexPath = (sections.size() - 1) + ":0";

        rows.add(new HashMap<String, Object>() {{
          put("type", PlanWorkoutInstructionsCellView.class);
          put("instructions", planWorkout.getInstructions());
          put("indexPath", indexPath);
          put("canToggle", canToggle);
        }});
      }

      if (PlanWorkoutScoringCellView.shouldShow(planWorkout)) {
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        sections.add(new HashMap<String, Object>() {{ put("rows", rows); }});
        rows.add(new HashMap<String, Object>() {{
          put("type", PlanWorkoutScoringCellView.class);
          put("planWorkout", planWorkout);
        }});
      }

      for (Integer blockIndex = 0; blockIndex < planWorkout.getBlocks().size(); blockIndex++) {
        final PlanWorkoutBlock planWorkoutBlock = planWorkout.getBlocks().get(blockIndex);

        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        sections.add(new HashMap<String, Object>() {{ put("rows", rows); }});
        final String indexPath = (sections.size() - 1) + ":0";
        // Only the first block's header is marked, so its view can draw differently.
        final Boolean isFirstBlock = (blockIndex == 0);

        rows.add(new HashMap<String, Object>() {{
          put("type", PlanWorkoutBlockHeaderView.class);
          put("planWorkoutBlock", planWorkoutBlock);
          put("indexPath", indexPath);
          put("isFirstBlock", isFirstBlock);
          put("canToggle", canToggle);
        }});

        for (Integer exerciseIndex = 0; exerciseIndex < planWorkoutBlock.getExercises().size(); exerciseIndex++) {
          final PlanWorkoutBlockExercise planWorkoutBlockExercise = planWorkoutBlock.getExercises().get(exerciseIndex);
          // This is null when the exercise failed to load or was never requested; the cell gets
          // that null.
          final Exercise exercise = exercises.get(planWorkoutBlockExercise.getExerciseId());
          // The tap value uses the block index, not the section index, to match the lookup in
          // selected.
          final String itemId = blockIndex + ":" + exerciseIndex;

          rows.add(new HashMap<String, Object>() {{
            put("type", PlanWorkoutBlockExerciseCellView.class);
            put("planWorkoutBlock", planWorkoutBlock);
            put("planWorkoutBlockExercise", planWorkoutBlockExercise);
            put("exercise", exercise);
            put("planWorkoutHasSpecialBlocks", planWorkout.getHasSpecialBlocks());
            put("tap", new HashMap<String, Object>() {{
              put("action", "view");
              put("type", "exercise");
              put("value", itemId);
            }});
          }});
        }
      }

      notifyDataSetChanged();
    }

    @Override
    public Boolean canShowData() {
      // The user is needed only when a userId was given. Nothing shows while any request is still
      // loading.
      return (userId == null || user != null)
              && planWorkout != null
              && !isLoading();
    }

    public void toggleInstructions(StickyListHeadersListView listView, String indexPath) {
      // Expects a "section:row" path from the rows built above; an unknown path throws.
      String[] pieces = indexPath.split(":");
      Integer section = Integer.parseInt(pieces[0]);
      Integer item = Integer.parseInt(pieces[1]);

      List<Map<String, Object>> rows = (List<Map<String, Object>>)sections.get(section).get("rows");
      Map<String, Object> row = rows.get(item);

      // A missing flag counts as collapsed, so the first toggle expands the row.
      Boolean isExpanded = row.get("isExpanded") == null ? false : (Boolean)row.get("isExpanded");
      row.put("isExpanded", !isExpanded);

      // The rows are not regenerated; each visible ItemView is rebound to its own data so the
      // changed expansion state is redrawn in place.
      for (int index = 0; index < listView.getListChildCount(); index++) {
        WrapperView wrapperView = (WrapperView)listView.getListChildAt(index);
        View wrappedView = (wrapperView == null ? null : wrapperView.getItem());
        if (wrappedView instanceof ItemView) {
          ItemView view = (ItemView)wrappedView;
          view.setData(view.getData());
        }
      }
    }
  }
}
