// Stand-in for the embedded video player library (android-youtube-player): the player's control bar (play/pause, two custom actions, YouTube button).
package com.pierfrancescosoffritti.androidyoutubeplayer.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

/**
 * The play/pause and YouTube buttons get the app's ids "play_pause_button" and "youtube_button"
 * (looked up by name at run time, so the app must declare them); the custom action buttons get
 * "custom_action_left_button" and "custom_action_right_button" when declared, else fresh ids.
 */
public class DefaultPlayerUIController extends AbstractYouTubePlayerListener
        implements PlayerUIController, View.OnClickListener {
    private final YouTubePlayer youTubePlayer;
    private final ImageView playPauseButton;
    private final ImageView customAction1;
    private final ImageView customAction2;
    private boolean playing;

    public DefaultPlayerUIController(YouTubePlayerView youTubePlayerView, YouTubePlayer youTubePlayer) {
        this.youTubePlayer = youTubePlayer;
        Context context = youTubePlayerView.getContext();

        // Only these four controls are built, unlike the library's bar, which also has a seek bar,
        // play times, menu and fullscreen buttons and fades out on a tap.
        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);

        customAction1 = newButton(context, "custom_action_left_button");
        customAction1.setVisibility(View.GONE);
        playPauseButton = newButton(context, "play_pause_button");
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setOnClickListener(this);
        customAction2 = newButton(context, "custom_action_right_button");
        customAction2.setVisibility(View.GONE);
        // The YouTube button gets no click listener here, unlike the library, whose button opens
        // the current video on YouTube.
        TextView youTubeButton = new TextView(context);
        youTubeButton.setId(idFor(context, "youtube_button"));
        youTubeButton.setText("YouTube");
        youTubeButton.setTextColor(Color.WHITE);

        controls.addView(customAction1);
        controls.addView(playPauseButton);
        controls.addView(customAction2);
        controls.addView(youTubeButton);
        youTubePlayerView.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    public void setCustomAction1(Drawable icon, View.OnClickListener clickListener) {
        setCustomAction(customAction1, icon, clickListener);
    }

    @Override
    public void setCustomAction2(Drawable icon, View.OnClickListener clickListener) {
        setCustomAction(customAction2, icon, clickListener);
    }

    /** The play/pause button pauses a playing video and plays any other. */
    @Override
    public void onClick(View view) {
        if (view == playPauseButton) {
            if (playing) {
                youTubePlayer.pause();
            }
            else {
                youTubePlayer.play();
            }
        }
    }

    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
        playing = state == PlayerConstants.PlayerState.PLAYING;
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private static void setCustomAction(ImageView button, Drawable icon, View.OnClickListener clickListener) {
        button.setImageDrawable(icon);
        button.setOnClickListener(clickListener);
        button.setVisibility(clickListener != null ? View.VISIBLE : View.GONE);
    }

    private static ImageView newButton(Context context, String idName) {
        ImageView button = new ImageView(context);
        button.setId(idFor(context, idName));
        return button;
    }

    private static int idFor(Context context, String idName) {
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return id != 0 ? id : View.generateViewId();
    }
}
