/*
 * Shows one conversation's messages in a list and posts replies to it. A private adapter fetches
 * the messages for the conversation id in the arguments and keeps the raw JSON array. It turns
 * each message into a row with the sender as title and the body as detail. Per-request flags allow
 * only one fetch at a time, and each outcome is reported to the fragment as delegate. Sending a
 * reply posts the text, then clears the box and reloads the list so the new message appears.
 */
package com.jallafen.android.common.fragments.conversations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Inbox;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One conversation's messages, oldest first, and a reply box. Loading the messages marks them
 * read on the server, after which the inbox's unread count is refreshed.
 */
public class ConversationFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "ConversationFragment";

    @PIView private StickyListHeadersListView listView;
    @PIView private EditText replyInputView;

    /**
     * ConversationsFragmentLegacy supplies this under the "conversationId" argument key.
     */
    @PIArg(required = true, nonNull = true) private Long conversationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is in place when the base class's onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_conversation;
        mTitle = getString(R.string.conversation_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(R.string.no_messages);

        // The adapter survives a rebuilt view; if it already holds messages, it is attached to the
        // new list without a fresh fetch.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // Without loaded messages there is nothing to scroll to.
        if (adapter == null || !adapter.canShowData()) return;

        // Newest message in view.
        if (adapter.getCount() > 0) listView.setSelection(adapter.getCount() - 1);
    }

    @PIMethod
    private void onClickSendButtonView() {
        // Trimmed, so input of only spaces becomes empty and nothing is sent.
        final String body = replyInputView.getText().toString().trim();
        if (body.isEmpty()) return;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("body", body);
        // The reply goes as a single "body" parameter to the same path the messages are read from.
        Api.getInstance().post(Api.getInstance().urlWithPath("conversations/" + conversationId + "/messages", null), params, new Api.ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable error, Api.ApiResponse response) {
                if (error != null) {
                    // On failure the typed text stays in the box for another try.
                    Toast.makeText(getActivity(), "Failed to send your reply. Please try again later.", Toast.LENGTH_LONG).show();
                    return;
                }
                replyInputView.setText("");
                // If a fetch is already running, requestData returns at once and no second fetch
                // starts.
                adapter.requestData();
            }
        });
    }

    protected void initDataSource() {
        // The fragment is passed as both screen delegate and selection delegate; the adapter takes
        // its own copy of the id.
        adapter = new ConversationDataSourceLegacy(listView.getContext(), this, this, conversationId);
        listView.setAdapter(adapter);
    }

    private class ConversationDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
        private static final int REQUEST_MESSAGES = 1;

        /**
         * Fixed at construction.
         */
        private Long conversationId;
        /**
         * Raw response array, null until the first successful fetch.
         */
        private JSONArray messages;

        public ConversationDataSourceLegacy(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long conversationId) {
            super(context, delegate, selectionDelegate);
            this.conversationId = conversationId;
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
            // While one fetch is in flight, further calls do nothing.
            if (isLoading(REQUEST_MESSAGES)) return;
            setLoading(REQUEST_MESSAGES);
            // Loaded and failed flags are cleared, so neither state from the previous fetch is
            // reported during this one.
            clearLoaded(REQUEST_MESSAGES);
            clearFailed(REQUEST_MESSAGES);
            notifyDelegateRequestStarted("messages");

            Api.getInstance().get(Api.getInstance().urlWithPath("conversations/" + conversationId + "/messages", null), null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
                @Override
                public void onResolved(Throwable error, Api.ApiResponse response) {
                    // Cleared first, on both outcomes, so a later requestData is not blocked.
                    clearLoading(REQUEST_MESSAGES);
                    if (error == null) {
                        setLoaded(REQUEST_MESSAGES);
                        messages = (JSONArray) response.getJson();
                        generateViewModel();
                        // Data is announced before the unread refresh and before the request is
                        // marked resolved.
                        notifyDelegateDataUpdated("messages");
                        // The server marked them read while answering.
                        Inbox.getInstance().updateUnread();
                    } else {
                        // Messages from an earlier success stay in place.
                        setFailed(REQUEST_MESSAGES);
                    }
                    notifyDelegateRequestResolved("messages");
                }
            });
        }

        @Override
        protected void generateViewModelDebounced() {
            // Nothing to build before the first successful fetch.
            if (!canShowData()) return;
            sections = new ArrayList<Map<String, Object>>();
            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

            for (int i = 0; i < messages.size(); i++) {
                final JSONObject message = messages.getJSONObject(i);
                rows.add(new HashMap<String, Object>() {{
                    // Reuses the conversation list's cell; these rows carry no "tap" entry, so
                    // unlike the list rows they name no action.
                    put("type", ConversationsFragmentLegacy.ConversationCellView.class);
                    put("title", message.getString("sender_name"));
                    put("detail", message.getString("body"));
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});

            // Rows are built in array order, so the server's order is the display order.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // An empty array still counts as data; only a never-loaded adapter returns false.
            return messages != null;
        }
    }
}
