/*
 * Renders one chart entry as a row in one of five sections, L, M, M2, S and T, chosen in bind from
 * the image size and the kind of chart; only the matching section is made visible and filled. bind
 * keeps the entry, media type and chart in fields that the section methods, image loading and the
 * click handler read afterwards. Images are requested through a Glide request manager: artist
 * entries use the first thumbnail URL, and other entries substitute their id into a URL template.
 * The view and resource fields are left unset here and must be assigned before bind is called, as
 * ItemViewImpl does.
 */
package com.dortemex.app.ytmusic.ui.floating;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortemex.app.ytmusic.AppUtils;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.domain.Thumbnail;
import com.dortemex.app.ytmusic.event.SelectPlayable;
import com.dortemex.app.ytmusic.support.GlideHelper;
import com.dortemex.app.ytmusic.support.OptionsRequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import org.greenrobot.eventbus.EventBus;

import java.util.Collection;

public class ItemView extends RelativeLayout {

    // Resources
    String mediumImageUrl;
    /**
     * With mediumImageUrl, a template that loadImage passes to String.format with the entry's id;
     * ItemViewImpl reads both from string resources.
     */
    String thumbUrl;
    /**
     * Tint colors for the trend icon: blue for up, red for down, grey for flat in section M and
     * white for flat in section T.
     */
    int blueColor;
    int redColor;
    int whiteColor;
    int greyColor;

    /**
     * Each section has a container View that bind shows or hides, plus the child views that its
     * bind method fills.
     */
    View typeLView;
    TextView typeLTitle;
    TextView typeLSubtitle;
    TextView typeLCount;
    ImageView typeLImage;
    View typeMView;
    TextView typeMTitle;
    TextView typeMSubtitle;
    ImageView typeMImage;
    ImageView typeMIcon;
    TextView typeMCurrentRank;
    TextView typeMPrevRank;
    TextView typeMCount;
    View typeM2View;
    TextView typeM2Title;
    TextView typeM2Subtitle;
    ImageView typeM2Image;
    TextView typeM2Count;
    View typeSView;
    TextView typeSTitle;
    ImageView typeSImage;
    View typeTView;
    TextView typeTTitle;
    TextView typeTSubtitle;
    ImageView typeTIcon;

    /**
     * The click target; ItemViewImpl wires it to onItemClick.
     */
    View itemSelector;

    /**
     * Last bound entry, type and chart; onItemClick posts these, so a click before any bind posts
     * nulls.
     */
    private Content item;
    private MediaType type;
    private ChartType chart;
    /**
     * Taken once at construction for this view; the image requests are skipped when it is null.
     */
    private OptionsRequestManager imageLoader = GlideHelper.getRequestManager(this);

    public ItemView(Context context) {
        super(context);
    }

    /**
     * The entry is cast to Content, so a PlaylistEntry of another type throws ClassCastException.
     * A medium size on a chart that is not a top-view, trending or top-views chart leaves every
     * section hidden and binds nothing.
     */
    public void bind(final PlaylistEntry item, final MediaType type, final ChartType chart, AppUtils.ImageSize size) {
        this.item = (Content) item;
        this.type = type;
        this.chart = chart;
        typeLView.setVisibility(size.isLarge() ? TextView.VISIBLE : TextView.GONE);
        typeMView.setVisibility((size.isMedium() && chart.isTopViewChart()) ? TextView.VISIBLE : TextView.GONE);
        typeM2View.setVisibility((size.isMedium() && (chart.isTrendingChart() || chart.isTopViews())) ? TextView.VISIBLE : TextView.GONE);
        typeSView.setVisibility(size.isSmall() ? TextView.VISIBLE : TextView.GONE);
        typeTView.setVisibility(size.isText() ? TextView.VISIBLE : TextView.GONE);

        // These tests repeat the visibility rules above, and the first true one decides which
        // section is filled.
        if(size.isLarge())
            bindTypeL();
        else if(size.isMedium() && chart.isTopViewChart())
            bindTypeM();
        else if(size.isMedium() && (chart.isTrendingChart() || chart.isTopViews()))
            bindTypeM2();
        else if(size.isSmall())
            bindTypeS();
        else if(size.isText())
            bindTypeT();
    }

    /**
     * Name and subtitle depend on the media type. An artist uses the name with no subtitle, a
     * track uses the name and artist name, and a video uses the title and channel name. Any other
     * type leaves the name null and hides the section.
     */
    private void bindTypeL() {
        String name = null, subName = null;
        if (type.isArtist()) {
            name = item.getName();
        } else if (type.isTrack()) {
            name = item.getName();
            subName = item.getArtistName();
        } else if (type.isVideo()) {
            name = item.getTitle();
            subName = item.getChannelName();
        }
        // An empty name hides the section and returns before any image is requested, so the row
        // stays blank at this size.
        if(name == null || name.isEmpty()){
            typeLView.setVisibility(GONE);
            return;
        }

        typeLSubtitle.setVisibility(type.isArtist() ? GONE : TextView.VISIBLE);
        typeLTitle.setText(name);
        // A subtitle that starts with a slash is shown as empty text.
        typeLSubtitle.setText(subName == null || subName.startsWith("/") ? null : subName);
        typeLCount.setText(AppUtils.formatCount(item.getViewCount()));
        // Large rows use the medium template at 360 by 240 pixels.
        loadThumb(typeLImage, mediumImageUrl, 360, 240);
    }

    /**
     * Uses the same text rules as section L, plus the current rank, the previous rank and a trend
     * icon.
     */
    private void bindTypeM() {
        String name = null, subName = null;
        if (type.isArtist()) {
            name = item.getName();
        } else if (type.isTrack()) {
            name = item.getName();
            subName = item.getArtistName();
        } else if (type.isVideo()) {
            name = item.getTitle();
            subName = item.getChannelName();
        }
        if(name == null || name.isEmpty()){
            typeMView.setVisibility(GONE);
            return;
        }

        typeMSubtitle.setVisibility(type.isArtist() ? GONE : TextView.VISIBLE);
        typeMTitle.setText(name);
        typeMSubtitle.setText(subName == null || subName.startsWith("/") ? null : subName);
        typeMCount.setText(AppUtils.formatCount(item.getViewCount()));
        typeMCurrentRank.setText(String.valueOf(item.getCurrentPosition()));
        // INVISIBLE rather than GONE keeps the slot's space when there is no previous rank, so the
        // row layout does not shift.
        typeMPrevRank.setVisibility(item.getPreviousPosition() > 0 ? TextView.VISIBLE : TextView.INVISIBLE);
        typeMPrevRank.setText("#" + item.getPreviousPosition());

        // A smaller rank number means the entry rose. Previous 5 and current 3 gives the blue up
        // icon, and previous 0 is treated as new and also gives up. Previous 3 and current 5 gives
        // the red down icon, and equal ranks give the grey flat icon.
        if(item.getPreviousPosition() == 0 || item.getCurrentPosition() < item.getPreviousPosition()){
            typeMIcon.setImageResource(R.drawable.ic_trending_up_black_24dp);
            typeMIcon.setColorFilter(blueColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        else if(item.getCurrentPosition() > item.getPreviousPosition()){
            typeMIcon.setImageResource(R.drawable.ic_trending_down_black_24dp);
            typeMIcon.setColorFilter(redColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        else{
            typeMIcon.setImageResource(R.drawable.ic_trending_flat_black_24dp);
            typeMIcon.setColorFilter(greyColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        loadThumb(typeMImage, thumbUrl, 120, 90);
    }

    /**
     * Uses the same text rules as section L; the view count is hidden on trending charts, and the
     * image uses the medium template at 320 by 180.
     */
    private void bindTypeM2() {
        String name = null, subName = null;
        if (type.isArtist()) {
            name = item.getName();
        } else if (type.isTrack()) {
            name = item.getName();
            subName = item.getArtistName();
        } else if (type.isVideo()) {
            name = item.getTitle();
            subName = item.getChannelName();
        }
        if(name == null || name.isEmpty()){
            typeM2View.setVisibility(GONE);
            return;
        }

        typeM2Subtitle.setVisibility(type.isArtist() ? GONE : TextView.VISIBLE);
        typeM2Title.setText(name);
        typeM2Subtitle.setText(subName == null || subName.startsWith("/") ? null : subName);
        typeM2Count.setVisibility(chart.isTrendingChart() ? GONE : TextView.VISIBLE);
        typeM2Count.setText(AppUtils.formatCount(item.getViewCount()));

        loadThumb(typeM2Image, mediumImageUrl, 320, 180);
    }

    /**
     * Title only: video entries use getTitle and every other type uses getName, followed by the
     * thumb template image at 120 by 90.
     */
    private void bindTypeS() {
        String name = null;
        if (type.isVideo()) {
            name = item.getTitle();
        } else {
            name = item.getName();
        }
        if(name == null || name.isEmpty()){
            typeSView.setVisibility(GONE);
            return;
        }

        typeSTitle.setText(name);
        loadThumb(typeSImage, thumbUrl, 120, 90);
    }

    /**
     * Text-only row with the same title and subtitle rules as section L and no image.
     */
    private void bindTypeT() {
        String name = null, subName = null;
        if (type.isArtist()) {
            name = item.getName();
        } else if (type.isTrack()) {
            name = item.getName();
            subName = item.getArtistName();
        } else if (type.isVideo()) {
            name = item.getTitle();
            subName = item.getChannelName();
        }
        if(name == null || name.isEmpty()){
            typeTView.setVisibility(GONE);
            return;
        }

        typeTSubtitle.setVisibility(type.isArtist() ? GONE : TextView.VISIBLE);
        typeTTitle.setText(name);
        typeTSubtitle.setText(subName == null || subName.startsWith("/") ? null : subName);

        // Trending video charts get no trend icon; otherwise the icon follows the rank rule of
        // section M, with white for the flat case.
        if(type.isVideo() && chart.isTrendingChart()){
            typeTIcon.setVisibility(GONE);
        }
        else{
            typeTIcon.setVisibility(VISIBLE);
            if(item.getPreviousPosition() == 0 || item.getCurrentPosition() < item.getPreviousPosition()){
                typeTIcon.setImageResource(R.drawable.ic_trending_up_black_24dp);
                typeTIcon.setColorFilter(blueColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            }
            else if(item.getCurrentPosition() > item.getPreviousPosition()){
                typeTIcon.setImageResource(R.drawable.ic_trending_down_black_24dp);
                typeTIcon.setColorFilter(redColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            }
            else{
                typeTIcon.setImageResource(R.drawable.ic_trending_flat_black_24dp);
                typeTIcon.setColorFilter(whiteColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            }
        }

    }

    /**
     * Artist entries load the first thumbnail the collection's iterator returns, at a fixed 480 by
     * 360, ignoring the template and size passed in; a null or empty collection makes no request.
     * Tracks put the encrypted video id into the template, and other types put the plain id.
     */
    private void loadThumb(final ImageView imageView, final String sizeFormat, int width, int height) {
        if (type.isArtist()){
            Collection<Thumbnail> thumbnails = item.getThumbnails();
            if(thumbnails != null && !thumbnails.isEmpty()) {
                Thumbnail thumb = thumbnails.iterator().next();
                loadImage(imageView, thumb.getUrl(), 480, 360);
            }
        }
        else{
            loadImage(imageView, type.isTrack() ? item.getEncryptedVideoId() : item.getId(), sizeFormat, width, height);
        }
    }

    /**
     * Runs on each click through the listener that ItemViewImpl sets on itemSelector.
     */
    void onItemClick() {
        // publish the selected item on the default event bus
        EventBus.getDefault().post(new SelectPlayable(item, this.type, this.chart));
    }

    /**
     * Loads a bitmap from the template filled with the identifier, decoded as RGB_565 at two bytes
     * per pixel and resized to width by height. It bypasses the memory cache but caches on disk,
     * shows the empty placeholder and a one-tenth size thumbnail while loading, then cross-fades
     * in.
     */
    void loadImage(ImageView imageView, String imageIdentifier, String sizeFormat, int width, int height) {
        if (imageLoader != null)
            imageLoader.asBitmap()
                    .load(String.format(sizeFormat, imageIdentifier))
                    .format(DecodeFormat.PREFER_RGB_565)
                    .skipMemoryCache(true)
                    .override(width, height)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.empty)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(imageView);
    }

    /**
     * Uses the same request options for a complete URI, loaded as a drawable with a drawable
     * cross-fade.
     */
    void loadImage(ImageView imageView, String uri, int width, int height) {
        if (imageLoader != null)
            imageLoader.load(uri)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .skipMemoryCache(true)
                    .override(width, height)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.empty)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
    }

    /**
     * Only the L section's image request is cancelled and its drawable removed.
     */
    public void clearImage() {
        if (imageLoader != null)
            imageLoader.clear(typeLImage);
        typeLImage.setImageDrawable(null);
    }

}
