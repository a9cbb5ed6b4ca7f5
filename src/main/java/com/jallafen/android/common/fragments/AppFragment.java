package com.jallafen.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.fuzz.android.activities.BackstackHandler;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PowerInflater;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * Base screen: fills its @PIArg fields from the arguments, inflates mLayout through PowerInflater
 * (which injects the @PIView fields and @PIMethod handlers), shows mTitle in the toolbar and can
 * show a loading indicator over its content.
 */
public class AppFragment extends Fragment implements BackstackHandler {

    protected int mLayout;
    protected String mTitle;

    private boolean loadArgs;
    private boolean showLoad;
    private ProgressBar loadingView;

    /**
     * Turns on argument loading; must be called before super.onCreate, which fills the fields.
     */
    public void setLoadArgs(boolean loadArgs) {
        this.loadArgs = loadArgs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (loadArgs) {
            loadArguments(getArguments());
        }
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (mTitle == null && getArguments() != null) {
            mTitle = getArguments().getString("Title");
        }
    }

    /**
     * Each @PIArg field takes the argument named argName, or its own name when argName is empty.
     * Absent arguments leave the field's initial value.
     */
    private void loadArguments(Bundle arguments) {
        if (arguments == null) {
            return;
        }
        for (Class<?> c = getClass(); c != AppFragment.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                PIArg arg = field.getAnnotation(PIArg.class);
                String key = arg == null ? null : (arg.argName().isEmpty() ? field.getName() : arg.argName());
                if (key == null || !arguments.containsKey(key)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(this, arguments.get(key));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = new FrameLayout(getActivity());
        rootView.addView(PowerInflater.inflate(this, getActivity(), mLayout), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingView = new ProgressBar(getActivity());
        rootView.addView(loadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setShowLoad(showLoad);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingView = null;
    }

    /** The view is rebuilt each time the screen is shown, so the toolbar is set up here. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionBarForFragment(false);
    }

    /** Shows or hides the loading indicator; remembered while there is no view. */
    public void setShowLoad(boolean showLoad) {
        this.showLoad = showLoad;
        if (loadingView != null) {
            loadingView.setVisibility(showLoad ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets up the toolbar as the screen is shown: mTitle, or the logo when the title is blank.
     * Screens that change the bars further override this and call super.
     */
    public void actionBarForFragment(boolean animated) {
        showToolbarTitle(getActivity(), mTitle);
    }

    /** Shows title in the main toolbar, or its logo when the title is blank. */
    public static void showToolbarTitle(Activity activity, String title) {
        View titleView = activity == null ? null : activity.findViewById(R.id.main_toolbar_title_text_view);
        View logoView = activity == null ? null : activity.findViewById(R.id.main_toolbar_logo_image_view);
        if (titleView == null || logoView == null) {
            return;
        }
        boolean hasTitle = StringUtils.isNotBlank(title);
        ((TextView) titleView).setText(hasTitle ? title : "");
        titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        logoView.setVisibility(hasTitle ? View.GONE : View.VISIBLE);
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /** Iconify key of the toolbar back arrow; blank shows none. */
    public String getBackButtonIconCode() {
        return "fas-fa-arrow-left";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
