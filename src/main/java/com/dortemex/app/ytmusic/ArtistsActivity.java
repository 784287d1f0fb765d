/*
 * Sets up the artist chart screen in two steps. onCreate only applies font scaling and the title,
 * and showArtists adds the list fragment separately; ArtistsActivity_ calls it on first creation.
 */
package com.dortemex.app.ytmusic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.support.FontScaleObserver;
import com.dortemex.app.ytmusic.ui.frags.ContentItemsFragment;

/**
 * Lists the whole artist chart that SectionFragment stored on the repository before starting
 * this screen.
 */
public class ArtistsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(new FontScaleObserver.AtCreate(this));
        setTitle(R.string.label_artist_top);
    }

    /**
     * Adds rather than replaces into the content view, so a second call would stack another list
     * on top; callers must run it once per fresh screen.
     */
    void showArtists() {
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ContentItemsFragment.newBuilder()
                        .arg("section", MediaType.ARTIST)
                        .arg("listType", ChartType.TOP_VIEWS_CHART)
                        .build())
                .commit();
    }
}
