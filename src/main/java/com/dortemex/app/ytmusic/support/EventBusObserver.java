/*
 * Three lifecycle observers tie an object's registration on the default EventBus to a pair of
 * lifecycle events: start and stop, resume and pause, or create and destroy. Each observer is
 * built with the subscriber and added to a Lifecycle. The opening event registers the subscriber,
 * and the closing event unregisters it. The isRegistered check means a repeated opening event does
 * not register the same object twice, which EventBus rejects with an exception.
 */
package com.dortemex.app.ytmusic.support;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * android lifecycle observer to use with eventbus.
 */
public class EventBusObserver {

    /**
     * Events reach the subscriber only between onStart and onStop, while the owner is started.
     */
    public static class AtStartStop implements LifecycleObserver {

        private Object subscriber;

        public AtStartStop(Object subscriber) {
            this.subscriber = subscriber;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            if (!EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().register(subscriber);
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * The narrowest window: the subscriber receives events only between resume and pause.
     */
    public static class AtResumePause implements LifecycleObserver {

        private Object subscriber;

        public AtResumePause(Object subscriber) {
            this.subscriber = subscriber;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            if(!EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().register(subscriber);
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * The widest window: registration lasts from create to destroy, so events still arrive while
     * the owner is stopped.
     */
    public static class AtCreateDestroy implements LifecycleObserver {

        private Object subscriber;

        public AtCreateDestroy(Object subscriber) {
            this.subscriber = subscriber;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            if(!EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().register(subscriber);
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
