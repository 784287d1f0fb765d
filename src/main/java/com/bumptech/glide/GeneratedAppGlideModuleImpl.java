/*
 * Forwards Glide's setup callbacks to one MtubeGlideModule created with this object, so options,
 * component registration and manifest parsing all come from that module. Only the empty
 * excluded-module set and the request manager factory are fixed here.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.dortemex.app.ytmusic.support.MtubeGlideModule;
import com.dortemex.app.ytmusic.support.OptionsRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * Glide looks this class up by name when it starts. It delegates to MtubeGlideModule and has Glide
 * build every request manager as an OptionsRequestManager, which GlideHelper's casts rely on.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Created once in the constructor, and every override below calls into this same instance.
     */
    private final MtubeGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl() {
        appGlideModule = new MtubeGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no module declared in the manifest is skipped.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference matches the factory's build signature, so each call yields a
        // fresh OptionsRequestManager.
        return OptionsRequestManager::new;
    }
}
