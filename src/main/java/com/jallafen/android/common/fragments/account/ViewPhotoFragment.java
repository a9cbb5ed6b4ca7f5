/*
 * Shows a user's progress photos one per page in a pager, with the toolbar title reading "N of M".
 * It offers a share action and a context menu to edit the caption of the current photo or delete
 * it. The photo list and start index are read from the fragment arguments once, and the inner
 * adapter's own field refers to that same list object. Caption edits go to AdjustPhotoActivity and
 * come back through onActivityResult, which updates the matching photo and re-binds its page,
 * found by the "index::" tag that setViewData sets.
 */
package com.jallafen.android.common.fragments.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.jallafen.android.common.BuildConfig;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.AdjustPhotoActivity;
import com.jallafen.android.common.fragments.ScreenFragment;
import com.jallafen.android.common.fragments.account.views.ViewPhotoView;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserProgressPhoto;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.NonSwipeableViewPager;
import com.fuzz.android.poweradapter.pager.PowerPagerAdapter;
import com.fuzz.android.powerinflater.menuitem.PowerMenu;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.google.android.material.imageview.ShapeableImageView;
import com.joanzapata.iconify.IconDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class ViewPhotoFragment extends ScreenFragment implements ViewPager.OnPageChangeListener {

    /**
     * Overwritten from the arguments before first use; afterwards it tracks the selected page.
     */
    private Integer currentIndex = -2;
    /**
     * Replaced by the arguments' list on first view creation; deletePhoto removes from it
     * directly.
     */
    private ArrayList<UserProgressPhoto> photos = new ArrayList<UserProgressPhoto>();
    private ViewPhotoPagerDataSource adapter;

    private static final String TAG = "ViewPhotoFragment";

    private TextView appBarTitleTextView;
    private ShapeableImageView appBarLogoImageView;

    /**
     * Request code for the caption editor; onActivityResult matches on it.
     */
    public final static int EDIT_CAPTION = 78;

    @BindView(R.id.viewPager)
    protected NonSwipeableViewPager viewPager;

    public ViewPhotoFragment() {
        fragmentLayout = R.layout.fragment_view_photo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar views belong to the host activity, not this fragment's layout, so they are
        // looked up there.
        appBarTitleTextView = getActivity().findViewById(R.id.main_toolbar_title_text_view);
        appBarLogoImageView = getActivity().findViewById(R.id.main_toolbar_logo_image_view);

        // The adapter outlives the view when the fragment comes back from the back stack, so
        // arguments are read only once; each new pager gets the adapter and the listener.
        if (adapter == null) {

            Bundle args = getArguments();
            // Needs arguments holding a serializable ArrayList under "photos"; if getArguments
            // returned null, this line would throw.
            this.photos = (ArrayList<UserProgressPhoto>) args.getSerializable("photos");
            // getInt yields 0 when "currentIndex" is absent, so the pager would open on the first
            // photo.
            this.currentIndex = args.getInt("currentIndex");

            adapter = new ViewPhotoPagerDataSource(photos);
        }

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        // ViewPager clamps the index to the adapter's range, so a stale index still lands on a
        // valid page.
        viewPager.setCurrentItem(currentIndex);

        updateNavbarUi();
    }

    private void updateNavbarUi() {

        appBarTitleTextView.setVisibility(View.VISIBLE);
        appBarLogoImageView.setVisibility(View.GONE);
        // Worked example: on the third of five pages getCurrentItem is 2, so the title reads "3 of
        // 5".
        appBarTitleTextView.setText((viewPager.getCurrentItem() + 1) + " of " + viewPager.getAdapter().getCount());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case EDIT_CAPTION:

                getMainActivity();

                if ((resultCode == Activity.RESULT_OK)) {

                    // The editor returns a serializable HashMap under "photo" whose "photoId" is a
                    // Long and whose "caption" is a String.
                    if ((data != null) && (data.hasExtra("photo"))) {

                        HashMap<String, Object> map = (HashMap<String, Object>) data.getSerializableExtra("photo");
                        Long photoId = (Long) map.get("photoId");
                        String caption = (String) map.get("caption");

                        for (int i = 0; i < this.photos.size(); i++) {

                            final UserProgressPhoto photo = this.photos.get(i);

                            // Compares primitive values, because == on two Long objects would
                            // compare identity.
                            if (photoId.longValue() == photo.getProgressPhotoId().longValue()) {

                                photo.setCaption(caption);

                                HashMap<String, Object> photoData = new HashMap<String, Object>() {{
                                    put("photo", photo);
                                }};

                                // Re-binds only the page view that currently carries the tag for
                                // index i.
                                getViewPhotoView(i).setData(photoData);

                                break;
                            }
                        }
                    }
                    // This break is reached only for RESULT_OK, so only other results fall through
                    // to the superclass.
                    break;
                }
                // Results other than OK are passed on to the superclass
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Clears items added earlier so that only share and edit appear for this screen.
        menu.clear();

        IconDrawable shareIcon = new IconDrawable(getContext(), "fas-fa-share-square")
                .actionBarSize()
                .color(getResources().getColor(R.color.navigation_bar_button));

        menu.add(0, R.id.share, 0, getString(R.string.share))
                .setIcon(shareIcon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        IconDrawable editIcon = new IconDrawable(getContext(), "fas-fa-cog")
                .actionBarSize()
                .color(getResources().getColor(R.color.navigation_bar_button));

        menu.add(0, R.id.edit, 0, getString(R.string.edit))
                .setIcon(editIcon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Be sure to call this at the end of all other menu items created manually in this method
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.edit) {
            showEditPhotoOptions();
            return true;
        } else if (item.getItemId() == R.id.share) {
            shareImage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showEditPhotoOptions() {

        // The context menu is registered only for this one call, so it opens from the edit button
        // and not from a long press on the panel.
        registerForContextMenu(contentPanelView);
        contentPanelView.showContextMenu();
        unregisterForContextMenu(contentPanelView);
    }

    private void shareImage() {

        // Returns quietly while the current page has no image, for example before it has loaded.
        Drawable image = getCurrentViewPhotoView().getImage();
        if (image == null) {
            return;
        }

        Bitmap bitmap = drawableToBitmap(image);

        // A null URI means saveImage already logged the failure and showed a toast.
        Uri uri = saveImage(bitmap);

        if (uri == null) {
            return;
        }

        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving app needs this grant to read the FileProvider URI.
        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentShareFile.setType("image/png");

        startActivity(intentShareFile);

    }

    public Bitmap drawableToBitmap(Drawable drawable) {

        // A BitmapDrawable's own bitmap is returned directly instead of being redrawn.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);

            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        // Drawables without an intrinsic size, such as a ColorDrawable that reports -1, are drawn
        // into a single pixel.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds match the canvas so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private Uri saveImage(Bitmap bitmap) {

        Uri uri = null;

        try {
            File imagesFolder = new File(getContext().getCacheDir(), "share");
            // The result of mkdirs is ignored; if the folder is missing, the FileOutputStream
            // below throws an IOException that the catch handles.
            imagesFolder.mkdirs();
            // The millisecond timestamp gives each share its own file name.
            String fileName = "share-progress-photo-" + System.currentTimeMillis() + ".png";
            File file = new File(imagesFolder, fileName);

            try (FileOutputStream stream = new FileOutputStream(file)) {
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
            }

            // The authority must match a provider declared as the application id plus ".provider"
            // that exposes the cache "share" folder; otherwise getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(getContext(), BuildConfig.APPLICATION_ID + ".provider", file);

        } catch (IOException e) {
            Log.e(TAG, "Failed to save the photo to share", e);
            Toast.makeText(getContext(), "Failed to share the photo. Please try again later.", Toast.LENGTH_SHORT).show();
        }

        return uri;
    }

    /**
     * Code for Edit Options
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // The ids of both items are handled in onContextItemSelected.
        menu.add(0, R.id.editPhoto, 0, "Edit Caption")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, R.id.deletePhoto, 0, "Delete Photo")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Be sure to call this at the end of all other menu items created manually in this method
        PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.editPhoto) {
            editCaption();
        } else if (item.getItemId() == R.id.deletePhoto) {
            deletePhoto();
        }

        // Returns true for every item, so no context item is passed on to the superclass.
        return true;
    }

    private void editCaption() {

        // Get the selected photo
        UserProgressPhoto photo = photos.get(viewPager.getCurrentItem());

        Intent intent = new Intent(getActivity(), AdjustPhotoActivity.class);
        intent.putExtra("photo", photo.getProgressUrl());
        intent.putExtra("isProgress", true);
        intent.putExtra("isEditCaption", true);
        intent.putExtra("photoId", photo.getProgressPhotoId());
        intent.putExtra("caption", "" + photo.getCaption());

        // The result returns to onActivityResult under EDIT_CAPTION.
        startActivityForResult(intent, ViewPhotoFragment.EDIT_CAPTION);
    }

    private void deletePhoto() {

        // The dialog gives up after AppRequest.LONGEST_TIMEOUT if neither callback dismisses it
        // first.
        final LoadingDialog loadingDialog = new LoadingDialog(getActivity())
                .setMessage("Deleting photo")
                .setTimeOut(AppRequest.LONGEST_TIMEOUT);
        loadingDialog.show();


        // The photo is captured before the request, so the one removed later is the one that was
        // showing when delete was chosen.
        UserProgressPhoto photo = photos.get(viewPager.getCurrentItem());


        User.deletePhoto(photo.getProgressPhotoId(), null).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {

                loadingDialog.setFinalMessage("This photo was successfully deleted.");
                loadingDialog.dismiss();


                // Removal is by object, and the adapter binds its pages from this same list.
                photos.remove(photo);
                if (photos.size() == 0) {
                    // Deleting the only remaining photo leaves the screen instead of showing an
                    // empty pager.
                    getMainActivity().onBackPressed();
                } else {

                    // Saved first because setting the adapter to null resets the pager's current
                    // item.
                    Integer currentPosition = viewPager.getCurrentItem();

                    adapter.notifyDataSetChanged();
                    // Detaching and reattaching the adapter makes the pager build every page
                    // again, so page positions and "index::" tags match the shortened list.
                    viewPager.setAdapter(null);
                    viewPager.setAdapter(adapter);

                    // Example: deleting position 3 of four photos leaves three, 3 is not less than
                    // 3, so the pager moves to 2; deleting position 1 keeps position 1, which now
                    // shows the next photo.
                    if (currentPosition < adapter.getCount()) {
                        viewPager.setCurrentItem(currentPosition);
                    } else {
                        viewPager.setCurrentItem(currentPosition - 1);
                    }

                    updateNavbarUi();
                }
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {

                // On failure the list and the pager are left unchanged.
                loadingDialog.setFinalMessage("Failed to delete the photo. Please try again later.");
                loadingDialog.dismiss();
            }
        });
    }

    public ViewPhotoView getCurrentViewPhotoView() {
        return getViewPhotoView(viewPager.getCurrentItem());
    }

    public ViewPhotoView getViewPhotoView(Integer index) {
        // Matches the tag format set in setViewData; findViewWithTag returns null when no page
        // with that position exists.
        return viewPager.findViewWithTag("index::" + index);
    }

    /**
     * ViewPager listeners
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Kept so a pager rebuilt on return opens on the page that was shown.
        currentIndex = position;
        // Keeps the "N of M" title in step with every page change.
        updateNavbarUi();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * ViewPagerAdapter to set up the photo pager
     */
    public class ViewPhotoPagerDataSource extends PowerPagerAdapter<ArrayList<UserProgressPhoto>, UserProgressPhoto, ViewPhotoView> {
        /**
         * The constructor replaces this initial list with the fragment's list object.
         */
        private ArrayList<UserProgressPhoto> photos = new ArrayList<UserProgressPhoto>();

        public ViewPhotoPagerDataSource(ArrayList<UserProgressPhoto> photos) {
            super(ViewPhotoView.class, null);
            this.photos = photos;
            // Hands the list to the base adapter through setObjects and notifies the pager that
            // the data changed.
            generateViewModel();
        }

        @Override
        protected void setViewData(ViewPhotoView view, final int position) {

            UserProgressPhoto photo = photos.get(position);

            HashMap<String, Object> photoData = new HashMap<String, Object>() {{
                put("photo", photo);
            }};

            view.setData(photoData);
            // Tagging the view with its position lets the fragment find the page later; a view
            // bound again for another position gets its tag overwritten.
            view.setTag("index::" + position);
        }

        public void generateViewModel() {
            setObjects(photos);
            notifyDataSetChanged();
        }

        public UserProgressPhoto getDataObject(int position) {
            // Reads from the base class's mObjects rather than from this class's photos field.
            return mObjects.get(position);
        }
    }
}
