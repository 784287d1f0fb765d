package com.dortemex.app.ytmusic.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.d.m;
import com.a.a.e_2;
import com.a.a.l;

/**
 * Overrides the base factory methods so every builder it hands out is an OptionsRequestBuilder.
 */
public class OptionsRequestManager extends l {

    @Override
    public com.a.a.k b(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public com.a.a.k b(String string) {
        return load(string);
    }

    @Override
    public com.a.a.k c() {
        return asDrawable();
    }

    @Override
    public com.a.a.k d() {
        return asBitmap();
    }

    public OptionsRequestManager(e_2 glide, com.a.a.d.h lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Builds the builder directly with this manager and its a and b fields.
     */
    public <ResourceType> OptionsRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        return new OptionsRequestBuilder<>(this.a, this, resourceClass, this.b);
    }

    public OptionsRequestBuilder<Bitmap> asBitmap() {
        return (OptionsRequestBuilder<Bitmap>) super.d();
    }

    public OptionsRequestBuilder<Drawable> asDrawable() {
        return (OptionsRequestBuilder<Drawable>) super.c();
    }

    public OptionsRequestBuilder<Drawable> load(String string) {
        return (OptionsRequestBuilder<Drawable>) super.b(string);
    }

    /**
     * Any options that are not GlideRequestOptions are applied onto a new GlideRequestOptions
     * first. The base a() therefore only ever receives GlideRequestOptions from here.
     */
    @Override
    protected void a(com.a.a.g.e requestOptions) {
        if (requestOptions instanceof GlideRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new GlideRequestOptions().apply(requestOptions));
        }
    }
}
