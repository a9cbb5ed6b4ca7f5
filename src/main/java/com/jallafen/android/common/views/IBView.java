package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jallafen.android.common.interfaces.MessageDelegate;

/**
 * A view built in code or from XML; every constructor calls setupUI, where subclasses inflate and
 * bind their layout. Taps are reported to the message delegate.
 */
public abstract class IBView extends FrameLayout {

    private MessageDelegate messageDelegate;

    public IBView(Context context) {
        super(context);
        // setupUI runs inside the superclass constructor, before subclass field initialisers. A
        // field it assigns must have no initialiser, or the initialiser overwrites the value
        // afterwards.
        setupUI(context);
    }

    public IBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public IBView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
    }

    public void setMessageDelegate(MessageDelegate messageDelegate) {
        this.messageDelegate = messageDelegate;
    }

    /**
     * With no delegate set, messages are dropped.
     */
    protected void notifyMessageDelegate(String message, Object payload) {
        if (messageDelegate != null) {
            messageDelegate.handleMessage(message, payload);
        }
    }
}
