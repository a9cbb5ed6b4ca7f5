/*
 * Shows one group as a list cell. setupUI hands the base view this cell's layout, and updateMainUi
 * reads the Group stored under the "group" key of the inherited data map, then loads its image URL
 * with Picasso and sets its trimmed name.
 */
package com.jallafen.android.common.fragments.groups.views;

import android.content.Context;
import android.widget.TextView;

import butterknife.BindView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.views.ItemView;
import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

public class GroupsGroupCellView extends ItemView {

    private static final String TAG = GroupsGroupCellView.class.getSimpleName();

    @BindView(R.id.groupImageView) protected ShapeableImageView groupImageView;
    @BindView(R.id.nameTextView) protected TextView nameTextView;

    public GroupsGroupCellView(Context context, MessageDelegate messageDelegate) {
        super(context, messageDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        super.setupUI(context, R.layout.view_groups_group_cell);
    }

    @Override
    public void updateMainUi() {

        // Update Views
        final Group group = (Group) data.get("group");

        // No group in the map leaves the image and the name exactly as they were.
        if (group == null)
            return;

        // A blank URL skips the load and clears the image, with any load still pending for it.
        if (StringUtils.isNotBlank(group.getImageUrl())) {
            Picasso.get().load(group.getImageUrl()).into(groupImageView);
        } else {
            Picasso.get().cancelRequest(groupImageView);
            groupImageView.setImageDrawable(null);
        }

        // The name must be non-null because trim() is called on it; for example " Runners " is
        // shown as "Runners".
        nameTextView.setText(group.getName().trim());

    }
}
