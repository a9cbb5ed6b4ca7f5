/*
 * Feeds a ViewPager three full-size image pages, creating each ImageView when the pager asks for
 * it and removing it when the page is destroyed.
 */
package com.jallafen.android.common.adapters.walkthrough;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.jallafen.android.common.R;

/**
 * Pages of the walkthrough carousel, one image each.
 */
public class WalkThroughImageAdapter extends PagerAdapter {

    /**
     * The number and order of pages come only from this array.
     */
    private static final int[] IMAGES = {R.drawable.walkthrough_image_1, R.drawable.walkthrough_image_2, R.drawable.walkthrough_image_3};

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(IMAGES[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check matches
        // them.
        return view == object;
    }
}
