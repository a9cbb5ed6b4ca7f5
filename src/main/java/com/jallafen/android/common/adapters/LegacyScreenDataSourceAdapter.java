package com.jallafen.android.common.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.views.ItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * Sticky-header list adapter over sections of row maps. A section is {"rows": [row, ...],
 * "header"?: row}; a row is {"type": ItemView subclass, "tap"?: {action, type, value},
 * "swipe"?: {action, type, value}, ...cell data}. Cells are built from "type" with the
 * (Context, SelectionDelegate, MessageDelegate) constructor and bound with setData(row); a header
 * whose "expanded" is false hides the rows of its section.
 * <p>
 * Subclasses fill sections in generateViewModelDebounced and start their own requests: the
 * constructor neither builds the model nor requests data.
 */
public abstract class LegacyScreenDataSourceAdapter extends BaseAdapter implements StickyListHeadersAdapter, MessageDelegate {

    /**
     * Receives taps and swipes from cells as (action, type, value).
     */
    public interface SelectionDelegate {
        void selected(String action, String type, String value);
    }

    /**
     * The common delegate's callbacks, under this adapter's name.
     */
    public interface ScreenDataSourceDelegate extends com.jallafen.android.common.interfaces.ScreenDataSourceDelegate {
    }

    protected List<Map<String, Object>> sections = new ArrayList<>();

    private final Context context;
    private final ScreenDataSourceDelegate delegate;
    private final SelectionDelegate selectionDelegate;
    /**
     * Posted rebuilds run on the main thread, whichever thread called generateViewModel.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a rebuild is queued, so many calls in a row post only one.
     */
    private boolean rebuildPosted;
    private int loading, loaded, failed;

    public LegacyScreenDataSourceAdapter(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
        this.context = context;
        this.delegate = delegate;
        this.selectionDelegate = selectionDelegate;
    }

    public Context getContext() {
        return context;
    }

    /* === View model */

    public Boolean canShowData() {
        return true;
    }

    public void requestData() {
    }

    protected void generateViewModelDebounced() {
    }

    /**
     * Builds the model at once, so callers may index sections right after. When the data cannot be
     * shown yet, typically because a request flag is cleared later in the same callback chain, one
     * more build is posted to the main looper (several calls share one post), so the response that
     * arrives last always ends in a full model.
     */
    public void generateViewModel() {
        // Read before the build, so whether a second build is posted depends on the state at call
        // time.
        boolean ready = canShowData();
        generateViewModelDebounced();
        if (!ready && !rebuildPosted) {
            rebuildPosted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before building, so a call made during this build can queue another
                    // one.
                    rebuildPosted = false;
                    generateViewModelDebounced();
                }
            });
        }
    }

    /* === Request flags (bit masks: 1, 2, 4, ...) */

    public boolean isLoading(int request) {
        return (loading & request) != 0;
    }

    public boolean isLoading() {
        return loading != 0;
    }

    protected void setLoading(int request) { loading |= request; }

    protected void clearLoading(int request) { loading &= ~request; }

    protected void setLoaded(int request) { loaded |= request; }

    protected void clearLoaded(int request) { loaded &= ~request; }

    protected void setFailed(int request) { failed |= request; }

    protected void clearFailed(int request) { failed &= ~request; }

    /* === Delegates */

    protected void notifyDelegateRequestStarted(String key) {
        if (delegate != null) delegate.requestStarted(key);
    }

    protected void notifyDelegateDataUpdated(String key) {
        if (delegate != null) delegate.dataUpdated(key);
    }

    /** Sent when a request ends, on success and on failure. */
    protected void notifyDelegateRequestResolved(String key) {
        if (delegate != null) delegate.requestResolved(key);
    }

    protected void notifySelectionDelegate(String action, String type, String value) {
        if (selectionDelegate != null) selectionDelegate.selected(action, type, value);
    }

    /** Cells report taps here; they go on to the selection delegate. */
    public void selected(String action, String type, String value) {
        notifySelectionDelegate(action, type, value);
    }

    /** Cell messages go on to whichever delegate handles messages (the screen). */
    @Override
    public void handleMessage(String message, Object data) {
        Object target = selectionDelegate instanceof MessageDelegate ? selectionDelegate : delegate;
        if (target instanceof MessageDelegate) ((MessageDelegate) target).handleMessage(message, data);
    }

    /* === Positions */

    /** Section of the row at this position, counting every row of every section (no headers). */
    public int getSectionIndex(int flatPosition) {
        // Counts rows of collapsed sections too, and never headers or placeholders, so this is not
        // a list position. With sections of 3 and 2 rows, position 4 is section 1, row 1. Past the
        // end it returns -1.
        for (int section = 0; section < sections.size(); section++) {
            int count = rows(section).size();
            if (flatPosition < count) return section;
            flatPosition -= count;
        }
        return -1;
    }

    /** Index within its section of the row at this position, counted as in getSectionIndex. */
    public int getRowIndex(int flatPosition) {
        for (int section = 0; section < sections.size(); section++) {
            int count = rows(section).size();
            if (flatPosition < count) return flatPosition;
            flatPosition -= count;
        }
        return -1;
    }

    /** Rebinds the visible cells to the rows now at their positions, without a new layout pass. */
    public void refreshVisible(StickyListHeadersListView listView) {
        for (int index = 0; index < listView.getListChildCount(); index++) {
            View child = listView.getListChildAt(index);
            View item = child instanceof WrapperView ? ((WrapperView) child).getItem() : child;
            if (!(item instanceof ItemView)) continue;
            // getItem is null for a placeholder, so such a cell keeps its current data.
            Object row = getItem(listView.getFirstVisiblePosition() + index);
            // A row of another type than the cell is not bound; the cell is rebound to its own
            // data instead.
            boolean sameType = row instanceof Map && ((Map) row).get("type") == item.getClass();
            ((ItemView) item).setData(sameType ? (Map) row : ((ItemView) item).getData());
        }
    }

    private List<Map<String, Object>> rows(int section) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) sections.get(section).get("rows");
        // A section without "rows" counts as empty.
        return rows == null ? new ArrayList<Map<String, Object>>() : rows;
    }

    private Map<String, Object> header(int section) {
        return (Map<String, Object>) sections.get(section).get("header");
    }

    /** Rows shown for a section: none while its header's "expanded" is false. */
    private int shownRows(int section) {
        Map<String, Object> header = header(section);
        // Only an explicit false collapses a section. A missing or null "expanded" shows the rows.
        return header != null && Boolean.FALSE.equals(header.get("expanded")) ? 0 : rows(section).size();
    }

    /** List positions of a section: its shown rows, or one placeholder that carries a header. */
    private int positions(int section) {
        // A collapsed or empty section with a header keeps one position so its header still shows.
        // A section with no rows and no header takes none. For example, a collapsed header over 5
        // rows followed by a headerless section of 3 rows gives a count of 4.
        return shownRows(section) == 0 && header(section) != null ? 1 : shownRows(section);
    }

    /** {section, row} of a list position; row is -1 for a placeholder. */
    private int[] locate(int position) {
        for (int section = 0; section < sections.size(); section++) {
            if (position < positions(section)) {
                // Headers take no list positions, so the offset within the section is the row
                // index.
                return new int[]{section, shownRows(section) == 0 ? -1 : position};
            }
            position -= positions(section);
        }
        return new int[]{-1, -1};
    }

    /* === Adapter */

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < sections.size(); section++) count += positions(section);
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] location = locate(position);
        // A placeholder has no row; getView then returns an empty View.
        return location[1] < 0 ? null : rows(location[0]).get(location[1]);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow a row when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return cell((Map<String, Object>) getItem(position), convertView);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        int section = locate(position)[0];
        return cell(section < 0 ? null : header(section), convertView);
    }

    @Override
    public long getHeaderId(int position) {
        // Every position of a section shares the section index as header id, hence one sticky
        // header. Past the end the id is -1.
        return locate(position)[0];
    }

    /**
     * A cell of the row's type (convertView when it has that type) bound to the row; a position
     * without a row gets an empty view.
     */
    private View cell(Map<String, Object> row, View convertView) {
        Class type = row == null ? View.class : (Class) row.get("type");
        // Exact class match, so a cell of a subclass is not reused for its parent type.
        if (convertView == null || convertView.getClass() != type) {
            try {
                convertView = row == null ? new View(context) : (View) type
                        .getConstructor(Context.class, SelectionDelegate.class, MessageDelegate.class)
                        .newInstance(context, (SelectionDelegate) this::selected, this);
            } catch (Exception e) {
                Log.e("ScreenDataSourceAdapter", "Cannot build " + type, e);
                // Returned unbound. Its class differs from the row type, so building is tried
                // again when it comes back as convertView.
                return new View(context);
            }
            // Listeners are attached only to a newly built cell. A reused cell keeps them, and
            // they read the row bound at event time.
            if (row != null) attachGestures((ItemView) convertView, row);
        }
        if (row != null) ((ItemView) convertView).setData(row);
        return convertView;
    }

    /**
     * A tap on a cell whose row has "tap" (unless the cell handles its own taps) and a sideways
     * fling on one whose row has "swipe" go to selected(action, type, value), read from the row
     * the cell holds at that moment.
     */
    private void attachGestures(final ItemView cell, Map<String, Object> row) {
        // Left alone when the cell's constructor already set its own click handling.
        if (row.get("tap") != null && !cell.hasOnClickListeners()) {
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map tap = (Map) cell.getData().get("tap");
                    if (tap != null) selected((String) tap.get("action"), (String) tap.get("type"), (String) tap.get("value"));
                }
            });
        }
        if (row.get("swipe") == null) return;
        // Without this, a view with no click listener refuses ACTION_DOWN and the detector never
        // sees the move and up of a fling.
        cell.setClickable(true);
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                Map swipe = (Map) cell.getData().get("swipe");
                // Only mostly sideways flings count, |vx| at least 2|vy|: vx 800 with vy 300
                // counts, vx 500 with vy 300 does not.
                if (swipe == null || Math.abs(velocityX) < 2 * Math.abs(velocityY)) return false;
                selected((String) swipe.get("action"), (String) swipe.get("type"), (String) swipe.get("value"));
                return true;
            }
        });
        cell.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the up that ends a handled fling is consumed. Every other event reaches the
                // cell, so taps keep working.
                if (!detector.onTouchEvent(event) || event.getActionMasked() != MotionEvent.ACTION_UP) return false;
                // A swipe is not also a tap: the cell sees the gesture cancelled.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                view.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        });
    }
}
