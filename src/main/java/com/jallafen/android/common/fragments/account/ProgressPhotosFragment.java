/*
 * Shows a user's progress photos as a three-column grid and opens a pager viewer on the tapped
 * photo. The fragment creates a private data source that fetches the photo list and builds one
 * section with a row per photo. It then hands the section to the collection base class. Each row
 * carries a message and its index, and these come back through handleMessage. The data source
 * outlives the view, so a recreated view reuses and refetches it instead of building a new one.
 */
package com.jallafen.android.common.fragments.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.CollectionDataSource;
import com.jallafen.android.common.fragments.CollectionFragment;
import com.jallafen.android.common.fragments.account.views.ProgressPhotosPhotoCellView;
import com.jallafen.android.common.interfaces.MessageDelegate;
import com.jallafen.android.common.interfaces.ScreenDataSourceDelegate;
import com.jallafen.android.common.models.UserProgressPhoto;
import com.jallafen.android.common.services.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of the user's progress photos; a tap opens the photo viewer on that photo.
 */
public class ProgressPhotosFragment extends CollectionFragment {
    private static final String TAG = "ProgressPhotosFragment";
    /**
     * Put on every photo row and matched in handleMessage, so both uses must stay equal.
     */
    private static final String MESSAGE_SHOW_PHOTO = "showPhoto";

    /**
     * Read from the arguments only on the path that builds a new data source; a reused source
     * keeps fetching with the value set then.
     */
    private Long userId;

    public ProgressPhotosFragment() {
        super();
        // Set in the constructor, before any lifecycle call, so they are in place whenever the
        // base class reads them.
        showsProfileButton = false;
        fragmentLayout = R.layout.fragment_progress_photos;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyPanelView.setMessage("You have no progress photos yet.");
        emptyPanelView.getButtonView().setText("Check Again");

        // canShowData is true once any fetch has succeeded; the new listView replaces the one the
        // source was built with.
        if (getDataSource() != null && getDataSource().canShowData()) {
            // Coming back from the viewer, where captions may have changed or photos gone.
            getDataSource().setCollectionView(listView);
            getDataSource().requestData();
            updateMainUi();
        } else {
            // getLong returns 0 when the bundle has no "userId".
            userId = getArguments().getLong("userId");
            initDataSource();
        }
    }

    @Override
    public void handleMessage(String message, Object data) {
        if (message.equals(MESSAGE_SHOW_PHOTO)) {
            // The viewer gets its own list: it removes deleted photos from it.
            Bundle args = new Bundle();
            args.putSerializable("photos", new ArrayList<UserProgressPhoto>(getDataSource().photos));
            // data is the row's "payload", the photo's index; the copied list keeps the same
            // order, so the index picks the same photo.
            args.putInt("currentIndex", (Integer) data);
            Fragment fragment = new ViewPhotoFragment();
            fragment.setArguments(args);
            getMainActivity().pushFragment(fragment);
            return;
        }
        // Any other message goes to the base class.
        super.handleMessage(message, data);
    }

    protected void initDataSource() {
        // The fragment is both screen delegate and message delegate, which is how row messages
        // reach handleMessage.
        setDataSource(new ProgressPhotosDataSource(listView, this, this));
    }

    @Override
    public ProgressPhotosDataSource getDataSource() {
        // The cast relies on initDataSource being where the source is set.
        return (ProgressPhotosDataSource) super.getDataSource();
    }

    private class ProgressPhotosDataSource extends CollectionDataSource {
        /**
         * Null until the first successful fetch; replaced whole on each later success.
         */
        private List<UserProgressPhoto> photos;

        public ProgressPhotosDataSource(RecyclerView listView, ScreenDataSourceDelegate delegate, MessageDelegate messageDelegate) {
            super(listView, delegate, messageDelegate);
            // Deferred so setDataSource has stored this source before the first callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            }, 10);
        }

        @Override
        protected void configureCollectionLayout() {
            // Three equal columns, so seven photos fill two full rows and one cell of a third.
            collectionView.setLayoutManager(new GridLayoutManager(collectionView.getContext(), 3));
        }

        @Override
        public void requestData() {
            // The path embeds userId, e.g. users/42/progress_photos, with no query parameters.
            Api.getInstance().get(Api.getInstance().urlWithPath("users/" + userId + "/progress_photos", null), null, Api.HTTPCachePolicy.PriorityFresh, new Api.ApiResolvedCallback() {
                @Override
                public void onResolved(Throwable error, Api.ApiResponse response) {
                    if (error == null) {
                        // A failed fetch leaves the earlier list and rows in place.
                        photos = Api.jsonArrayToList((JSONArray) response.getJson(), UserProgressPhoto.class);
                        generateViewModel();
                    }
                    // Runs on failure too, so the delegate hears about every finished fetch.
                    notifyDelegateDataUpdated("photos");
                }
            });
        }

        @Override
        public Boolean canShowData() {
            return photos != null;
        }

        @Override
        public void generateViewModel() {
            // Nothing to build before the first successful fetch.
            if (!canShowData()) return;
            sections = new ArrayList<>();
            final List<Map> rows = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                final UserProgressPhoto photo = photos.get(i);
                // Boxed copy captured by the row map; for the third photo the payload is 2, which
                // handleMessage casts back to open the viewer at index 2.
                final Integer index = i;
                rows.add(new HashMap<String, Object>() {{
                    put("type", ProgressPhotosPhotoCellView.class);
                    put("photo", photo);
                    put("message", MESSAGE_SHOW_PHOTO);
                    put("payload", index);
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
            // The sections are rebuilt from scratch first and only then handed to the base class
            // to display.
            super.generateViewModel();
        }
    }
}
