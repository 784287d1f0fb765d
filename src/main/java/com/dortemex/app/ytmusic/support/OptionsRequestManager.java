package com.dortemex.app.ytmusic.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Overrides the base factory methods so every builder it hands out is an OptionsRequestBuilder.
 */
public class OptionsRequestManager extends RequestManager {

    public OptionsRequestManager(Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Builds the builder directly with this manager and its glide and context fields.
     */
    @Override
    public <ResourceType> OptionsRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new OptionsRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public OptionsRequestBuilder<Bitmap> asBitmap() {
        return (OptionsRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public OptionsRequestBuilder<Drawable> asDrawable() {
        return (OptionsRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public OptionsRequestBuilder<Drawable> load(String string) {
        return (OptionsRequestBuilder<Drawable>) super.load(string);
    }

    /**
     * Any options that are not GlideRequestOptions are applied onto a new GlideRequestOptions
     * first. The base setRequestOptions() therefore only ever receives GlideRequestOptions from
     * here.
     */
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        if (requestOptions instanceof GlideRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(requestOptions));
        }
    }
}
