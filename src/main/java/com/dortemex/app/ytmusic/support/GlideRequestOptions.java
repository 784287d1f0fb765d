/*
 * Typed builder of Glide load options for caching, sizing, decoding, placeholders and cropping.
 * Every setting returns the options in this type, so settings chain. For example, new
 * GlideRequestOptions().centerCrop().override(200, 200) has the type GlideRequestOptions at each
 * step. Because each override is final, no further subclass can change a step's return type.
 */
package com.dortemex.app.ytmusic.support;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;

/**
 * Every override calls the same superclass method and casts the result. This lets chained calls
 * keep the GlideRequestOptions type. Each cast holds only while the superclass method returns an
 * object of this class.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Glide accepts factors from 0 to 1. For example, 0.5 on a 400x300 target loads at
        // 200x150.
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final GlideRequestOptions skipMemoryCache(boolean b) {
        // True keeps the decoded image out of the memory cache for this load. The disk cache is
        // set separately through diskCacheStrategy.
        return (GlideRequestOptions) super.skipMemoryCache(b);
    }

    @Override
    public final GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public final GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public final GlideRequestOptions placeholder(int id) {
        // The id is a drawable resource that is shown until the load finishes.
        return (GlideRequestOptions) super.placeholder(id);
    }

    @Override
    public final GlideRequestOptions onlyRetrieveFromCache(boolean flag) {
        // With true, the load fails instead of fetching from the source when nothing is cached.
        return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public final GlideRequestOptions override(int width, int height) {
        // Sizes are in pixels and replace the target view's size. For example, override(200, 200)
        // decodes for a 200x200 target.
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public final GlideRequestOptions signature(Key key) {
        // The key becomes part of the cache key, so changing it makes the same model load again
        // instead of coming from the cache.
        return (GlideRequestOptions) super.signature(key);
    }

    /**
     * Copy path: RequestOptions.clone copies this object, so the copy is of this class.
     */
    @Override
    public final GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public final <T> GlideRequestOptions set(com.bumptech.glide.load.Option<T> option, T t) {
        return (GlideRequestOptions) super.set(option, t);
    }

    @Override
    public final GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    public final GlideRequestOptions format(DecodeFormat format) {
        return (GlideRequestOptions) super.format(format);
    }

    @Override
    public final GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    @Override
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    @Override
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    @Override
    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    @Override
    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    @Override
    public final GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    public final GlideRequestOptions apply(RequestOptions other) {
        // The options set in other are copied onto this object. The cast holds as it does for the
        // other methods.
        return (GlideRequestOptions) super.apply(other);
    }

    @Override
    public final GlideRequestOptions circleCrop() {
        // Crops the image to a circle. Like the other crop methods, it sets the transformation
        // that is used for this load.
        return (GlideRequestOptions) super.circleCrop();
    }

    @Override
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }
}
