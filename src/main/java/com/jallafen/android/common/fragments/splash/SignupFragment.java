/*
 * Runs the registration screen: it collects a full name, email and password, splits the name into
 * first and last names, checks each field locally and sends the result to User.register. On
 * success the hosting activity is finished in favour of MainActivity; on a failed check or request
 * a single LoadingDialog shows the error. The login button pops the back stack to return to the
 * screen that added this one. The ButterKnife unbinder is held from onCreateView until
 * onDestroyView.
 */
package com.jallafen.android.common.fragments.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.FormEditTextView;
import com.jallafen.android.common.views.LoadingDialog;
import com.fuzz.android.dialogs.DialogModule;
import com.fuzz.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class SignupFragment extends Fragment {

    private static final String TAG = SignupFragment.class.getSimpleName();

    @BindView(R.id.nameContainerView) protected FormEditTextView nameContainerView;
    private TextInputEditText name;
    @BindView(R.id.emailContainerView) protected FormEditTextView emailContainerView;
    private TextInputEditText email;
    @BindView(R.id.passwordContainerView) protected FormEditTextView passwordContainerView;
    private TextInputEditText password;
    @BindView(R.id.signupButton) protected Button signupButton;
    @BindView(R.id.loginButton) protected Button loginButton;

    private LoadingDialog mLoginSignupDialog;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView; the bound fields
     * are valid only between those two calls.
     */
    private Unbinder unbinder;

    public SignupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here because it needs the attached activity and string resources; it is reused for
        // every signup attempt of this fragment.
        mLoginSignupDialog = new LoadingDialog(getActivity())
                .setMessage(getString(R.string.signing_up))
                .setFinalMessage(getString(R.string.login_success_message));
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
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", "SignupFragment"));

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
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views and click listeners so the fragment holds no views after its view
        // is destroyed.
        unbinder.unbind();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each container has a child with the same editText id, so the search is scoped to the
        // container to pick the right field.
        email = emailContainerView.findViewById(R.id.editText);
        password = passwordContainerView.findViewById(R.id.editText);
        name = nameContainerView.findViewById(R.id.editText);

        // Set Input Types
        email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        name.setInputType(InputType.TYPE_CLASS_TEXT);

    }

    // -----------
    // UI Handlers
    // -----------

    @OnClick(R.id.signupButton) protected void handleSignupButtonTap() {

        // The dialog is shown before validation; a failed check takes it down with dismissSuper in
        // the else branch below.
        mLoginSignupDialog.setTimeOut(100000000);
        mLoginSignupDialog.show();

        String errorMessage = "";
        boolean errorFound = false;

        // Get the Strings
        String updatedEmail = email.getText().toString();
        // The name is split on whitespace; the first word is the first name and the remaining
        // words the last name. For example "Ann Lee Smith" gives "Ann" and "Lee Smith".
        List<String> splitName = wordsFromString(name.getText().toString());
        // A single word such as "Ann" yields a first name but a null last name, and a blank name
        // yields null for both; the checks below report either case.
        String updatedFirstName = splitName.size() > 0 ? splitName.get(0) : null;
        String updatedLastName = splitName.size() > 1 ? String.join(" ", splitName.subList(1, splitName.size())) : null;
        String updatedPassword = password.getText().toString();

        // Checks run in the order email, password, first name, last name, and only the first
        // missing field's message is kept; email format and whitespace are not checked.
        if (StringUtils.stringNullOrEmpty(updatedEmail))
        {
            errorFound = true;
            errorMessage = getString(R.string.alert_no_email);
        }
        else if (StringUtils.stringNullOrEmpty(updatedPassword))
        {
            errorFound = true;
            errorMessage = getString(R.string.alert_no_password);
        }
        else if (StringUtils.stringNullOrEmpty(updatedFirstName))
        {
            errorFound = true;
            errorMessage = getString(R.string.alert_no_first_name);
        }
        else if (StringUtils.stringNullOrEmpty(updatedLastName))
        {
            errorFound = true;
            errorMessage = getString(R.string.alert_no_last_name);
        }

        if (!errorFound) {

            JSONObject user = new JSONObject();
            user.put("email", updatedEmail);
            user.put("password", updatedPassword);
            user.put("first_name", updatedFirstName);
            user.put("last_name", updatedLastName);

            // Unlike the flat login payload, the registration fields are nested under a "user"
            // key, for example {"user": {"email": ..., "password": ..., "first_name": "Ann",
            // "last_name": "Lee Smith"}}.
            JSONObject json = new JSONObject();
            json.put("user", user);

            // Send Registration Request
            User.register(json)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {

                            mLoginSignupDialog.dismiss();
                            startMainActivity();
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            // The rejection is treated as a Throwable, and its message is shown as
                            // a toast after the dialog switches to its error state.
                            mLoginSignupDialog.showError("Registration Failed");
                            Toast.makeText(getActivity(), ((Throwable) rejection).getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

        }
        else {
            mLoginSignupDialog.dismissSuper();
            DialogModule.makeDialog(signupButton.getContext(), errorMessage, getString(R.string.signup_title),getString(R.string.close),null);
        }
    }

    @OnClick(R.id.loginButton) protected void handleLoginButtonTap() {

        // Without an attached activity there is no fragment manager, so the tap is ignored.
        // Otherwise the pop below returns to the screen that pushed this one, and it does nothing
        // on an empty back stack.
        if (getActivity() == null) {
            return;
        }

        // Pop Back to the Login Fragment
        getActivity().getSupportFragmentManager().popBackStack();
    }

    // -----------------
    // UI Updaters
    // -----------------

    private void startMainActivity() {

        // Finishing the hosting activity after starting MainActivity keeps back from returning to
        // the signup flow; nothing happens while the fragment is detached.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    protected void dismissKeyboard() {
        // Any failure, such as a missing view or activity, is swallowed.
        try {
            View view = getView().getRootView();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Throwable t) {
            return;
        }
    }

    protected List<String> wordsFromString(String str) {

        // A null string gives a new, empty list rather than null, so callers can check its size
        // directly.
        if (str == null)
            return new ArrayList<String>();

        // Splitting on runs of whitespace leaves an empty first piece when the text starts with
        // whitespace, and "" itself splits to [""], so the loop drops empty pieces: "  Ann  Lee"
        // becomes [Ann, Lee] and "" becomes an empty list.
        String[] pieces = str.split("\\s+");
        List<String> wordList = new ArrayList<>();
        for(String s : pieces){
            if(!s.isEmpty()){
                wordList.add(s);
            }
        }
        return wordList;
    }

}
