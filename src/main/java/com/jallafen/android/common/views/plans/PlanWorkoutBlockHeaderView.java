package com.jallafen.android.common.views.plans;

import android.content.Context;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.PlanWorkoutBlock;

/**
 * Header of a plan workout block ("planWorkoutBlock"): its summary and collapsible instructions,
 * coloured by block type, with a separator above every block but the first ("isFirstBlock").
 */
public class PlanWorkoutBlockHeaderView extends PlanWorkoutInstructionsCellView {

    public PlanWorkoutBlockHeaderView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
        super(context, selectionDelegate, messageDelegate);
    }

    @Override
    public void updateMainUi() {
        PlanWorkoutBlock block = (PlanWorkoutBlock) data.get("planWorkoutBlock");
        showBlock(block.blockSummary(), block.getInstructions(), block.getBlockType());
    }

    protected void showBlock(String title, String instructions, String blockType) {
        // Only an explicit TRUE hides the separator; a row without "isFirstBlock" draws it.
        separatorView.setVisibility(Boolean.TRUE.equals(data.get("isFirstBlock")) ? GONE : VISIBLE);
        // A block header always shows its indicator, unlike exercise rows, which show it only when
        // the workout has special blocks.
        blockIndicatorView.setVisibility(VISIBLE);
        blockIndicatorView.setBackgroundColor(blockColor(getContext(), blockType));
        showInstructions(title, instructions);
    }

    /**
     * The secondary colour of a block type: superset and circuit have their own, all others share
     * one.
     */
    public static int blockColor(Context context, String blockType) {
        // The literal is compared first, so a null or unknown type gets the shared colour instead
        // of throwing.
        int color = "superset".equals(blockType) ? R.color.workout_block_superset_secondary_background
                : "circuit".equals(blockType) ? R.color.workout_block_circuit_secondary_background
                : R.color.workout_block_other_secondary_background;
        // Resolves the colour resource to an ARGB int, which setBackgroundColor needs; passing the
        // resource id directly would paint a wrong colour.
        return context.getResources().getColor(color);
    }
}
