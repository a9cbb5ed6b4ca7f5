/*
 * Chained setters only store request options in fields and return this view. Nothing is fetched
 * until load(), which builds one Picasso request from whatever was set and targets this view.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.commons.lang3.StringUtils;

/**
 * Image view that loads a URL in the background: set the size, placeholder, error image and URL,
 * then call load().
 */
public class AsyncImageView extends ImageView {

    /**
     * Both stay 0 until resize() is called; load() resizes only when both are positive, so
     * resize(200, 0) leaves the image at its own size.
     */
    private int width;
    private int height;
    /**
     * Drawable resource ids, where 0 means none; load() skips the option in that case.
     */
    private int placeHolder;
    private int error;
    private String url;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView resize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public AsyncImageView setPlaceHolder(int resId) {
        this.placeHolder = resId;
        return this;
    }

    public AsyncImageView setError(int resId) {
        this.error = resId;
        return this;
    }

    public AsyncImageView setImage(String url) {
        this.url = url;
        return this;
    }

    /** A blank URL shows the placeholder. */
    public void load() {
        // Blank covers null, empty and whitespace-only URLs. Cancelling first keeps an earlier,
        // slower download from replacing the placeholder when it finishes.
        if (StringUtils.isBlank(url)) {
            Picasso.get().cancelRequest(this);
            setImageResource(placeHolder);
            return;
        }
        RequestCreator request = Picasso.get().load(url);
        if (width > 0 && height > 0) {
            // centerCrop needs target dimensions, so it is only applied together with resize.
            request.resize(width, height).centerCrop();
        }
        if (placeHolder != 0) {
            request.placeholder(placeHolder);
        }
        if (error != 0) {
            request.error(error);
        }
        // Picasso ties the request to this view as its target, and a later load() on the same view
        // replaces it.
        request.into(this);
    }
}
