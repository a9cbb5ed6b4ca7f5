/*
 * Shows a debug screen: a status row, an actions row and every entry from
 * Debug.getInstance().getLogs(), newest first, in a sticky-header list. While the screen is
 * visible, it rebinds the visible rows once a second. onViewCreated reuses an adapter that can
 * show data, or else initDataSource builds a DebugDataSourceLegacy, which fills itself shortly
 * afterwards. Pressing the email button shares a text summary of stored resource timestamps, plus
 * the logs as a JSON file served through a FileProvider. Pressing the reset button resets Debug
 * and rebuilds the rows.
 */
package com.jallafen.android.common.fragments.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jallafen.android.common.BuildConfig;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Debug;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.StaticPrefs;
import com.jallafen.android.common.views.DebugActionsCellView;
import com.jallafen.android.common.views.DebugLogLineCellView;
import com.jallafen.android.common.views.DebugStatusCellView;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class DebugFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "DebugFragment";

    /**
     * Every refresh runnable is posted to this one handler, so the
     * removeCallbacksAndMessages(null) in onPause cancels any refresh still pending.
     */
    private Handler handler = new Handler();

    @PIView
    private StickyListHeadersListView listView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_debug;
        // Set the fragment's title, which will show up across the top of the screen.
        mTitle = Settings.getInstance().getI18n().format("Debug");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FirebaseCrashlytics.getInstance()
                .recordException(new Exception("DebugFragmentLegacy"));

        // remove the divider between list items
        listView.setDividerHeight(0);

        // canShowData of DebugDataSourceLegacy always returns true, so once an adapter exists it
        // is reattached when the view is recreated rather than rebuilt.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else
            initDataSource();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the visible rows every second while the screen is shown.
        handler.postDelayed(new Runnable() {
            // The runnable reposts itself only while the activity's decor view is shown. Once the
            // activity is gone or hidden the chain stops, and only the next onResume starts a new
            // one, with its first run 1000 ms later.
            public void run() {
                // Check if we're still displaying
                Activity activity = getActivity();
                Window window = activity == null ? null : activity.getWindow();
                if (window != null && window.getDecorView().isShown()) {
                    refresh();
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the refresh; onResume starts it again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer open the menu is left as the base class built it, and no native click
        // handlers are wired.
        if (getMainActivity().isDrawerOpen())
            return;

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        if (adapter != null && !adapter.canShowData()) {

        }
    }

    @Override
    public void selected(String event, String type, String name) {
        // Only presses of the buttons named email and reset are handled here; every other event
        // goes to the base class. A null event would throw here.
        if (event.equals("pressed") && type.equals("button") && name.equals("email")) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "debug@app.example" });
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Debug Info");
            // Each timestamp defaults to 0 when it was never stored, and format turns that into an
            // empty string.
            Long seedTimestamp = StaticPrefs.getLong("RESOURCE_SEEDED_TIMESTAMP", 0L);
            Long augmentedTimestamp = StaticPrefs.getLong("RESOURCE_AUGMENTED_TIMESTAMP", 0L);
            Long syncedTimestamp = StaticPrefs.getLong("RESOURCE_SYNCED_TIMESTAMP", 0L);
            Long userResourcesTimestamp = StaticPrefs.getLong("RESOURCE_USER_RESOURCES_TIMESTAMP", 0L);
            Long imageResourcesTimestamp = StaticPrefs.getLong("RESOURCE_IMAGE_RESOURCES_TIMESTAMP", 0L);
            String body = "Domain name: " + Settings.webBaseUrl() + "\n";
            body += "Bundle ID: com.adaptperformanceandtraining.adapt.own\n";
            body += "App version: 5.14.2(51402035)\n";
            // The cast to Object gives the conditional's two branches a common type, so the
            // concatenation works whatever getUserId returns.
            body += "User ID: " + (User.currentUser() == null ? "none" : (Object) User.currentUser().getUserId()) + "\n";
            body += "\n";
            body += "Seed: " + format(seedTimestamp) + "\n";
            body += "Acct data: " + format(augmentedTimestamp) + "\n";
            body += "Synced: " + format(syncedTimestamp) + "\n";
            body += "User data: " + format(userResourcesTimestamp) + "\n";
            body += "Image data: " + format(imageResourcesTimestamp) + "\n";
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);

            try {
                // The whole log list is serialized as pretty-printed JSON. It is written to the
                // same cache file each time, which replaces the previous export.
                String debugText = JSON.toJSONString(Debug.getInstance().getLogs(), SerializerFeature.PrettyFormat);
                File debugFile = new File(getContext().getCacheDir(), "debug.v1.json");
                try (FileOutputStream fileOutputStream = new FileOutputStream(debugFile)) {
                    fileOutputStream.write(debugText.getBytes());
                }
                // The authority is the application id plus ".provider". It must match a provider
                // declared for this app whose paths cover the cache directory; otherwise
                // getUriForFile throws and the catch below handles it.
                Uri debugUri = FileProvider.getUriForFile(getContext(), BuildConfig.APPLICATION_ID + ".provider", debugFile);

                sendIntent.putExtra(Intent.EXTRA_STREAM, debugUri);
                // Lets the app chosen in the chooser read the content URI without any storage
                // permission.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, "Debug Info"));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, Log.getStackTraceString(e));
                Toast.makeText(getContext(), "Failed to share the debug info.", Toast.LENGTH_SHORT).show();
            }
        } else if (event.equals("pressed") && type.equals("button") && name.equals("reset")) {
            Debug.getInstance().reset();
            // Rebuilds the rows at once so the list shows Debug's state after the reset.
            adapter.generateViewModel();
        }
        else
            super.selected(event, type, name);
    }

    /**
     * Values below 1 count as unset; for example, 0 gives "". Other values are read as epoch
     * milliseconds and formatted in the device's default time zone with an offset suffix. A new
     * formatter is made on each call, so no formatter state is shared.
     */
    protected String format(Long value) {
        if (value < 1)
            return "";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ");
        return simpleDateFormat.format(new Date(value));
    }

    protected void refresh() {
        // Only the row views currently attached to the list are visited. Each child is a
        // WrapperView, and its item is skipped unless it is an ItemView. Passing the view its own
        // data back through setData makes it redraw content that changes over time.
        for (int index = 0; index < listView.getListChildCount(); index++) {
            WrapperView wrapperView = (WrapperView) listView.getListChildAt(index);
            if (!(wrapperView.getItem() instanceof ItemView)) {
                continue;
            }
            ItemView view = (ItemView) wrapperView.getItem();
            view.setData(view.getData());
        }
    }

    protected void initDataSource() {
        // The fragment is both the data delegate and the selection delegate, so button presses in
        // the rows reach selected().
        adapter = new DebugDataSourceLegacy(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the debug list model from Debug's in-memory logs. It holds one section with no header
     * content of its own.
     */
    private class DebugDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
        public DebugDataSourceLegacy(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);
            // Posting the request, instead of calling it in the constructor, means it runs after
            // the constructor returns, once initDataSource has attached the adapter to the list.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            // Nothing is fetched; the rows come straight from the logs Debug holds in memory.
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            if (!canShowData())
                return;

            // The sections are replaced as a whole on each build, so an earlier build or a reset
            // leaves no stale rows behind.
            sections = new ArrayList<>();
            final List<Object> rows = new ArrayList<Object>();

            HashMap<String, Object> debugStatusRow = new HashMap<String, Object>() {{
                put("type", DebugStatusCellView.class);
            }};
            rows.add(debugStatusRow);

            HashMap<String, Object> debugActionsRow = new HashMap<String, Object>() {{
                put("type", DebugActionsCellView.class);
            }};
            rows.add(debugActionsRow);

            List<List<Object>> debugLogs = Debug.getInstance().getLogs();

            // Newest log lines first
            for (int i = debugLogs.size() - 1; i >= 0; i--) {
                // Each entry must have at least four elements: timestamp, level, source and
                // message at indexes 0 to 3. A shorter entry throws IndexOutOfBoundsException.
                List<Object> log = debugLogs.get(i);

                HashMap<String, Object> debugLogRow = new HashMap<String, Object>() {{
                    put("type", DebugLogLineCellView.class);
                    put("timestamp", log.get(0));
                    put("level", log.get(1));
                    put("source", log.get(2));
                    put("message", log.get(3));
                }};
                rows.add(debugLogRow);
            }

            HashMap<String, Object> section = new HashMap<String, Object>() {{
                put("rows", rows);
            }};
            sections.add(section);

            // The list is notified first, then the delegate, which receives an empty string.
            notifyDataSetChanged();
            notifyDelegateDataUpdated("");
        }

        @Override
        public Boolean canShowData() {
            // Always true, so the guard in generateViewModelDebounced never returns early.
            return true;
        }
    }
}
