/*
 * Shows the splash screen: a paged walkthrough with a line indicator, plus entry points to sign up
 * and log in, where the sign-up view is shown or hidden by the Settings allow-registration flag.
 * That flag is read once the view is created and again whenever the Messenger delivers the
 * settings-changed message this fragment registers for in onCreate. Each resume hides the action
 * bar and keyboard, sets up the pager and indicator again, and logs a screen view to Tag Manager
 * and a breadcrumb to Crashlytics. Both tap handlers lead to the same transaction, which replaces
 * the container with a LoginFragment and puts the splash on the back stack.
 */
package com.jallafen.android.common.fragments.splash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.walkthrough.WalkThroughImageAdapter;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.LinePageIndicator;
import com.jallafen.android.common.views.PagerContainer;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.KeyboardUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

public class SplashFragment extends Fragment implements ViewPager.OnPageChangeListener, Messenger.Observer {
    private static final String TAG = SplashFragment.class.getSimpleName();
    /**
     * Created on the first resume and reused on later resumes, so the pager keeps the same adapter
     * instance.
     */
    private WalkThroughImageAdapter mAdapter;
    @PIView
    private ViewPager viewPager;
    @PIView
    private PagerContainer pagerContainer;
    @PIView private View signup;

    public SplashFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden again in onResume, because onCreate does not run again when the fragment comes
        // back from the back stack.
        getActivity().getActionBar().hide();
        // handleMessage matches this same literal, so the two strings must stay identical for
        // updates to arrive.
        Messenger.getInstance().register("services::settings::data::changed", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return PowerInflater.inflate(this, getActivity(), R.layout.fragment_splash);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // signup can only be used once the view exists, so the first visibility update waits for
        // onViewCreated.
        updateButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().hide();
        KeyboardUtils.hideKeyboard(getActivity());

        // Found by id on each resume instead of being kept as a field.
        LinePageIndicator linePageIndicator = getView().findViewById(R.id.linePageIndicator);
        setupLinePageIndicator(linePageIndicator);

        TagManager.getInstance(this.getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", "SplashFragment"));

        FirebaseCrashlytics.getInstance().log("SplashFragment");
    }

    @Override
    public void handleMessage(String message, Map<String, ?> payload) {
        // Any other message is ignored.
        if (message.equals("services::settings::data::changed")) {
            updateButtons();
        }
    }

    private void updateButtons() {
        // GONE rather than INVISIBLE, so the sign-up view takes no layout space when registration
        // is off.
        if (Settings.getInstance().getAllowRegistration()) {
            signup.setVisibility(View.VISIBLE);
        } else {
            signup.setVisibility(View.GONE);
        }
    }

    /**
     * Required by the listener interface; the indicator passes page events here, but none of them
     * are used.
     */
    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) { }

    private void setupLinePageIndicator(LinePageIndicator linePageIndicator) {
        if (mAdapter == null) {
            mAdapter = new WalkThroughImageAdapter();
        }
        viewPager.setAdapter(mAdapter);
        // An offscreen limit equal to the page count keeps every walkthrough page alive, and
        // turning off clipping lets neighbouring pages draw outside the pager's bounds.
        pagerContainer.getViewPager().setOffscreenPageLimit(mAdapter.getCount());
        // Gap between pages, given in raw pixels, unlike the indicator sizes below, which go
        // through DeviceInfo.dip.
        viewPager.setPageMargin(15);
        pagerContainer.getViewPager().setClipChildren(false);
        pagerContainer.getViewPager().setClipToPadding(false);

        linePageIndicator.setCentered(true);
        linePageIndicator.setStrokeWidth(DeviceInfo.dip(3, viewPager.getContext()));
        linePageIndicator.setLineWidth(DeviceInfo.dip(20, viewPager.getContext()));
        linePageIndicator.setViewPager(viewPager);
        // The indicator is given this fragment as its page listener, so page events from the pager
        // reach the empty callbacks above.
        linePageIndicator.setOnPageChangeListener(this);

        // Returns to the first page on every resume, with animation.
        viewPager.setCurrentItem(0, true);
        viewPager.invalidate();
    }

    @PIMethod
    private void onClickLogin(View view) {
        goToLoginSignup();
    }

    @PIMethod
    private void onClickSignup(View view) {
        goToLoginSignup();
    }

    private void goToLoginSignup() {
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);

        LoginFragment loginSignupFragment = new LoginFragment();
        transaction.addToBackStack("LoginFragment");
        // replace removes whatever fragment is in the container, and the back stack entry lets
        // back navigation return to the splash.
        transaction.replace(R.id.container, loginSignupFragment, "LoginFragment");
        transaction.commit();

        // Turns on the up arrow for the login screen that takes over the container.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
