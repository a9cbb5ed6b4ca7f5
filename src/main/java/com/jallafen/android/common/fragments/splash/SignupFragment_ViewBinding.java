/*
 * Binds a SignupFragment's three form fields and two buttons to views found in a source view, and
 * sends taps on the buttons to the fragment's handlers through debouncing click listeners. The
 * constructor does every lookup and listener setup at once; unbind undoes it by nulling the
 * fragment's fields, removing both listeners and dropping this binding's own references, and it
 * can succeed only once per binding.
 */
package com.jallafen.android.common.fragments.splash;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;
import com.jallafen.android.common.views.FormEditTextView;

public class SignupFragment_ViewBinding implements Unbinder {
    private SignupFragment target;

    /**
     * Kept so unbind can remove the click listener even though the fragment's signupButton field
     * is nulled first.
     */
    private View signupButtonView;

    private View loginButtonView;

    public SignupFragment_ViewBinding(final SignupFragment target, View source) {
        this.target = target;

        View view;
        target.emailContainerView = Utils.findRequiredViewAsType(source, R.id.emailContainerView, "field 'emailContainerView'", FormEditTextView.class);
        target.passwordContainerView = Utils.findRequiredViewAsType(source, R.id.passwordContainerView, "field 'passwordContainerView'", FormEditTextView.class);
        target.nameContainerView = Utils.findRequiredViewAsType(source, R.id.nameContainerView, "field 'nameContainerView'", FormEditTextView.class);
        // The description string names both the field and the handler method that depend on this
        // view.
        view = Utils.findRequiredView(source, R.id.signupButton, "field 'signupButton' and method 'handleSignupButtonTap'");
        target.signupButton = Utils.castView(view, R.id.signupButton, "field 'signupButton'", Button.class);
        signupButtonView = view;
        // The debouncing listener keeps a quick burst of taps from running the handler more than
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.handleSignupButtonTap();
            }
        });
        view = Utils.findRequiredView(source, R.id.loginButton, "field 'loginButton' and method 'handleLoginButtonTap'");
        target.loginButton = Utils.castView(view, R.id.loginButton, "field 'loginButton'", Button.class);
        loginButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.handleLoginButtonTap();
            }
        });
    }

    @Override
    public void unbind() {
        SignupFragment target = this.target;
        // Clearing target before any other work makes a second unbind throw instead of touching
        // views that are already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.emailContainerView = null;
        target.passwordContainerView = null;
        target.nameContainerView = null;
        target.signupButton = null;
        target.loginButton = null;

        // The listeners capture the fragment, so they are removed to stop the views from keeping
        // it reachable.
        signupButtonView.setOnClickListener(null);
        signupButtonView = null;
        loginButtonView.setOnClickListener(null);
        loginButtonView = null;
    }
}
