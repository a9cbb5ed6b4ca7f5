package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

import org.apache.commons.lang3.StringUtils;

/**
 * Workout instructions ("instructions"), collapsed to a few lines until expanded. A tap sends
 * selected("toggle", "instructions", indexPath); the host flips "isExpanded" in the row and
 * redraws. With "canToggle" false the text is always shown in full. Web links in the text are
 * sent as selected("open", "url", url).
 */
public class PlanWorkoutInstructionsCellView extends ItemView {

    @PIView protected View contentView;
    @PIView protected View separatorView;
    @PIView protected View blockIndicatorView;
    @PIView private TextView titleLabelView;
    @PIView private TextView instructionsLabelView;
    @PIView private TextView toggleLabelView;

    public PlanWorkoutInstructionsCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_instructions_cell);
        // Only clicks on contentView toggle; setClickable further down switches this off when
        // there is nothing to expand.
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySelectionDelegate("toggle", "instructions", (String) data.get("indexPath"));
            }
        });
    }

    @Override
    public void updateMainUi() {
        showInstructions("Instructions", (String) data.get("instructions"));
    }

    /**
     * Draws the title and the text; the cell collapses to nothing when both are empty.
     */
    protected void showInstructions(String title, String instructions) {
        // Blank instructions count as none: the label is hidden and no toggle is offered.
        boolean hasText = StringUtils.isNotBlank(instructions);
        contentView.setVisibility(hasText || StringUtils.isNotBlank(title) ? VISIBLE : GONE);
        titleLabelView.setText(title);
        titleLabelView.setVisibility(StringUtils.isNotBlank(title) ? VISIBLE : GONE);
        // The text is trimmed so surrounding blank lines don't use up the three collapsed lines.
        setLinkedText(instructionsLabelView, hasText ? instructions.trim() : "", getSelectionDelegate());
        instructionsLabelView.setVisibility(hasText ? VISIBLE : GONE);

        // A missing "canToggle" counts as true; only an explicit FALSE turns the toggle off.
        boolean canToggle = hasText && !Boolean.FALSE.equals(data.get("canToggle"));
        // Text that cannot be toggled is always drawn expanded, so none of it can be cut off with
        // no way to reveal it.
        boolean expanded = !canToggle || Boolean.TRUE.equals(data.get("isExpanded"));
        instructionsLabelView.setMaxLines(expanded ? Integer.MAX_VALUE : 3);
        toggleLabelView.setText(expanded ? "Show less" : "Show more");
        toggleLabelView.setVisibility(canToggle ? VISIBLE : GONE);
        contentView.setClickable(canToggle);
    }

    /**
     * Shows text whose web links are reported to the delegate as selected("open", "url", url).
     * Without links the view takes no touches, so a tap on it reaches the cell.
     */
    public static void setLinkedText(TextView view, String text, final LegacyScreenDataSourceAdapter.SelectionDelegate delegate) {
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        // The spans come from Linkify; each is swapped for a ClickableSpan, so a tap goes to the
        // delegate instead of opening the link directly.
        URLSpan[] links = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (final URLSpan link : links) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (delegate != null) delegate.selected("open", "url", link.getURL());
                }
            }, spannable.getSpanStart(link), spannable.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.removeSpan(link);
        }
        view.setText(spannable);
        // LinkMovementMethod consumes touches on the view, so it is set only when there are links.
        view.setMovementMethod(links.length > 0 ? LinkMovementMethod.getInstance() : null);
    }
}
