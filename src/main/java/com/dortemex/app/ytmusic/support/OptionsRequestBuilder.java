package com.dortemex.app.ytmusic.support;

import android.content.Context;

import com.a.a.e_2;
import com.a.a.l;
import com.a.a.m;

/**
 * Each inherited b/c entry point forwards to a typed method here, so chained calls keep returning
 * OptionsRequestBuilder instead of the base type.
 */
public class OptionsRequestBuilder<TranscodeType> extends com.a.a.k<TranscodeType> implements Cloneable {

    // Base builder entry points, forwarding to the typed methods below.

    @Override
    public com.a.a.k b(float sizeMultiplier) {
        return thumbnail(sizeMultiplier);
    }

    @Override
    public com.a.a.k b(com.a.a.g.e requestOptions) {
        return listen(requestOptions);
    }

    @Override
    public com.a.a.k b(m transitionOptions) {
        return transitionOptions(transitionOptions);
    }

    @Override
    public com.a.a.k b(Object model) {
        return load(model);
    }

    @Override
    public com.a.a.k b(String path) {
        return loadPath(path);
    }

    @Override
    public com.a.a.k c() {
        return copy();
    }

    /**
     * Delegates to copy(), so this override never throws CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    OptionsRequestBuilder(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Passes the strategy to diskCacheStrategy. If d() already returns GlideRequestOptions, its
     * setter is used directly. Otherwise b is first applied onto a new GlideRequestOptions so the
     * typed setter is available. The setters below follow the same two-branch rule.
     */
    public OptionsRequestBuilder<TranscodeType> downsample(com.a.a.c.b.i strategy) {
        if (this.d() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.d()).diskCacheStrategy(strategy);
        } else {
            this.b = new GlideRequestOptions().apply(this.b).diskCacheStrategy(strategy);
        }
        return this;
    }

    public OptionsRequestBuilder<TranscodeType> placeholder(int resourceId) {
        if (this.d() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.d()).placeholder(resourceId);
        } else {
            this.b = new GlideRequestOptions().apply(this.b).placeholder(resourceId);
        }
        return this;
    }

    /**
     * The flag goes to onlyRetrieveFromCache.
     */
    public OptionsRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        if (this.d() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.d()).onlyRetrieveFromCache(flag);
        } else {
            this.b = new GlideRequestOptions().apply(this.b).onlyRetrieveFromCache(flag);
        }
        return this;
    }

    /**
     * Width and height go unchanged to override.
     */
    public OptionsRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        if (this.d() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.d()).override(width, height);
        } else {
            this.b = new GlideRequestOptions().apply(this.b).override(width, height);
        }
        return this;
    }

    /**
     * The format goes to encodeFormat.
     */
    public OptionsRequestBuilder<TranscodeType> transform(com.a.a.c.b_2 format) {
        if (this.d() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.d()).encodeFormat(format);
        } else {
            this.b = new GlideRequestOptions().apply(this.b).encodeFormat(format);
        }
        return this;
    }

    public OptionsRequestBuilder<TranscodeType> centerCrop() {
        if (this.d() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.d()).centerCrop();
        } else {
            this.b = new GlideRequestOptions().apply(this.b).centerCrop();
        }
        return this;
    }

    /**
     * The inherited result is cast back to this type so the caller can keep chaining typed
     * methods.
     */
    public OptionsRequestBuilder<TranscodeType> listen(com.a.a.g.e requestOptions) {
        return (OptionsRequestBuilder<TranscodeType>) super.b(requestOptions);
    }

    public OptionsRequestBuilder<TranscodeType> transitionOptions(m<?, ? super TranscodeType> transitionOptions) {
        return (OptionsRequestBuilder<TranscodeType>) super.b(transitionOptions);
    }

    public OptionsRequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        return (OptionsRequestBuilder<TranscodeType>) super.b(sizeMultiplier);
    }

    public OptionsRequestBuilder<TranscodeType> load(Object model) {
        return (OptionsRequestBuilder<TranscodeType>) super.b(model);
    }

    public OptionsRequestBuilder<TranscodeType> loadPath(String path) {
        return (OptionsRequestBuilder<TranscodeType>) super.b(path);
    }

    /**
     * Copies through the base c(), so the copy keeps the builder's current settings.
     */
    public OptionsRequestBuilder<TranscodeType> copy() {
        return (OptionsRequestBuilder<TranscodeType>) super.c();
    }
}
