/*
 * Runs the sign-in screen: it collects an email and a password, checks them locally, calls
 * User.login and on success opens MainActivity and finishes the hosting activity. The same screen
 * starts password recovery through an email dialog and User.recover, and swaps in SignupFragment
 * through the back stack. A LoadingDialog built in onCreate covers each network call; it is shown
 * first and then dismissed or switched to an error state by the result. The register button's
 * visibility follows Settings, read when the view is created and again whenever the messenger
 * posts a settings change.
 */
package com.jallafen.android.common.fragments.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.FormEditTextView;
import com.jallafen.android.common.views.LoadingDialog;
import com.fuzz.android.dialogs.DialogModule;
import com.fuzz.android.util.StringUtils;
import com.fuzz.android.views.EditTextDialogBuilder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class LoginFragment extends Fragment implements Messenger.Observer {

    private static final String TAG = LoginFragment.class.getSimpleName();

    @BindView(R.id.emailContainerView) protected FormEditTextView emailContainerView;
    /**
     * Filled in onViewCreated from the editText child of emailContainerView, so it is null until
     * the view exists.
     */
    private TextInputEditText email;
    @BindView(R.id.passwordContainerView) protected FormEditTextView passwordContainerView;
    private TextInputEditText password;
    @BindView(R.id.loginButton) protected Button loginButton;
    @BindView(R.id.registerButton) protected Button registerButton;
    @BindView(R.id.forgotPasswordButton) protected Button forgotPasswordButton;

    /**
     * Covers the login request; validation failures close it with dismissSuper, and the request
     * result dismisses it or shows its error state.
     */
    private LoadingDialog mLoginSignupDialog;
    /**
     * Covers the password recovery request started from the forgot-password dialog.
     */
    private LoadingDialog recoverDialog;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register to receive messages.
        Messenger.getInstance().register("services::settings::data::changed", this);

        // Both dialogs need the attached activity and string resources, so they are built here and
        // not in field initialisers, which run before the fragment is attached.
        mLoginSignupDialog = new LoadingDialog(getActivity())
                .setMessage(getString(R.string.logging_in))
                .setFinalMessage(getString(R.string.login_success_message));

        recoverDialog = new LoadingDialog(getActivity())
                .setMessage(getString(R.string.recovering))
                .setFinalMessage(getString(R.string.recovery_email_sent_message));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard whenever the screen leaves the foreground.
        dismissKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Google Analytics
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", "LoginFragment"));

        // Crashlytics
        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Binds the @BindView fields and @OnClick handlers to views inside rootView before the
        // view is returned.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both containers hold a child with the same editText id, so the search is scoped to each
        // container to pick the right field.
        email = emailContainerView.findViewById(R.id.editText);
        password = passwordContainerView.findViewById(R.id.editText);

        // Set Input Types
        email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Only the email of a previously known user is prefilled; the password field is not
        // touched.
        User currentUser = User.currentUser();

        if (currentUser != null) {
            email.setText(currentUser.getEmail());
        }

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action on the password field runs the same path as tapping
                // the login button; returning true consumes the event, and any other action falls
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleLoginButtonTap();
                    return true;
                }
                return false;
            }
        });

        // Sets the register button's initial visibility; later changes arrive through
        // handleMessage.
        updateRegistrationUi();

        // Fixed content descriptions give each control a stable label that does not depend on its
        // displayed text.
        email.setContentDescription("emailTextField");
        password.setContentDescription("passwordTextField");

        loginButton.setContentDescription("loginButton");
        registerButton.setContentDescription("registerButton");
        forgotPasswordButton.setContentDescription("forgotPasswordButton");

    }

    // -----------------
    // UI Handlers
    // -----------------

    @OnClick(R.id.loginButton) protected void handleLoginButtonTap() {

        mLoginSignupDialog.setTimeOut(100000000);
        // The loading dialog is shown before validation, so each failing branch below must take it
        // down again with dismissSuper before showing its alert.
        mLoginSignupDialog.show();

        Boolean correctValidation = true;

        String emailText = email.getText().toString();
        String passwordText = password.getText().toString();

        // Checks run in a fixed order and only the first match produces an alert: both fields
        // empty, then email empty, then password empty, then any whitespace in the email. The
        // password is not checked for whitespace, and the email format is not checked here.
        if (StringUtils.stringNullOrEmpty(emailText) && StringUtils.stringNullOrEmpty(passwordText))
        {
            correctValidation = false;
            mLoginSignupDialog.dismissSuper();
            DialogModule.makeDialog(loginButton.getContext(), getString(R.string.alert_login_empty_field), getString(R.string.login_title),getString(R.string.close),null);
        }
        else if (StringUtils.stringNullOrEmpty(emailText))
        {
            correctValidation = false;
            mLoginSignupDialog.dismissSuper();
            DialogModule.makeDialog(loginButton.getContext(), getString(R.string.alert_login_empty_email), getString(R.string.login_title), getString(R.string.close),null);
        }
        else if (StringUtils.stringNullOrEmpty(passwordText))
        {
            correctValidation = false;
            mLoginSignupDialog.dismissSuper();
            DialogModule.makeDialog(loginButton.getContext(), getString(R.string.alert_login_empty_password), getString(R.string.login_title),getString(R.string.close),null);
        }
        else if (hasWhitespace(emailText))
        {
            correctValidation = false;
            mLoginSignupDialog.dismissSuper();
            DialogModule.makeDialog(loginButton.getContext(), getString(R.string.alert_login_contains_whitespace), getString(R.string.login_title),getString(R.string.close),null);
        }

        if (correctValidation) {

            // The login payload is a flat object with only the email and password keys.
            JSONObject user = new JSONObject();
            user.put("email", emailText);
            user.put("password", passwordText);

            // Send Login Request
            User
                .login(user)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {

                        // On success the dialog is dismissed before the switch to MainActivity,
                        // which also finishes the hosting activity.
                        mLoginSignupDialog.dismiss();
                        startMainActivity();
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object rejection) {
                        // The rejection is cast to Throwable, so the login promise is expected to
                        // fail with an exception; its message is shown as a toast beside the
                        // dialog's error state.
                        mLoginSignupDialog.showError("Login Failed");
                        Toast.makeText(getActivity(), ((Throwable) rejection).getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

        }
    }

    @OnClick(R.id.forgotPasswordButton) protected void handleForgotPasswordButtonTap() {

        EditTextDialogBuilder builder = new EditTextDialogBuilder(getActivity(),InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,null);
        builder.setTitle(getString(R.string.alert_enter_email_address));
        builder.setNegativeButton(getString(R.string.cancel),null);
        builder.setPositiveButton(getString(R.string.date_time_done),null);
        builder.setValidityChecker(new EditTextDialogBuilder.ValidityChecker() {
            public boolean isValid(String text) {
                // Return true if valid.
                return Patterns.EMAIL_ADDRESS.matcher(text).matches();
            }
        }).setInputCheckListener(new EditTextDialogBuilder.InputCheckListener() {
            @Override
            public void onFailure(String s) {
                // Shows message for failure.
                Toast.makeText(getActivity(), getString(R.string.alert_invalid_email), Toast.LENGTH_SHORT).show();
            }
            // The parameter shadows the email field, so the address sent to User.recover is the
            // one typed into this dialog, not the one in the login form.
            @Override
            public void onSuccess(String email) {
                // Proceed: Call action.
                recoverDialog.show();

                User
                    .recover(email)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {

                            // The response JSON must carry an integer "success" field; only the
                            // value 1 dismisses the dialog, and 0 or any other number shows the
                            // recovery error.
                            Integer success = ((JSONObject) ((Api.ApiResponse) result).getJson()).getInteger("success");

                            if (success == 1) {
                                recoverDialog.dismiss();
                            }
                            else {
                                recoverDialog.showError("Recovery Failed");
                            }
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            // As with login, the rejection is treated as a Throwable and its
                            // message is shown as a toast.
                            recoverDialog.showError("Recovery Failed");
                            Toast.makeText(getActivity(), ((Throwable) rejection).getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

            }
        });
        builder.show();

    }

    @OnClick(R.id.registerButton) protected void handleRegisterButtonTap() {

        // Without an attached activity there is no fragment manager to navigate with, so the tap
        // is ignored.
        if (getActivity() == null) {
            return;
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();

        SignupFragment frag = new SignupFragment();
        // Replaces whatever is in the container with the signup screen and records the step on the
        // back stack; that entry is what SignupFragment's login button pops to return here.
        fm.beginTransaction().addToBackStack("SignupFragment").replace(R.id.container, frag, "SignupFragment").commit();
    }

    // -----------------------
    // Messenger Notifications
    // -----------------------

    @Override
    public void handleMessage(String message, Map<String, ?> data) {
        // Only the settings change message is handled; any other message is ignored.
        if (message.equals("services::settings::data::changed")) {
            updateRegistrationUi();

        }
    }

    // -----------------
    // UI Updaters
    // -----------------

    private void updateRegistrationUi() {

        if (Settings.getInstance().getAllowRegistration()) {
            registerButton.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the other
            // controls do not shift when registration is toggled.
            registerButton.setVisibility(View.INVISIBLE);
        }
    }

    private void startMainActivity() {

        // Finishing the hosting activity after starting MainActivity removes the login screen from
        // the task, so back does not return to it; nothing happens while the fragment is detached.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    protected void dismissKeyboard() {
        // Any failure, such as no view or no activity yet, is swallowed and the call does nothing.
        try {
            View view = getView().getRootView();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Throwable t) {
            return;
        }
    }

    private Boolean hasWhitespace(String str)
    {
        if (str == null) {
            return false;
        }
        else {
            Pattern pattern = Pattern.compile("\\s");
            Matcher matcher = pattern.matcher(str);
            return matcher.find();
        }
    }

}
