/*
 * Two lifecycle observers pass start, stop and destroy events to a Glide request manager for an
 * activity or a fragment. Glide's onStart resumes paused requests, onStop pauses them and
 * onDestroy clears them. Each observer fetches its manager once, in its constructor, and forwards
 * an event only while the host activity is neither finishing nor destroyed. The fragment observer
 * also returns its manager through a getter and drops exceptions thrown by onDestroy.
 */
package com.dortemex.app.ytmusic.support;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.AppGlideModule;

public final class MtubeGlideModule extends AppGlideModule {

    public static class OnActivity implements LifecycleObserver {
        private Activity activity;
        private OptionsRequestManager requestManager;

        /**
         * The request manager is fetched once here, as in OnFragment.
         */
        public OnActivity(Activity activity) {
            this.activity = activity;
            // The cast requires Glide.with to return an OptionsRequestManager, as GlideHelper also
            // expects.
            this.requestManager = (OptionsRequestManager) Glide.with(activity);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            // Requests resume only while the activity is not finishing or destroyed, so nothing
            // restarts for an activity that is closing.
            if(requestManager != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                this.requestManager.onStart();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            if(requestManager != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                // Requests in progress are paused while the activity is stopped, under the same
                // two checks.
                this.requestManager.onStop();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            if(requestManager != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                this.requestManager.onDestroy();
            }
        }
    }

    public static class OnFragment implements LifecycleObserver {

        private Fragment fragment;
        private OptionsRequestManager requestManager;

        /**
         * Returns the manager fetched in the constructor, so callers use the same manager whose
         * lifecycle this observer drives.
         */
        public OptionsRequestManager getRequestManager() {
            return requestManager;
        }

        public OnFragment(Fragment fragment) {
            this.fragment = fragment;
            this.requestManager = GlideHelper.getRequestManager(fragment);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            // A fragment has no isFinishing of its own, so both checks are made on its host
            // activity.
            if(requestManager != null && !this.fragment.getActivity().isFinishing() && !this.fragment.getActivity().isDestroyed()) {
                this.requestManager.onStart();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            if(requestManager != null && !this.fragment.getActivity().isFinishing() && !this.fragment.getActivity().isDestroyed()) {
                this.requestManager.onStop();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            if(requestManager != null && !this.fragment.getActivity().isFinishing() && !this.fragment.getActivity().isDestroyed()) {
                try {
                    // Any exception from onDestroy is dropped here, so it does not propagate into
                    // the lifecycle dispatch.
                    this.requestManager.onDestroy();
                } catch (Exception e) {
                }
            }
        }
    }
}
