/*
 * Lists the user's conversations and opens one when its row is tapped. A private adapter fetches
 * the list and stores the raw JSON array. It builds one section with a row per conversation. Each
 * row's title adds the unread count, and its tap entry names the conversation id. The tap comes
 * back through selected, which pushes a ConversationFragmentLegacy with that id.
 * ConversationCellView is the row view here and also draws the message rows of that screen.
 */
package com.jallafen.android.common.fragments.conversations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The user's conversations, with their unread counts; a tap opens the conversation.
 */
public class ConversationsFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "ConversationsFragment";

    @PIView private StickyListHeadersListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_conversations;
        mTitle = getString(R.string.conversations_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(R.string.no_conversations);

        // The adapter outlives the view; on return it is reattached and refetched, and its old
        // rows show until the reply arrives.
        if (adapter != null && adapter.canShowData()) {
            // Back from a conversation: reload so its unread count is cleared.
            listView.setAdapter(adapter);
            adapter.requestData();
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        // Matches the action and type that every row's "tap" entry carries; anything else goes to
        // the base class.
        if (action.equals("view") && type.equals("conversation")) {
            Bundle args = new Bundle();
            // value is the id as a string; a non-numeric value makes parseLong throw.
            args.putLong("conversationId", Long.parseLong(value));
            Fragment fragment = new ConversationFragmentLegacy();
            fragment.setArguments(args);
            getMainActivity().pushFragment(fragment);
            return;
        }
        super.selected(action, type, value);
    }

    protected void initDataSource() {
        // The fragment is both screen delegate and selection delegate, which is how row taps reach
        // selected.
        adapter = new ConversationsDataSourceLegacy(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    private class ConversationsDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
        private static final int REQUEST_CONVERSATIONS = 1;

        /**
         * Raw response array, null until the first successful fetch.
         */
        private JSONArray conversations;

        public ConversationsDataSourceLegacy(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);
            // Deferred so the caller can set this adapter on its list before any callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        public void requestData() {
            // While a fetch is in flight, further calls do nothing, so the reload on return cannot
            // overlap the first fetch.
            if (isLoading(REQUEST_CONVERSATIONS)) return;
            setLoading(REQUEST_CONVERSATIONS);
            clearLoaded(REQUEST_CONVERSATIONS);
            // Old loaded and failed flags are cleared so neither carries over into this fetch.
            clearFailed(REQUEST_CONVERSATIONS);
            notifyDelegateRequestStarted("conversations");

            Api.getInstance().get(Api.getInstance().urlWithPath("conversations", null), null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
                @Override
                public void onResolved(Throwable error, Api.ApiResponse response) {
                    // Cleared on both outcomes, so a later requestData is not blocked.
                    clearLoading(REQUEST_CONVERSATIONS);
                    if (error == null) {
                        setLoaded(REQUEST_CONVERSATIONS);
                        conversations = (JSONArray) response.getJson();
                        generateViewModel();
                        notifyDelegateDataUpdated("conversations");
                    } else {
                        // An earlier list stays shown.
                        setFailed(REQUEST_CONVERSATIONS);
                    }
                    // Reported after either outcome.
                    notifyDelegateRequestResolved("conversations");
                }
            });
        }

        @Override
        protected void generateViewModelDebounced() {
            // Nothing to build before the first successful fetch.
            if (!canShowData()) return;
            sections = new ArrayList<Map<String, Object>>();
            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

            for (int i = 0; i < conversations.size(); i++) {
                final JSONObject conversation = conversations.getJSONObject(i);
                // getIntValue gives 0 for a missing or null count, so such a row gets no suffix.
                final int unread = conversation.getIntValue("unread_count");
                rows.add(new HashMap<String, Object>() {{
                    put("type", ConversationCellView.class);
                    // e.g. "Coach Sam (2)" while two messages are unread
                    put("title", conversation.getString("name") + (unread > 0 ? " (" + unread + ")" : ""));
                    put("detail", conversation.getString("last_message"));
                    // This map supplies the action, type and value that selected receives.
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "view");
                        put("type", "conversation");
                        // Read as a string because selected takes strings; it is parsed back to a
                        // long there.
                        put("value", conversation.getString("id"));
                    }});
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});

            // Rows follow the array's order.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // An empty array still counts as data.
            return conversations != null;
        }
    }

    /**
     * A title line over a detail line, read from "title" and "detail"; also the message rows of
     * ConversationFragmentLegacy.
     */
    public static class ConversationCellView extends ItemView {
        /**
         * Both are found in setupUI, which must have run before updateMainUi.
         */
        private TextView titleTextView;
        private TextView detailTextView;

        public ConversationCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
            super(context, selectionDelegate, messageDelegate);
        }

        @Override
        protected void setupUI(Context context) {
            super.setupUI(context, R.layout.view_conversation_cell);
            titleTextView = findViewById(R.id.titleTextView);
            detailTextView = findViewById(R.id.detailTextView);
        }

        @Override
        public void updateMainUi() {
            // A missing key gives null, which TextView shows as empty text.
            titleTextView.setText((String) data.get("title"));
            detailTextView.setText((String) data.get("detail"));
        }
    }
}
