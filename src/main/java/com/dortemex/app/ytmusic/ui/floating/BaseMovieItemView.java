/*
 * Shows one playlist movie entry as a list row in either a large or a medium layout, picked on
 * each bind. Binding fills that layout's title and loads its thumbnail through Glide from
 * imageUrl, with the video id formatted into it. The view fields and imageUrl are assigned by a
 * subclass before bind is used, as MovieItemView does. Click handlers post SelectPlayable or
 * RemoveItemEvent on the default EventBus, and both events carry the entry from the last bind.
 */
package com.dortemex.app.ytmusic.ui.floating;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Movie;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.domain.PlaylistMovie;
import com.dortemex.app.ytmusic.event.RemoveItemEvent;
import com.dortemex.app.ytmusic.event.SelectPlayable;
import com.dortemex.app.ytmusic.support.GlideHelper;
import com.dortemex.app.ytmusic.support.OptionsRequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("unused")
public class BaseMovieItemView extends RelativeLayout {

    View typeLView;

    TextView typeLTitleView;

    ImageView typeLImageView;

    View typeMView;

    TextView typeMTitleView;

    ImageView typeMImageView;

    View itemSelector;

    String imageUrl;

    private PlaylistEntry item;

    private Movie movie;

    /**
     * Glide request manager scoped to this view; loadImage and clearImage skip all Glide work when
     * it is null.
     */
    private OptionsRequestManager imageLoader = GlideHelper.getRequestManager(this);

    public BaseMovieItemView(Context context) {
        super(context);
    }

    /**
     * The item must be a PlaylistMovie or the cast fails. A size that is neither large nor medium
     * hides both layouts and binds nothing.
     */
    public void bind(PlaylistEntry item, AppUtils.ImageSize size) {
        this.item = item;
        movie = ((PlaylistMovie) item).getMovie();

        // Both visibilities are set before binding, so a view bound as large and then as medium
        // never shows the other layout as well.
        typeLView.setVisibility(size.isLarge() ? VISIBLE : GONE);
        typeMView.setVisibility(size.isMedium() ? VISIBLE : GONE);

        if (size.isLarge()) {
            bindLarge();
        } else if (size.isMedium()) {
            bindMedium();
        }
    }

    private void bindLarge() {
        typeLTitleView.setText(movie.getTitle());
        // Large thumbnails are decoded at 360x240, while medium ones use 320x180 (16:9).
        loadImage(typeLImageView, movie.getVideoId(), imageUrl, 360, 240);
    }

    private void bindMedium() {
        typeMTitleView.setText(movie.getTitle());
        loadImage(typeMImageView, movie.getVideoId(), imageUrl, 320, 180);
    }

    void postSelected() {
        EventBus.getDefault().post(new SelectPlayable(item));
    }

    void postDelete() {
        EventBus.getDefault().post(new RemoveItemEvent(item));
    }

    /**
     * url is a format pattern into which String.format puts videoId. The image is decoded as
     * RGB_565 and bypasses the memory cache but uses the full disk cache. A 10% size thumbnail
     * shows first over the empty placeholder, then cross-fades.
     */
    void loadImage(ImageView view, String videoId, String url, int width, int height) {
        if (imageLoader != null) {
            imageLoader.load(String.format(url, videoId))
                    .format(DecodeFormat.PREFER_RGB_565)
                    .skipMemoryCache(true)
                    .override(width, height)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.empty)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(view);
        }
    }

    /**
     * Cancels any Glide request into the large image and blanks it; the medium image view is left
     * as it is.
     */
    public void clearImage() {
        if (imageLoader != null) {
            imageLoader.clear(typeLImageView);
        }
        typeLImageView.setImageDrawable(null);
    }
}
