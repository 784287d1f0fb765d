/*
 * Extends Glide's request builder so that option setters and chained calls keep the
 * OptionsRequestBuilder type. The setters store their options as GlideRequestOptions, converting
 * the current options into one when needed, and the overridden base methods cast their results
 * back to this class. OptionsRequestManager creates these builders through its as method.
 */
package com.dortemex.app.ytmusic.support;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

/**
 * Each inherited entry point is overridden with a typed result, so chained calls keep returning
 * OptionsRequestBuilder instead of the base type.
 */
public class OptionsRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so instances come from same-package code such as OptionsRequestManager.as,
     * which passes its own glide, manager and context.
     */
    OptionsRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Passes the strategy to diskCacheStrategy. If getMutableOptions() already returns
     * GlideRequestOptions, its setter is used directly. Otherwise requestOptions is first applied
     * onto a new GlideRequestOptions so the typed setter is available. The setters below follow
     * the same two-branch rule.
     */
    public OptionsRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            // The setter's return value is stored back into requestOptions, so whatever it returns
            // becomes the builder's options for later calls.
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).diskCacheStrategy(strategy);
        } else {
            this.requestOptions = new GlideRequestOptions().apply(this.requestOptions).diskCacheStrategy(strategy);
        }
        return this;
    }

    /**
     * Sets the placeholder by resource id under the same two-branch rule as diskCacheStrategy, and
     * returns the builder itself for chaining.
     */
    public OptionsRequestBuilder<TranscodeType> placeholder(int resourceId) {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).placeholder(resourceId);
        } else {
            this.requestOptions = new GlideRequestOptions().apply(this.requestOptions).placeholder(resourceId);
        }
        return this;
    }

    /**
     * The flag goes to skipMemoryCache.
     */
    public OptionsRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).skipMemoryCache(flag);
        } else {
            this.requestOptions = new GlideRequestOptions().apply(this.requestOptions).skipMemoryCache(flag);
        }
        return this;
    }

    /**
     * Passes the requested width and height to override under the same two-branch rule; the values
     * are forwarded here without any check.
     */
    public OptionsRequestBuilder<TranscodeType> override(int width, int height) {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).override(width, height);
        } else {
            this.requestOptions = new GlideRequestOptions().apply(this.requestOptions).override(width, height);
        }
        return this;
    }

    /**
     * The decode format goes to format.
     */
    public OptionsRequestBuilder<TranscodeType> format(com.bumptech.glide.load.DecodeFormat format) {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).format(format);
        } else {
            this.requestOptions = new GlideRequestOptions().apply(this.requestOptions).format(format);
        }
        return this;
    }

    /**
     * Adds centerCrop to the options under the same two-branch rule and returns this builder.
     */
    public OptionsRequestBuilder<TranscodeType> centerCrop() {
        if (this.getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) this.getMutableOptions()).centerCrop();
        } else {
            this.requestOptions = new GlideRequestOptions().apply(this.requestOptions).centerCrop();
        }
        return this;
    }

    /**
     * Delegates to the base apply and casts its result back; a result of any other runtime class
     * would throw ClassCastException here, and the same holds for the overrides that follow.
     */
    @Override
    public OptionsRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.RequestOptions requestOptions) {
        return (OptionsRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public OptionsRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (OptionsRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    /**
     * The size multiplier is forwarded unchanged, and the builder keeps its type for further
     * chaining.
     */
    @Override
    public OptionsRequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        return (OptionsRequestBuilder<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @Override
    public OptionsRequestBuilder<TranscodeType> load(Object model) {
        return (OptionsRequestBuilder<TranscodeType>) super.load(model);
    }

    /**
     * Overriding the String overload as well as the Object one keeps the typed return for both
     * argument kinds, since Java picks the String version for String arguments.
     */
    @Override
    public OptionsRequestBuilder<TranscodeType> load(String path) {
        return (OptionsRequestBuilder<TranscodeType>) super.load(path);
    }

    /**
     * Copies through the base clone(), so the copy keeps the builder's current settings.
     */
    @Override
    public OptionsRequestBuilder<TranscodeType> clone() {
        return (OptionsRequestBuilder<TranscodeType>) super.clone();
    }
}
