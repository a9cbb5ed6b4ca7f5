/*
 * Fetches a list of clients and shows them in one section, each row showing name over email
 * through ClientCellView. The fragment attaches a ClientSelectorDataSourceLegacy adapter, which
 * requests the clients shortly after it is built and makes one row per client whose tap carries
 * the client's user id. Selected turns that tap into a pushed WorkoutSelectorFragment that gets
 * the date argument and the id. The date is not read here; it is only passed on.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.LegacyScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.LegacyContentFragment;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ItemView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lets a trainer pick the client to log a workout for on the given date.
 */
public class ClientSelectorFragmentLegacy extends LegacyContentFragment {
    private static final String TAG = "ClientSelectorFragment";

    @PIView private StickyListHeadersListView listView;

    /**
     * Declared without the required or nonNull flags; whatever it holds is handed on to the
     * workout selector unchanged.
     */
    @PIArg private LocalDate date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        showsProfileButton = false;
        mLayout = R.layout.fragment_client_selector_legacy;
        mTitle = getString(R.string.select_client);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(R.string.no_clients);
        // Reuses an adapter that kept its clients across a view rebuild; otherwise a new one
        // fetches them.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        // Client rows send action "view", type "client" and the user id as a decimal string.
        if (action.equals("view") && type.equals("client")) {
            Bundle args = new Bundle();
            args.putSerializable("date", date);
            // Parses the tap value back into a number, for example "17" becomes 17L; a non-numeric
            // string would make Long.valueOf throw NumberFormatException.
            args.putSerializable("userId", Long.valueOf(value));

            WorkoutSelectorFragment fragment = new WorkoutSelectorFragment();
            fragment.setArguments(args);
            getMainActivity().pushFragment(fragment);
            return;
        }
        super.selected(action, type, value);
    }

    protected void initDataSource() {
        adapter = new ClientSelectorDataSourceLegacy(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * One client: name over email.
     */
    public static class ClientCellView extends ItemView {
        public ClientCellView(Context context, LegacyScreenDataSourceAdapter.SelectionDelegate selectionDelegate, MessageDelegate messageDelegate) {
            super(context, selectionDelegate, messageDelegate);
        }

        @Override
        protected void setupUI(Context context) {
            // Inflates the platform two-line list item, whose text1 and text2 views are filled in
            // updateMainUi.
            LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, this, true);
        }

        @Override
        public void updateMainUi() {
            // Expects the row data to hold a User under "user", as the adapter's rows do.
            User user = (User) data.get("user");
            ((TextView) findViewById(android.R.id.text1)).setText(user.getName());
            ((TextView) findViewById(android.R.id.text2)).setText(user.getEmail());
        }
    }

    /**
     * Adapter holding the client list and building its single section. The fragment is both its
     * data delegate and its selection delegate.
     */
    private class ClientSelectorDataSourceLegacy extends LegacyScreenDataSourceAdapter implements StickyListHeadersAdapter, LegacyScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Key for the loading, loaded and failed flags of the one clients request.
         */
        private static final int REQUEST_CLIENTS = 1;

        /**
         * Null until the first successful fetch. An empty list still counts as loaded and yields a
         * section with no rows.
         */
        private List<User> clients;

        public ClientSelectorDataSourceLegacy(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);
            // Posted so the fragment can attach this adapter to the list before the request
            // starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        /**
         * The signed-in trainer's clients (GET clients).
         */
        @Override
        public void requestData() {
            // A call made while the request is still in flight is ignored.
            if (isLoading(REQUEST_CLIENTS)) return;
            setLoading(REQUEST_CLIENTS);
            // Only the failed flag is reset here; the loaded flag keeps its old value until the
            // answer arrives.
            clearFailed(REQUEST_CLIENTS);
            notifyDelegateRequestStarted("clients");

            String url = Api.getInstance().urlWithPath("clients", null);
            Api.getInstance().get(url, null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
                public void onResolved(Throwable error, Api.ApiResponse response) {
                    clearLoading(REQUEST_CLIENTS);
                    // On error the old client list, if any, stays shown and no data update is
                    // sent.
                    if (error != null) {
                        setFailed(REQUEST_CLIENTS);
                    } else {
                        setLoaded(REQUEST_CLIENTS);
                        // Converts the JSON array into User objects, replacing any earlier list.
                        clients = Api.jsonArrayToList((JSONArray) response.getJson(), User.class);
                        generateViewModel();
                        notifyDelegateDataUpdated("clients");
                    }
                    // Sent in both branches, so the delegate always learns that the request ended.
                    notifyDelegateRequestResolved("clients");
                }
            });
        }

        @Override
        public Boolean canShowData() {
            return clients != null;
        }

        @Override
        protected void generateViewModelDebounced() {
            if (!canShowData()) return;

            sections = new ArrayList<>();
            final List<Map<String, Object>> rows = new ArrayList<>();
            for (final User client : clients) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", ClientCellView.class);
                    put("user", client);
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "view");
                        put("type", "client");
                        // Concatenating with an empty string makes the id the string that selected
                        // later parses with Long.valueOf.
                        put("value", "" + client.getUserId());
                    }});
                }});
            }
            // All clients go in a single section that has no header map.
            sections.add(new HashMap<String, Object>() {{ put("rows", rows); }});

            notifyDataSetChanged();
        }
    }
}
