/*
 * One engine, made lazily by getInstance, serves every request and keeps no per-request state.
 * Each method starts a Glide request tied to the given context. The two preview overloads decode
 * to a Bitmap and pass it to showPreview, which picks the ImageView or the long-image view and
 * shows only that one. Folder covers and grid cells are decoded at fixed square sizes, with a flat
 * colour placeholder while they load; the plain and GIF loads set no size.
 */
package com.lorsavio.lib.component.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * The image loader PictureSelector uses for its album, grid and preview: every picture goes
 * through Glide. Very tall pictures in the preview go to the selector's long-image view, which
 * pans and zooms them, instead of the plain ImageView.
 */
public class GlideEngine implements ImageEngine {

    /**
     * Pixel edge passed to override for album covers, before sizeMultiplier scales it.
     */
    private static final int FOLDER_SIZE = 180;
    /**
     * Pixel edge for grid cells; no multiplier applies, so cells come out at this full size.
     */
    private static final int GRID_SIZE = 200;

    /**
     * volatile makes a fully built engine visible to threads that read it outside the lock.
     */
    private static volatile GlideEngine instance;

    private GlideEngine() {
    }

    public static GlideEngine getInstance() {
        // The outer check skips the lock once the engine exists; the inner one, under the lock,
        // stops two threads that both saw null from each making an engine.
        if (instance == null) {
            synchronized (GlideEngine.class) {
                if (instance == null) {
                    instance = new GlideEngine();
                }
            }
        }
        return instance;
    }

    private static Drawable placeholder() {
        // A new drawable on each call, so no drawable instance is shared between views.
        return new ColorDrawable(0xFFF0F0F0);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, String url, final ImageView imageView,
                          final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
        // Decoding as a Bitmap gives showPreview the width and height it needs to tell long
        // pictures apart.
        Glide.with(context).asBitmap().load(url).into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                // super keeps the target's own placeholder handling; the callback then shows the
                // caller's loading indicator.
                super.onLoadStarted(placeholder);
                if (callback != null) {
                    callback.onShowLoading();
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // The indicator is also hidden on failure, so it does not stay up after a failed
                // load.
                super.onLoadFailed(errorDrawable);
                if (callback != null) {
                    callback.onHideLoading();
                }
            }

            // Overriding setResource keeps the target from setting the bitmap itself; showPreview
            // decides which view receives it.
            @Override
            protected void setResource(@Nullable Bitmap resource) {
                if (callback != null) {
                    callback.onHideLoading();
                }
                showPreview(resource, imageView, longImageView);
            }
        });
    }

    @Override
    public void loadImage(Context context, String url, final ImageView imageView, final SubsamplingScaleImageView longImageView) {
        // Same routing as the overload above, but with no loading callbacks.
        Glide.with(context).asBitmap().load(url).into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            protected void setResource(@Nullable Bitmap resource) {
                showPreview(resource, imageView, longImageView);
            }
        });
    }

    /**
     * A long picture (MediaUtils.isLongImg) goes to the long-image view, starting at its top-left
     * corner; any other into the ImageView.
     */
    private static void showPreview(Bitmap bitmap, ImageView imageView, SubsamplingScaleImageView longImageView) {
        if (bitmap == null) {
            return;
        }
        // A picture counts as long only when there is a long-image view to take it; without one,
        // every bitmap goes to the ImageView.
        boolean longImage = longImageView != null && MediaUtils.isLongImg(bitmap.getWidth(), bitmap.getHeight());
        if (longImageView != null) {
            // The view not used for this picture is hidden, so the two never show at once.
            longImageView.setVisibility(longImage ? View.VISIBLE : View.GONE);
        }
        imageView.setVisibility(longImage ? View.GONE : View.VISIBLE);
        if (longImage) {
            // Zoom and quick scale let the user move over a picture too tall to read at fit size.
            longImageView.setQuickScaleEnabled(true);
            longImageView.setZoomEnabled(true);
            longImageView.setDoubleTapZoomDuration(100);
            // With centre crop as the minimum scale, the picture cannot be zoomed out below
            // filling the view.
            longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
            longImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
            longImageView.setImage(ImageSource.cachedBitmap(bitmap), new ImageViewState(0, new PointF(0, 0), 0));
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * An album cover: a small centre-cropped square with rounded corners.
     */
    @Override
    public void loadFolderImage(final Context context, String url, final ImageView imageView) {
        // override fixes the request size and sizeMultiplier 0.5f scales it, so a 180 cover is
        // decoded at 90 by 90 and then centre-cropped.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(FOLDER_SIZE, FOLDER_SIZE)
                .centerCrop()
                .sizeMultiplier(0.5f)
                .placeholder(placeholder())
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // A null resource is ignored and leaves the view unchanged.
                        if (resource == null) {
                            return;
                        }
                        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        // The radius is 8 density-independent pixels; at a density of 2.0 that is
                        // 16 pixels.
                        rounded.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
                        imageView.setImageDrawable(rounded);
                    }
                });
    }

    @Override
    public void loadAsGifImage(Context context, String url, ImageView imageView) {
        // asGif decodes the animation, so the view plays the GIF instead of showing one frame.
        Glide.with(context).asGif().load(url).into(imageView);
    }

    /**
     * A cell of the picture grid: a centre-cropped square.
     */
    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        // Unlike the cover, there is no multiplier and no rounding, so a cell is a plain GRID_SIZE
        // square.
        Glide.with(context)
                .load(url)
                .override(GRID_SIZE, GRID_SIZE)
                .centerCrop()
                .placeholder(placeholder())
                .into(imageView);
    }
}
