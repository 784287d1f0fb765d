/*
 * Runs an embedded YouTube player over a playback queue, keeping the player's state, a video list,
 * an ad banner and the play-mode button in step. Subclasses supply the queue and the list adapter
 * through setPlaybackQueue and setVideoListAdapter. bindViews attaches whatever adapter is set at
 * that point, and onReady dereferences the queue. Player listener callbacks record state, position
 * and duration into fields that the seek, skip, back, pause and call-state paths read. Queue moves
 * are asynchronous: the queue hands the chosen entry to an AsyncCallbacks success callback, which
 * then cues or loads it. EventBus subscribers react to entry selection, play-mode changes and
 * CueOrLoad requests.
 */
package com.dortemex.app.ytmusic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dortemex.app.ytmusic.domain.Loader;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.event.CueOrLoad;
import com.dortemex.app.ytmusic.event.PlayModeChanged;
import com.dortemex.app.ytmusic.event.SelectPlayable;
import com.dortemex.app.ytmusic.service.AdManager;
import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.PlaybackQueue;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.support.EventBusObserver;
import com.dortemex.app.ytmusic.support.FloatingService;
import com.dortemex.app.ytmusic.support.FloatingService_;
import com.dortemex.app.ytmusic.support.FontScaleObserver;
import com.dortemex.app.ytmusic.support.OverlayUtils;
import com.dortemex.app.ytmusic.ui.adapter.ModelAdapter;
import com.google.android.gms.ads.AdView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.DefaultPlayerUIController;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class PlayerActivity extends AppCompatActivity implements Loader {

    /**
     * Step in seconds for both seek actions; seekBy clamps the resulting target into the video's
     * length.
     */
    private static final float FIXED_SECONDS_TO_MOVE_FORWARD_OR_BACKWARD = 10;

    private YouTubePlayerView youTubeView;
    private FloatingActionButton floatingButton;
    private FloatingActionButton playModeButton;
    private RecyclerView recyclerView;
    private AdView adBanner;

    private YouTubePlayer player;
    /**
     * Set only when the player reports onReady, together with player. The floating player, the
     * mode toggle and event-driven selection check it and show a wait dialog while it is false.
     */
    protected boolean ready;
    /**
     * Last state reported by the player listener. It is null before the first state change, so
     * every PLAYING check is false until then.
     */
    private PlayerConstants.PlayerState playerState;
    /**
     * videoDuration and currentSecond are written by listener callbacks and read only by seekBy.
     */
    private float videoDuration;
    private float currentSecond;
    private PlaylistEntry currentVideo;

    private PlaybackQueue playbackQueue;
    private ModelAdapter videoListAdapter;
    private AdManager adManager;
    private AudioManager audioManager;

    private Drawable fastRewindIcon;
    private Drawable fastForwardIcon;
    private Drawable skipPreviousIcon;
    private Drawable skipNextIcon;
    private Drawable repeatIcon;
    private Drawable repeatAllIcon;
    private Drawable repeatOneIcon;
    private Drawable shuffleIcon;
    private int greyColor;
    private int primaryColor;
    private int whiteColor;

    private ServicePrefs preferences;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance it registered.
     */
    private PhoneStateListener phoneStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A full player replaces the floating one, so the floating service is stopped on every
        // creation, before super.onCreate and before any views exist.
        FloatingService_.newIntentBuilder(getApplicationContext()).stop();

        // Icons, colors, preferences, services and the call listener are prepared before
        // super.onCreate. They need only the context, and bindViews later relies on the tinted
        // icons and adManager.
        loadResources();

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getLifecycle().addObserver(new FontScaleObserver.AtCreate(this));
        getLifecycle().addObserver(new EventBusObserver.AtResumePause(this)); // event bus

        setContentView(R.layout.activity_player);
        // bindViews both wires the views and starts player setup, the terms check and the ad load,
        // so it must follow setContentView.
        bindViews();
    }

    private void loadResources() {
        fastRewindIcon = ContextCompat.getDrawable(this, R.drawable.ic_fast_rewind_black_24dp);
        fastForwardIcon = ContextCompat.getDrawable(this, R.drawable.ic_fast_forward_black_24dp);
        skipPreviousIcon = ContextCompat.getDrawable(this, R.drawable.ic_skip_previous_black_24dp);
        skipNextIcon = ContextCompat.getDrawable(this, R.drawable.ic_skip_next_black_24dp);
        repeatIcon = ContextCompat.getDrawable(this, R.drawable.ic_repeat_black_24dp);
        // REPEAT_ALL uses the same resource as STANDARD. The two modes differ on the button only
        // by the background tint chosen in updatePlayModeIcon.
        repeatAllIcon = ContextCompat.getDrawable(this, R.drawable.ic_repeat_black_24dp);
        repeatOneIcon = ContextCompat.getDrawable(this, R.drawable.ic_repeat_one_black_24dp);
        shuffleIcon = ContextCompat.getDrawable(this, R.drawable.ic_shuffle_black_24dp);

        primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        greyColor = ContextCompat.getColor(this, R.color.grey);
        whiteColor = ContextCompat.getColor(this, android.R.color.white);
        // Tinting needs whiteColor, so it must follow the color lookups.
        applyIconTint();

        preferences = new ServicePrefs(this);

        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        adManager = AdManagerInstance.getInstance(this);

        {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Any call-state change, not only ringing, pauses playback that is running. Nothing
            // here resumes it when the call ends.
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (player != null && playerState == PlayerConstants.PlayerState.PLAYING) {
                        player.pause();
                    }
                }
            };
            // Listening stays active until onDestroy switches this listener to LISTEN_NONE.
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void bindViews() {
        youTubeView = findViewById(R.id.youtubeView);
        floatingButton = findViewById(R.id.floating);
        playModeButton = findViewById(R.id.playMode);
        recyclerView = findViewById(R.id.recyclerView);
        adBanner = findViewById(R.id.adBanner);

        floatingButton.setOnClickListener(this::onFloatingClick);
        playModeButton.setOnClickListener(this::onPlayModeClick);
        // Taps on the play/pause control are forwarded to the player's default UI controller in
        // onPlayerControlClick.
        findViewById(R.id.play_pause_button).setOnClickListener(this::onPlayerControlClick);

        // The button to open the floating player appears only where OverlayUtils reports overlay
        // support.
        if (OverlayUtils.isSupported()) {
            floatingButton.show();
        } else {
            floatingButton.hide();
        }

        recyclerView.setHasFixedSize(true);
        // The adapter attached here is whatever the subclass set before this point. A later
        // setVideoListAdapter call does not reattach it.
        recyclerView.setAdapter(videoListAdapter);

        // The update is posted to the UI thread, so it runs after this method returns. It does
        // nothing while no queue is set.
        scheduleModeIconUpdate();

        setupPlayer();

        scheduleTermsCheck();

        adManager.loadAd(adBanner);
    }

    private void onFloatingClick(View v) {
        openFloatingPlayer();
    }

    private void onPlayModeClick(View v) {
        scheduleTogglePlayMode();
    }

    protected void setPlaybackQueue(PlaybackQueue playbackQueue) {
        this.playbackQueue = playbackQueue;
    }

    protected void setVideoListAdapter(ModelAdapter videoListAdapter) {
        this.videoListAdapter = videoListAdapter;
    }

    private void applyIconTint() {
        skipPreviousIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
        skipNextIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
        fastRewindIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
        fastForwardIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
        repeatIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
        repeatAllIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
        repeatOneIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
        shuffleIcon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onPause() {
        if (player != null && playerState == PlayerConstants.PlayerState.PLAYING) {
            player.pause();
        }
        super.onPause();
    }

    private void scheduleAdHidden(boolean hidden) {
        // UI changes are posted through UiThreadExecutor with an empty id and no delay. Callers
        // such as the player listener can then request them from any thread.
        UiThreadExecutor.runTask("", () -> setAdHidden(hidden), 0L);
    }

    private void setAdHidden(boolean hidden) {
        adBanner.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setupPlayer() {
        // Registering the view as a lifecycle observer lets it follow the activity's lifecycle.
        getLifecycle().addObserver(youTubeView);
        // The YouTube button is hidden before initialization and again in onReady.
        hideYoutubeButtonDeferred();
        youTubeView.initialize(this::onPlayerReady, true);
    }

    private void onPlayerReady(YouTubePlayer youTubePlayer) {
        youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
            // Counts consecutive errors. PLAYING resets it to 0. Errors one to five each schedule
            // an automatic skip; the sixth resets the count instead, so a run of failing entries
            // stops advancing after five skips.
            int errorCount = 0;
            @Override
            public void onReady() {
                // ready and player are set together, so a non-null player implies readiness.
                ready = true;
                player = youTubePlayer;
                hideYoutubeButtonDeferred();
                // The queue's current entry is cued, not loaded, so the first video waits for the
                // user to press play.
                playbackQueue.selectVideo(playbackQueue.getCurrentVideo(),
                        new AsyncCallbacks<PlaylistEntry>().setSuccessCallback(this::cueVideoCallback));
            }
            private void cueVideoCallback(PlaylistEntry md) {
                cueVideo(md);
            }
            @Override
            public void onStateChange(PlayerConstants.PlayerState state) {
                playerState = state;
                // Cued, paused, unstarted and ended states give the two custom actions skip
                // previous and skip next. Only PLAYING switches them to seek back and seek
                // forward, and any other state leaves them unchanged.
                if (state == PlayerConstants.PlayerState.VIDEO_CUED) {
                    scheduleSkipControls();
                }
                else if (state == PlayerConstants.PlayerState.PAUSED) {
                    scheduleSkipControls();
                }
                else if (state == PlayerConstants.PlayerState.PLAYING) {
                    scheduleSeekControls();
                    errorCount = 0;
                }
                else if (state == PlayerConstants.PlayerState.UNSTARTED) {
                    scheduleSkipControls();
                }
                else if (state == PlayerConstants.PlayerState.ENDED) {
                    scheduleSkipControls();
                    // When a video ends, the queue advances with includePlayer false and the next
                    // entry is loaded, so playback continues unattended.
                    playNext(false, new AsyncCallbacks<PlaylistEntry>().setSuccessCallback(this::loadVideoCallback));
                }
                // The ad banner is hidden only while PLAYING and shown in every other state.
                scheduleAdHidden(playerState == PlayerConstants.PlayerState.PLAYING);
            }
            private void loadVideoCallback(PlaylistEntry md) {
                loadVideo(md);
            }
            @Override
            public void onCurrentSecond(float second) {
                super.onCurrentSecond(second);
                currentSecond = second;
            }
            @Override
            public void onVideoDuration(float duration) {
                super.onVideoDuration(duration);
                videoDuration = duration;
            }

            @Override
            public void onError(PlayerConstants.PlayerError playerError) {
                super.onError(playerError);
                errorCount++;
                // Only the listed errors show a toast, but every error counts toward errorCount
                // and may trigger a skip.
                switch (playerError) {
                    case VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER:
                        showMessageDeferred(R.string.message_video_unavailable);
                        break;
                    case VIDEO_NOT_FOUND:
                        showMessageDeferred(R.string.message_video_not_found);
                        break;
                    case INVALID_PARAMETER_IN_REQUEST:
                    case HTML_5_PLAYER:
                    case UNKNOWN:
                        showMessageDeferred(R.string.message_something_went_wrong);
                        break;
                    default:
                        break;
                }
                if (errorCount < 6) {
                    scheduleNextOnError();
                }
                else {
                    errorCount = 0;
                }
            }
        });
    }

    // after an error, moves on to the next video unless the repeat mode is standard or repeat-one
    private void scheduleNextOnError() {
        // The task id and serial are both "nextOnError", so playNext can cancel a pending one. It
        // runs 3000 ms after the error.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("nextOnError", 3000L, "nextOnError") {
            @Override
            public void execute() {
                try {
                    PlaybackQueue.RepeatMode repeatMode = playbackQueue.getRepeatMode();
                    if (repeatMode.isStandard() || repeatMode.isRepeatOne()) {
                        return;
                    }
                    playNext(true, new AsyncCallbacks<PlaylistEntry>().setSuccessCallback(this::loadVideoCallback));
                }
                catch (Throwable t) {
                    // Failures in the background task go to the thread's default uncaught
                    // exception handler instead of being lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }

            private void loadVideoCallback(PlaylistEntry md) {
                loadVideo(md);
            }
        });
    }

    private void playNext(boolean includePlayer, AsyncCallbacks<PlaylistEntry> callbacks) {
        // Any pending error skip is cancelled first. A manual skip or a natural end therefore
        // stands in for it, and the queue is not advanced twice.
        BackgroundExecutor.cancelAll("nextOnError", true);
        playbackQueue.moveNext(includePlayer, callbacks);
    }

    private void hideYoutubeButton() {
        findViewById(R.id.youtube_button).setVisibility(View.GONE);
    }

    private void hideYoutubeButtonDeferred() {
        UiThreadExecutor.runTask("", this::hideYoutubeButton, 0L);
    }

    private void scheduleSkipControls() {
        UiThreadExecutor.runTask("", this::bindSkipControls, 0L);
    }

    private void bindSkipControls() {
        // Custom actions 1 and 2 are shared by the skip and seek bindings, so whichever binding
        // ran last decides what the two buttons do.
        youTubeView.getPlayerUIController().setCustomAction1(skipPreviousIcon, this::onSkipPrevious);
        youTubeView.getPlayerUIController().setCustomAction2(skipNextIcon, this::onSkipNext);
    }

    private void onSkipPrevious(View v) {
        // Manual skips pass includePlayer true, like the error skip. Only the natural end of a
        // video passes false.
        playbackQueue.movePrevious(true, new AsyncCallbacks<PlaylistEntry>().setSuccessCallback(this::onVideoSelected));
    }

    private void onSkipNext(View v) {
        playNext(true, new AsyncCallbacks<PlaylistEntry>().setSuccessCallback(this::onVideoSelected));
    }

    private void scheduleSeekControls() {
        UiThreadExecutor.runTask("", this::bindSeekControls, 0L);
    }

    private void bindSeekControls() {
        youTubeView.getPlayerUIController().setCustomAction1(fastRewindIcon, this::onSeekBack);
        youTubeView.getPlayerUIController().setCustomAction2(fastForwardIcon, this::onSeekForward);
    }

    private void onSeekBack(View v) {
        seekBy(-FIXED_SECONDS_TO_MOVE_FORWARD_OR_BACKWARD);
    }

    private void onSeekForward(View v) {
        seekBy(FIXED_SECONDS_TO_MOVE_FORWARD_OR_BACKWARD);
    }

    private void seekBy(float seconds) {
        // Examples with a 200 s video: from 5 s, back gives -5, so it seeks to 0. From 195 s,
        // forward gives 205, so it seeks to 197. From 100 s, forward seeks to 110.
        float targetSecond = currentSecond + seconds;
        if (targetSecond < 0) {
            player.seekTo(0);
        }
        else if (targetSecond >= videoDuration) {
            player.seekTo(videoDuration - 3);
        }
        else {
            player.seekTo(targetSecond);
        }
    }

    private void onVideoSelected(PlaylistEntry md) {
        // While playing, the new entry is loaded and starts at once. In any other state it is only
        // cued and waits for play.
        if (playerState == PlayerConstants.PlayerState.PLAYING) {
            loadVideo(md);
        }
        else {
            cueVideo(md);
        }
        // The CueOrLoad event is tagged with origin ACTIVITY and posted after the local cue or
        // load.
        EventBus.getDefault().post(new CueOrLoad(md, CueOrLoad.Origin.ACTIVITY));
    }

    private void cueVideo(PlaylistEntry md) {
        // Both paths do nothing until onReady has set player, and they ignore a null entry from
        // the queue.
        if (player == null || md == null) {
            return;
        }
        // setCurrentVideo is overridable; PlayerContentActivity uses it to look up the entry's
        // playlist.
        setCurrentVideo(md);
        pauseIfPlaying();
        player.cueVideo(md.getVideoId(), 0);
    }

    private void loadVideo(PlaylistEntry md) {
        if (player == null || md == null) {
            return;
        }
        setCurrentVideo(md);
        pauseIfPlaying();
        player.loadVideo(md.getVideoId(), 0);
    }

    private void onPlayerControlClick(View v) {
        PlayerUIController uiController = youTubeView.getPlayerUIController();
        // Clicks go to DefaultPlayerUIController's own handler in either state. A controller of
        // another type ignores them.
        if (uiController instanceof DefaultPlayerUIController) {
            DefaultPlayerUIController ui = (DefaultPlayerUIController) uiController;
            if (playerState != PlayerConstants.PlayerState.VIDEO_CUED) {
                ui.onClick(v);
            }
            else {
                ui.onClick(v);
            }
        }
    }

    private void openFloatingPlayer() {
        if (!ready) {
            notifyPlayerNotReady();
            return;
        }
        if (!OverlayUtils.hasPermission(this)) {
            // Without overlay permission, the permission screen is opened and the floating player
            // is not started on this path.
            startActivityForResult(OverlayUtils.permissionIntent(this), 2121);
        }
        else {
            // The floating service is launched only from the ad dialog's success callback.
            adManager.showAdDialog(this, new AsyncCallbacks<Void>().setSuccessCallback(this::startFloatingPlayer));
        }
    }

    private void startFloatingPlayer(Void nothing) {
        FloatingService.launch(getApplicationContext());
    }

    private void scheduleModeIconUpdate() {
        UiThreadExecutor.runTask("", this::updatePlayModeIcon, 0L);
    }

    private void updatePlayModeIcon() {
        // Returns early while no queue is set. It runs again on every PlayModeChanged event.
        if (playbackQueue == null) {
            return;
        }
        PlaybackQueue.RepeatMode repeatMode = playbackQueue.getRepeatMode();
        playModeButton.setImageDrawable(iconForMode(repeatMode));
        // The background is grey for the standard mode and the primary color for any other mode.
        playModeButton.setBackgroundTintList(ColorStateList.valueOf(repeatMode.isStandard() ? greyColor : primaryColor));
    }

    private void scheduleTogglePlayMode() {
        UiThreadExecutor.runTask("", this::togglePlayMode, 0L);
    }

    private void togglePlayMode() {
        if (!ready) {
            notifyPlayerNotReady();
            return;
        }
        if (playbackQueue != null) {
            playbackQueue.cycleRepeatMode();
            // The posted event reaches this activity's own subscriber, which refreshes the icon.
            EventBus.getDefault().post(new PlayModeChanged());
        }
    }

    private Drawable iconForMode(PlaybackQueue.RepeatMode mode) {
        // repeatIcon is also the result for any mode the switch does not list.
        Drawable modeIcon = repeatIcon;
        switch (mode) {
            case STANDARD:
                modeIcon = repeatIcon;
                break;
            case REPEAT_ALL:
                modeIcon = repeatAllIcon;
                break;
            case REPEAT_ONE:
                modeIcon = repeatOneIcon;
                break;
            case RANDOM:
                modeIcon = shuffleIcon;
                break;
        }
        return modeIcon;
    }

    private void pauseIfPlaying() {
        if (player != null && playerState == PlayerConstants.PlayerState.PLAYING) {
            player.pause();
        }
    }

    @Subscribe
    public void onEvent(SelectPlayable event) {
        if (!ready) {
            notifyPlayerNotReady();
            return;
        }
        // The queue's current entry is updated first. Then the entry is cued or loaded, and a
        // CueOrLoad event is posted.
        playbackQueue.setCurrentVideo(event.getPlayableItem());
        onVideoSelected(event.getPlayableItem());
    }

    @Subscribe
    public void onEvent(PlayModeChanged event) {
        scheduleModeIconUpdate();
    }

    @Subscribe
    public void onEvent(CueOrLoad event) {
        // Only events whose isView is true make the activity fetch the queue's current entry and
        // cue it.
        if (event.isView()) {
            playbackQueue.fetchCurrent(new AsyncCallbacks<PlaylistEntry>().setSuccessCallback(this::onCurrentFetched));
        }
    }

    private void onCurrentFetched(PlaylistEntry md) {
        cueVideo(md);
    }

    protected void setCurrentVideo(PlaylistEntry md) {
        this.currentVideo = md;
    }

    protected void notifyPlayerNotReady() {
        UiThreadExecutor.runTask("", this::showPlayerNotReadyDialog, 0L);
    }

    private void showPlayerNotReadyDialog() {
        AlertDialog alert = new AlertDialog.Builder(PlayerActivity.this)
                .setMessage(R.string.message_wait_player_init)
                .setPositiveButton(R.string.label_confirm, PlayerActivity::dismissOnConfirm).create();
        // The dialog is shown only while the activity is not finishing, so it never opens on a
        // window that is going away.
        if (!isFinishing()) {
            alert.show();
        }
    }

    private static void dismissOnConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    private void scheduleTermsCheck() {
        UiThreadExecutor.runTask("", this::showTermsDialog, 0L);
    }

    private void showTermsDialog() {
        // Shown on each creation until the count reaches 3. Counts 0, 1 and 2 show the dialog, and
        // each dismissal adds one.
        int noticeCount = preferences.getNoticeCount().get();
        if (noticeCount < 3) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            int dialogMessage = OverlayUtils.isSupported()
                    ? R.string.message_notice_about_youtube_terms
                    : R.string.message_notice_about_youtube_terms_u21;
            AlertDialog alert = alertBuilder.setMessage(dialogMessage)
                    .setPositiveButton(R.string.label_continue, PlayerActivity::dismissOnContinue)
                    .setOnDismissListener(dialog -> recordTermsShown(noticeCount, dialog))
                    .create();
            if (!isFinishing()) {
                alert.show();
            }
        }
    }

    private static void dismissOnContinue(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void recordTermsShown(int noticeCount, DialogInterface dialog) {
        // Writes the count read when the dialog was built plus one, not a fresh read of the stored
        // value.
        preferences.getNoticeCount().put(noticeCount + 1);
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    protected void showMessageDeferred(int resId) {
        UiThreadExecutor.runTask("", () -> showToast(resId), 0L);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, then pauses playback, and only then finishes. From
        // fullscreen while playing, three presses close the screen.
        if (youTubeView != null) {
            if (youTubeView.isFullScreen()) {
                youTubeView.exitFullScreen();
                return;
            }
        }
        if (player != null) {
            if (playerState == PlayerConstants.PlayerState.PLAYING) {
                player.pause();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (videoListAdapter != null) {
            videoListAdapter.clearItems();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys adjust the music stream with the system volume UI and are consumed. Back
        // runs onBackPressed but returns false, and other keys return false without calling
        // super.onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
        }
        return false;
    }
}
