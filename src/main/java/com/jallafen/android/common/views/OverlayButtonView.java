/*
 * A view holding a single Material button whose title comes from buttonTitle and whose taps go to
 * the message delegate as a buttonTap message.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jallafen.android.common.R;
import com.google.android.material.button.MaterialButton;

public class OverlayButtonView extends IBView {

    @BindView(R.id.buttonView) protected MaterialButton buttonView;

    /**
     * Starts empty, so the first updateMainUi shows a blank button until a title is set.
     */
    private String buttonTitle = "";

    public enum Messages {
        buttonTap,
    }

    public OverlayButtonView(Context context) {
        super(context);
    }

    public OverlayButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void  setupUI(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_overlay_button, this, true);
        ButterKnife.bind(this, rootView);

        updateMainUi();
    }

    protected void updateMainUi() {
        buttonView.setText(buttonTitle);
    }

    @OnClick(R.id.buttonView)
    protected void handleButtonViewTap() {
        // Only the enum name is sent, with no data.
        notifyMessageDelegate(Messages.buttonTap.name(), null);
    }

    ////////////////////////////////////////////////////////////////////////////
    // MARK: - Public methods
    ////////////////////////////////////////////////////////////////////////////

    public void setButtonTitle(String title) {
        // The title is stored before redrawing, so later calls to updateMainUi keep showing it.
        buttonTitle = title;
        updateMainUi();
    }
}
