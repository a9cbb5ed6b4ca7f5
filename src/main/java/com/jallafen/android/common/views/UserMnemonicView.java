/*
 * Lays out a horizontal row: a 32 dp circle in the main colour holding white initials, followed by
 * the name text. setUser picks the text to show and derives up to two initials from it.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.User;

import org.apache.commons.lang3.StringUtils;

/**
 * Names the user whose data is shown (when it is not the signed-in user): their initials in a
 * circle, then their name.
 */
public class UserMnemonicView extends LinearLayout {

    private final TextView initialsView;
    private final TextView nameView;

    public UserMnemonicView(Context context) {
        this(context, null);
    }

    public UserMnemonicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, R.color.main_color));
        initialsView = new TextView(context);
        initialsView.setBackground(circle);
        initialsView.setTextColor(Color.WHITE);
        initialsView.setGravity(Gravity.CENTER);
        int size = Math.round(32 * getResources().getDisplayMetrics().density);
        addView(initialsView, new LayoutParams(size, size));

        nameView = new TextView(context);
        nameView.setPadding(padding, 0, 0, 0);
        addView(nameView);
    }

    /** The user's name, or email when the name is blank. */
    public void setUser(User user) {
        // A null user shows nothing. A blank name falls back to the email, and a missing email
        // becomes an empty string, so split always gets a non-null string.
        String name = user == null ? "" : StringUtils.isNotBlank(user.getName()) ? user.getName() : StringUtils.defaultString(user.getEmail());
        StringBuilder initials = new StringBuilder();
        // split breaks on whitespace and drops empty pieces, so every word has a first character.
        // Only the first two words count: mary jane ross gives MJ, and an email with no spaces
        // gives one letter.
        for (String word : StringUtils.split(name)) {
            if (initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        initialsView.setText(initials);
        nameView.setText(name);
    }
}
