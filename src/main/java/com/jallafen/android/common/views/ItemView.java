package com.jallafen.android.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;

import java.util.Map;

import butterknife.ButterKnife;

/**
 * A list cell bound to a row map. Subclasses inflate their layout in setupUI, which runs from the
 * constructor, and draw the row in updateMainUi, which runs on every setData.
 */
public class ItemView extends FrameLayout {

    /**
     * Raw row map. It is null until the first setData.
     */
    protected Map data;

    private MessageDelegate messageDelegate;
    private LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate;

    public ItemView(Context context, MessageDelegate messageDelegate) {
        // No selection delegate, so notifySelectionDelegate does nothing for this cell.
        this(context, null, messageDelegate);
    }

    public ItemView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context);
        this.selectionDelegate = selectionDelegate;
        this.messageDelegate = messageDelegate;
        // The delegates are set before setupUI so it can use them. Subclass field initialisers run
        // after this call and would overwrite anything setupUI assigned.
        setupUI(context);
    }

    protected void setupUI(Context context) {
    }

    /** Inflates the layout into this view and binds its ButterKnife fields. */
    protected void setupUI(Context context, int layoutRes) {
        LayoutInflater.from(context).inflate(layoutRes, this, true);
        // Binds this view's annotated fields to views inside this view, so it must follow the
        // inflate.
        ButterKnife.bind(this, this);
    }

    public void updateMainUi() {
    }

    /**
     * Every call redraws, even when the same map is passed again.
     */
    public void setData(Map data) {
        this.data = data;
        updateMainUi();
    }

    public Map getData() {
        return data;
    }

    protected void notifyMessageDelegate(String message, Object payload) {
        if (messageDelegate != null) {
            messageDelegate.handleMessage(message, payload);
        }
    }

    protected void notifySelectionDelegate(String action, String type, String value) {
        if (selectionDelegate != null) {
            selectionDelegate.selected(action, type, value);
        }
    }

    protected LegacyScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate() {
        return selectionDelegate;
    }
}
