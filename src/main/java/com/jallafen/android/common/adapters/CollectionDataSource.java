/*
 * Flattens sections into one list of row maps and shows it in a RecyclerView through an inner
 * adapter, which builds one cell class per distinct row type by reflection. Subclasses fill
 * sections and call generateViewModel; the adapter reads only the flattened items. One selected
 * position is shared by all cells, and both row taps and cell messages are passed on to the
 * message delegate.
 */
package com.jallafen.android.common.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.views.ItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView list over sections: {"header"?: row, "rows": [row, ...]}, where a row is
 * {"type": ItemView subclass with a (Context, MessageDelegate) constructor, "message"?, "payload"?,
 * ...cell data}. Cells get this data source as their message delegate. Tapping a row with a
 * "message" selects it and sends that message with the row's "payload".
 */
public abstract class CollectionDataSource implements MessageDelegate {

    protected RecyclerView collectionView;
    /**
     * Created in the field initializer, which runs before the constructor body, so it exists when
     * the constructor attaches the list.
     */
    protected RecyclerView.Adapter adapter = new ItemAdapter();
    protected List<Map> sections = new ArrayList<>();

    private final ScreenDataSourceDelegate delegate;
    private final MessageDelegate messageDelegate;
    private final List<Map> items = new ArrayList<>();
    /**
     * A row's view type is its class's index here; the list only grows, so a class keeps the same
     * view type across rebuilds.
     */
    private final List<Class> types = new ArrayList<>();
    /**
     * -1 means no row is selected. generateViewModel does not reset it, so after a rebuild the
     * same index stays selected even if different rows now sit there.
     */
    private int selectedPosition = -1;

    public CollectionDataSource(RecyclerView listView, ScreenDataSourceDelegate delegate, MessageDelegate messageDelegate) {
        this.delegate = delegate;
        this.messageDelegate = messageDelegate;
        // This runs configureCollectionLayout from the base constructor, before a subclass's own
        // fields are set, so overrides must not depend on them.
        setCollectionView(listView);
    }

    /** Attaches the list (again after the screen's view is rebuilt). */
    public void setCollectionView(RecyclerView collectionView) {
        this.collectionView = collectionView;
        configureCollectionLayout();
        collectionView.setAdapter(adapter);
    }

    /**
     * The default is a vertical linear list; subclasses override this to use another layout
     * manager.
     */
    protected void configureCollectionLayout() {
        collectionView.setLayoutManager(new LinearLayoutManager(collectionView.getContext()));
    }

    public abstract Boolean canShowData();

    public abstract void requestData();

    /** Turns sections into list items, header first; subclasses fill sections, then call this. */
    public void generateViewModel() {
        items.clear();
        for (Map section : sections) {
            if (section.get("header") != null) items.add((Map) section.get("header"));
            // Every section needs a "rows" list, because addAll throws on null.
            items.addAll((List<Map>) section.get("rows"));
        }
        adapter.notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // A full refresh rebinds every cell, which clears the selected state on the cell selected
        // before.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handleMessage(String message, Object data) {
        if (messageDelegate != null) messageDelegate.handleMessage(message, data);
    }

    protected void notifyDelegateDataUpdated(String key) {
        if (delegate != null) delegate.dataUpdated(key);
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Example: rows typed A, B, A give view types 0, 1, 0, because the second A finds its
            // existing index.
            Class type = (Class) items.get(position).get("type");
            if (!types.contains(type)) types.add(type);
            return types.indexOf(type);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            try {
                // The row class needs a public (Context, MessageDelegate) constructor. If it
                // fails, a blank View stands in, and onBindViewHolder skips that View because it
                // is not an ItemView.
                view = (View) types.get(viewType).getConstructor(Context.class, MessageDelegate.class)
                        .newInstance(parent.getContext(), CollectionDataSource.this);
            } catch (Exception e) {
                Log.e("CollectionDataSource", "Cannot build " + types.get(viewType), e);
                view = new View(parent.getContext());
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final Map item = items.get(position);
            if (!(holder.itemView instanceof ItemView)) return;
            ((ItemView) holder.itemView).setData(item);
            holder.itemView.setSelected(position == selectedPosition);
            // The listener is set to null when the row has no message, so a recycled holder does
            // not keep the previous row's tap action.
            holder.itemView.setOnClickListener(item.get("message") == null ? null : new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder's current position is read at tap time because rows may have
                    // moved since binding.
                    setSelectedPosition(holder.getAdapterPosition());
                    handleMessage((String) item.get("message"), item.get("payload"));
                }
            });
        }
    }
}
