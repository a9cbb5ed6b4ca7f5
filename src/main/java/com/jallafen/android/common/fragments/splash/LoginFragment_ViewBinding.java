/*
 * Connects a LoginFragment to its inflated views. The constructor looks up each required view,
 * stores it in the fragment's fields and attaches click listeners that call the fragment's
 * handlers. unbind clears those fields and listeners again. The binding holds its target until
 * unbind, which may run only once.
 */
package com.jallafen.android.common.fragments.splash;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jallafen.android.common.R;
import com.jallafen.android.common.views.FormEditTextView;

public class LoginFragment_ViewBinding implements Unbinder {
    /**
     * Cleared on the first unbind; its null value is what marks the bindings as released.
     */
    private LoginFragment target;

    /**
     * The three button views are kept separately so unbind can remove their listeners after the
     * fragment's fields are nulled.
     */
    private View loginButtonView;
    private View registerButtonView;
    private View forgotPasswordButtonView;

    public LoginFragment_ViewBinding(final LoginFragment target, View source) {
        this.target = target;

        // A required lookup fails with an exception naming the field if the id is missing from
        // source or the view has a different type.
        target.emailContainerView = Utils.findRequiredViewAsType(source, R.id.emailContainerView, "field 'emailContainerView'", FormEditTextView.class);
        target.passwordContainerView = Utils.findRequiredViewAsType(source, R.id.passwordContainerView, "field 'passwordContainerView'", FormEditTextView.class);

        View view;
        view = Utils.findRequiredView(source, R.id.loginButton, "field 'loginButton' and method 'handleLoginButtonTap'");
        target.loginButton = Utils.castView(view, R.id.loginButton, "field 'loginButton'", Button.class);
        loginButtonView = view;
        // A debouncing listener drops repeated clicks that arrive in quick succession, so a burst
        // of taps does not run the handler several times.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.handleLoginButtonTap();
            }
        });

        view = Utils.findRequiredView(source, R.id.registerButton, "field 'registerButton' and method 'handleRegisterButtonTap'");
        target.registerButton = Utils.castView(view, R.id.registerButton, "field 'registerButton'", Button.class);
        registerButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.handleRegisterButtonTap();
            }
        });

        view = Utils.findRequiredView(source, R.id.forgotPasswordButton, "field 'forgotPasswordButton' and method 'handleForgotPasswordButtonTap'");
        target.forgotPasswordButton = Utils.castView(view, R.id.forgotPasswordButton, "field 'forgotPasswordButton'", Button.class);
        forgotPasswordButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.handleForgotPasswordButtonTap();
            }
        });
    }

    @Override
    public void unbind() {
        LoginFragment target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.emailContainerView = null;
        target.passwordContainerView = null;
        target.loginButton = null;
        target.registerButton = null;
        target.forgotPasswordButton = null;

        // Removing the listeners drops the anonymous listener objects and their references to the
        // fragment.
        loginButtonView.setOnClickListener(null);
        loginButtonView = null;

        registerButtonView.setOnClickListener(null);
        registerButtonView = null;

        forgotPasswordButtonView.setOnClickListener(null);
        forgotPasswordButtonView = null;
    }
}
