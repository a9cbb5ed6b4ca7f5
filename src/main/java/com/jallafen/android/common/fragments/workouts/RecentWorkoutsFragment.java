/*
 * Lists the user's recently logged workouts through a RecentWorkoutsDataSource bound to the list
 * view, and handles the messages from its cells. A preview message pushes a
 * UserWorkoutFragmentLegacy with its edit button off. A log-or-schedule message checks the date
 * argument against today: it logs directly unless the date is in the future, and in that case it
 * asks whether to schedule. userId and date come from the arguments and are read only when a new
 * data source is built; an existing one that can still show data is just rebound to the new list
 * view.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.CollectionFragment;
import com.jallafen.android.common.fragments.workouts.views.WorkoutsUserWorkoutCellView;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.utils.NavigationMediator;
import com.jallafen.android.common.views.LoadingDialog;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class RecentWorkoutsFragment extends CollectionFragment
{
    private static final String TAG = "RecentWorkoutsFragment";

    private Long userId;
    private LocalDate date;

    public RecentWorkoutsFragment()
    {
        super();
        // Both values are set before any lifecycle callback runs.
        this.showsProfileButton = false;
        this.fragmentLayout = R.layout.fragment_recent_workouts;
    }

    ///////////////////////////////
    //// LIFECYCLE ///////////
    ///////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.emptyPanelView.setMessage("You haven't logged any workouts recently.");
        this.emptyPanelView.getButtonView().setText("Check Again");

        // A still-usable data source is kept across view recreation and only given the new list
        // view; otherwise the arguments are read and a new source is created.
        if(this.getDataSource() == null || !this.getDataSource().canShowData())
        {
            Bundle args = this.getArguments();
            //define userId, date
            this.userId = args.getLong("userId");
            // date must be set, since logOrScheduleWorkout compares it with today.
            this.date = (LocalDate)args.getSerializable("date");
            this.initDataSource();
        }
        else
        {
            this.getDataSource().setCollectionView(this.listView);
            this.updateMainUi();
        }

    }

    @Override
    public void handleMessage(String message, Object data)
    {
        // Both handled messages carry a UserWorkout; unrecognised messages fall back to the base
        // class.
        if(message.equals(RecentWorkoutsDataSource.Messages.logOrScheduleWorkout.name()))
        {
            UserWorkout workout = (UserWorkout)data;
            this.logOrScheduleWorkout(workout);
        }
        else if(message.equals(WorkoutsUserWorkoutCellView.Messages.previewWorkout.name()))
        {
            UserWorkout workout = (UserWorkout)data;
            Bundle args = new Bundle();
            args.putLong("userWorkoutId", workout.getUserWorkoutId());
            args.putBoolean("showsEditButton", false);
            // The push below casts getActivity() to MainActivity, so the host activity must be
            // one.
            Fragment fragment = new UserWorkoutFragmentLegacy();
            fragment.setArguments(args);
            ((MainActivity)this.getActivity()).pushFragment(fragment);
        }
        else
            super.handleMessage(message, data);
    }

    @Override
    public void updateMainUi()
    {
        super.updateMainUi();

        if(false == this.getDataSource().canShowData())
            return;
    }

    protected void logOrScheduleWorkout(UserWorkout workout)
    {
        // "Today" follows the system default zone. Only a strictly later date offers scheduling;
        // the same day or earlier opens the logger.
        LocalDate today = LocalDate.now();
        // If the selected date is in the future, give the option to schedule OR log
        if (this.date.compareTo(today) > 0)
            this.scheduleWorkout(workout, this.date, this.userId);
        else
            this.logWorkout(workout, this.date, this.userId);
    }


    protected void scheduleWorkout(UserWorkout workout, LocalDate date, Long userId)
    {
        // Back or an outside tap cancels without scheduling or logging; Log Now behaves as for a
        // past date.
        new AlertDialog.Builder(this.getActivity())
                .setCancelable(true)
                .setTitle("Log Later?")
                .setMessage("You selected a future date. Would you like to schedule this workout to log later?")
                .setPositiveButton("Log Later", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final LoadingDialog loadingDialog = new LoadingDialog(getActivity())
                                .setMessage("Scheduling workout...")
                                .setTimeOut(AppRequest.LONGEST_TIMEOUT);
                        loadingDialog.show();

                        // Month, day and four-digit year with slashes; the UTC zone leaves a plain
                        // LocalDate's day unchanged.
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy").withZone(ZoneOffset.UTC);
                        final String dateText = formatter.format(date);
                        // The anonymous JSONObject subclass fills its keys in an instance
                        // initializer, capturing workout and dateText.
                        Event.schedule(new JSONObject()
                        {
                            {
                                put("id", workout.getUserWorkoutId());
                                put("type", "logged-workout");
                                put("date", dateText);
                            }
                        })
                        .done(new DoneCallback()
                        {
                            @Override
                            public void onDone(Object result)
                            {
                                String message = "This workout was successfully scheduled to " + dateText + "!";
                                loadingDialog.setFinalMessage(message);
                                loadingDialog.dismiss();
                                // Only success clears the back stack; a failure keeps the user on
                                // this list.
                                getMainActivity().clearStack();
                            }
                        }).fail(new FailCallback()
                        {
                            @Override
                            public void onFail(Object rejection)
                            {
                                loadingDialog.setFinalMessage("Failed to schedule workout. Please try again later.");
                                loadingDialog.dismiss();
                            }
                        });
                    }
                })
                .setNegativeButton("Log Now", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        logWorkout(workout, date, userId);
                    }
                })
                .create()
                .show();
    }

    protected void logWorkout(UserWorkout workout, LocalDate date, Long userId)
    {
        // NavigationMediator picks and builds the logger fragment for this workout, user and date.
        Fragment fragment = NavigationMediator.getLogger(workout, userId, date);
        this.getMainActivity().pushFragment(fragment, true);
    }


    protected void initDataSource()
    {
        // Relies on userId and date having been read from the arguments first.
        this.setDataSource(new RecentWorkoutsDataSource(this.listView, this, this, this.userId, this.date));
    }


    @Override
    public RecentWorkoutsDataSource getDataSource()
    {
        // Valid while the data source is the one created in initDataSource.
        return (RecentWorkoutsDataSource)super.getDataSource();
    }

}
