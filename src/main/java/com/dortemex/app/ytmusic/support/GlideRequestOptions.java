package com.dortemex.app.ytmusic.support;

import android.graphics.Bitmap;

import com.a.a.c.b_2;
import com.a.a.c.d.a.j;
import com.a.a.c.h;
import com.a.a.c.m;
import com.a.a.g.e;
import com.a.a.i_2;

/**
 * Every single-letter override forwards to a named method, which calls the same superclass method
 * and casts the result. This lets chained calls keep the GlideRequestOptions type. Each cast holds
 * only while the superclass method returns an object of this class.
 */
public final class GlideRequestOptions extends e implements Cloneable {

    /**
     * Returns copyOptions instead of the field-by-field copy of Object.clone, so a clone goes
     * through the same path as copyOptions.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyOptions();
    }

    /**
     * Overrides call the named method rather than super directly, so both names always behave the
     * same.
     */
    @Override
    public e b(float v) {
        return sizeMultiplier(v);
    }

    public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.b(sizeMultiplier);
    }

    @Override
    public e d(boolean b) {
        return skipMemoryCache(b);
    }

    public final GlideRequestOptions skipMemoryCache(boolean b) {
        return (GlideRequestOptions) super.d(b);
    }

    @Override
    public e b(com.a.a.c.b.i i) {
        return diskCacheStrategy(i);
    }

    public final GlideRequestOptions diskCacheStrategy(com.a.a.c.b.i i) {
        return (GlideRequestOptions) super.b(i);
    }

    @Override
    public e b(i_2 i) {
        return priority(i);
    }

    public final GlideRequestOptions priority(i_2 priority) {
        return (GlideRequestOptions) super.b(priority);
    }

    @Override
    public e b(int v) {
        return placeholder(v);
    }

    public final GlideRequestOptions placeholder(int id) {
        return (GlideRequestOptions) super.b(id);
    }

    @Override
    public e c(boolean b) {
        return onlyRetrieveFromCache(b);
    }

    public final GlideRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideRequestOptions) super.c(flag);
    }

    @Override
    public e b(int width, int height) {
        return override(width, height);
    }

    public final GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.b(width, height);
    }

    @Override
    public e b(h h) {
        return signature(h);
    }

    public final GlideRequestOptions signature(h h) {
        return (GlideRequestOptions) super.b(h);
    }

    @Override
    public e n() {
        return copyOptions();
    }

    /**
     * Copy path shared by clone and the override above.
     */
    public final GlideRequestOptions copyOptions() {
        return (GlideRequestOptions) super.n();
    }

    @Override
    public <T> e b(com.a.a.c.i<T> i, T t) {
        return setOption(i, t);
    }

    public final <T> GlideRequestOptions setOption(com.a.a.c.i<T> option, T t) {
        return (GlideRequestOptions) super.b(option, t);
    }

    @Override
    public e b(Class cls) {
        return resourceClass(cls);
    }

    public final GlideRequestOptions resourceClass(Class<?> resourceClass) {
        return (GlideRequestOptions) super.b(resourceClass);
    }

    @Override
    public e b(b_2 b) {
        return encodeFormat(b);
    }

    public final GlideRequestOptions encodeFormat(b_2 bitmapEncodeFormat) {
        return (GlideRequestOptions) super.b(bitmapEncodeFormat);
    }

    @Override
    public e b(j j) {
        return downsample(j);
    }

    public final GlideRequestOptions downsample(j j) {
        return (GlideRequestOptions) super.b(j);
    }

    @Override
    public e m() {
        return dontAnimate();
    }

    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.m();
    }

    @Override
    public e l() {
        return centerCrop();
    }

    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.l();
    }

    @Override
    public e k() {
        return fitCenter();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.k();
    }

    @Override
    public e j() {
        return centerInside();
    }

    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.j();
    }

    @Override
    public e b(m<Bitmap> transformation) {
        return transform(transformation);
    }

    public final GlideRequestOptions transform(m<Bitmap> transformation) {
        return (GlideRequestOptions) super.b(transformation);
    }

    @Override
    public e b(e options) {
        return apply(options);
    }

    public final GlideRequestOptions apply(e other) {
        return (GlideRequestOptions) super.b(other);
    }

    @Override
    public e i() {
        return circleCrop();
    }

    public final GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.i();
    }

    @Override
    public e h() {
        return dontTransform();
    }

    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.h();
    }
}
