/*
 * Posts the picked start date to the plan's start endpoint while a loading dialog is shown, and
 * reports success or failure in that dialog. On success it clears the fragment stack back to the
 * root screen. The plan id or slug comes from the fragment arguments; the date is read from the
 * picker only when the start button is tapped.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.widget.DatePicker;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Starts a plan on a picked date, which puts its workouts on the user's calendar, then returns to
 * the root screen.
 */
public class PlanStartFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "PlanStartFragment";

    @PIView private DatePicker datePickerView;

    /**
     * Filled from the "planIdOrSlug" argument that PlanFragmentLegacy's start button puts in.
     */
    @PIArg(required = true, nonNull = true) private String planIdOrSlug;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_plan_start;
        mTitle = getString(R.string.start_plan);
    }

    @PIMethod
    private void onClickStartButtonView() {
        // DatePicker months are 0-based; e.g. March 5 2024 is sent as "03/05/2024".
        String startDate = String.format(Locale.US, "%02d/%02d/%04d",
                datePickerView.getMonth() + 1, datePickerView.getDayOfMonth(), datePickerView.getYear());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("start_date", startDate);

        // The dialog is shown before the request starts, so it covers the whole wait.
        final LoadingDialog loadingDialog = new LoadingDialog(getMainActivity())
                .setMessage("Starting plan...")
                .setTimeOut(AppRequest.LONGEST_TIMEOUT);
        loadingDialog.show();

        // For example, planIdOrSlug "abc" posts to the path "plans/abc/start" with a single field,
        // start_date.
        Api.getInstance().post(Api.getInstance().urlWithPath("plans/" + planIdOrSlug + "/start", null), params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                // On failure the screen stays open, so the user can change the date and tap start
                // again.
                if (error != null) {
                    loadingDialog.setFinalMessage("Failed to start this plan. Please try again later.");
                    loadingDialog.dismiss();
                    return;
                }
                loadingDialog.setFinalMessage("This plan has been added to your schedule.");
                loadingDialog.dismiss();
                // Back to the root screen, whose calendar reloads with the plan's workouts.
                getMainActivity().clearStack();
            }
        });
    }
}
