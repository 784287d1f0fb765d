/*
 * The concrete artist screen that callers start. It adds the list after the parent's setup, and
 * its IntentBuilder launches the screen from a support fragment so any result returns to that
 * fragment.
 */
package com.dortemex.app.ytmusic;

import android.os.Bundle;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;

/**
 * Adds the artist list once, on the first creation; a recreated screen keeps its fragment.
 */
public final class ArtistsActivity_ extends ArtistsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showArtists();
        }
    }

    /**
     * The fragment must be attached to an activity, since the builder reads getActivity for the
     * intent's context.
     */
    public static IntentBuilder intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder(supportFragment);
    }

    public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {

        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), ArtistsActivity_.class);
            this.supportFragment = supportFragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starting through the fragment delivers the result to the fragment's onActivityResult
            // rather than to the host activity's.
            supportFragment.startActivityForResult(intent, requestCode);
            return new PostActivityStarter(context);
        }
    }
}
