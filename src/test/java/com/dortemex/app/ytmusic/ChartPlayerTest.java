/*
 * Drives the path from the main screen's chart sections into PlayerContentActivity_ and checks how
 * the player behaves. mainSection starts MainActivity_ and waits for a section's rows.
 * tapAndContinue taps a row, confirms the dialog and returns the start intent, and each test
 * builds the player screen from that intent. Player state is read by reflection from the
 * YouTubePlayer inside youtubeView and from the activity's playerState and selectedPlaylist
 * fields, so the tests depend on those field names. listQueueMoves checks ListPlaybackQueue on its
 * own through the move helper, without any screen.
 */
package com.dortemex.app.ytmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.Movie;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.domain.PlaylistMovie;
import com.dortemex.app.ytmusic.event.SelectPlayable;
import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.ListPlaybackQueue;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.support.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants.PlayerState;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 5-9: from a chart entry on the main screen to the chart player and its controls. */
public class ChartPlayerTest extends AppTestBase {

    /**
     * Set by mainSection; the tests pass it to tapAndContinue, which stops this screen and reads
     * the activity it started.
     */
    private ActivityController<MainActivity_> main;
    /**
     * Set only by openTrackPlayer, so that trackTappedPlaysChartFromIt can destroy the same screen
     * later.
     */
    private ActivityController<PlayerContentActivity_> playerScreen;

    /** Starts the main screen and returns one of its sections (0 tracks, 2 artists) once its rows show. */
    private View mainSection(int index) {
        main = Robolectric.buildActivity(MainActivity_.class).setup();
        ViewGroup sections = main.get().findViewById(R.id.container);
        // Five children in the section's RecyclerView means its rows are bound. A section with
        // fewer than five rows makes this wait fail after 10 s.
        waitFor(() -> sections.getChildCount() == 4
                && ((ViewGroup) sections.getChildAt(index).findViewById(R.id.recyclerView)).getChildCount() == 5);
        return sections.getChildAt(index);
    }

    private static View row(View list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which ends
        // here in a NullPointerException. Callers therefore scroll before asking for a row off
        // screen, as moreListsWholeArtistChart does for position 6.
        return ((RecyclerView) list.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row, checks the dialog names it, presses Continue and returns the chart player intent the app starts. */
    private static Intent tapAndContinue(ActivityController<?> screen, View row, String name) {
        row.findViewById(R.id.itemSelector).performClick();
        // The latest dialog can be an earlier one that is already closed, so isShowing is checked
        // as well.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(name, text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in place; it is taken with getNextStartedActivity only after the
        // screen has been paused and stopped.
        waitFor(() -> shadowOf((Activity) screen.get()).peekNextStartedActivity() != null);
        assertNull(((View) field(AdManagerInstance.getInstance(screen.get()), "adView")).getParent()); // shared, out of the closed dialog
        // Stops the source screen as leaving it would, before the caller builds the player screen
        // from the intent.
        screen.pause().stop();
        Intent intent = shadowOf((Activity) screen.get()).getNextStartedActivity();
        assertEquals(PlayerContentActivity_.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<Content> chart() {
        // Reads the chart YtService holds at the time of the call. Each call therefore reflects
        // the list the latest tap selected, and copying it into an ArrayList gives it positions
        // for get(i).
        return new ArrayList<>(YtService.getInstance(RuntimeEnvironment.getApplication()).getChart().getContents());
    }

    private static YouTubePlayer player(Activity activity) {
        // youTubePlayer is a private field of the view, so it is read by reflection.
        return ReflectionHelpers.getField(activity.findViewById(R.id.youtubeView), "youTubePlayer");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    /** Waits until the player holds the entry's video in the given state and the screen has taken the report. */
    private static void waitForPlayer(Activity activity, PlaylistEntry entry, PlayerState state) {
        // The player's own state and the activity's playerState must both match, so the wait also
        // covers the report reaching the screen; settle then lets any follow-up work end.
        waitFor(() -> entry.getVideoId().equals(field(player(activity), "videoId"))
                && field(player(activity), "state") == state && field(activity, "playerState") == state);
        settle();
    }

    /** Clicks one of the player's custom actions (0 previous or rewind, 2 next or forward). */
    private static void control(Activity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.play_pause_button).getParent()).getChildAt(index).performClick();
    }

    /** Job 5: the second top track tapped on the main screen opens the chart player with it cued. */
    private PlayerContentActivity_ openTrackPlayer() {
        // Section 0 is the tracks section; position 1 is the second track.
        View row = row(mainSection(0), 1);
        Intent intent = tapAndContinue(main, row, text(row, R.id.typeTTitleView));
        // Position 1 in the held chart is the tapped row, so the player is expected to cue
        // chart().get(1).
        assertEquals(text(row, R.id.typeTTitleView), chart().get(1).getName());
        playerScreen = Robolectric.buildActivity(PlayerContentActivity_.class, intent).setup();
        PlayerContentActivity_ player = playerScreen.get();
        // A freshly opened player cues the video without starting it, hence VIDEO_CUED.
        waitForPlayer(player, chart().get(1), PlayerState.VIDEO_CUED);
        return player;
    }

    @Test
    public void trackTappedPlaysChartFromIt() {
        PlayerContentActivity_ player = openTrackPlayer();
        // Advancing looper time by a second runs delayed tasks, so the list has been filled before
        // it is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The player list shows the whole chart of 25 entries, not only the five rows the main
        // section showed.
        assertEquals(25, chart().size());
        assertEquals(25, ((RecyclerView) player.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // the screen listens to calls until it is gone
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE));
        // getListenersForFlags is reached by reflection; a non-empty result means some listener is
        // registered for call state.
        BooleanSupplier listening = () -> ReflectionHelpers.<Iterable<?>>callInstanceMethod(telephony, "getListenersForFlags",
                ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE)).iterator().hasNext();
        assertTrue(listening.getAsBoolean());
        // After destroy no call-state listener remains, which shows the screen removes its
        // listener as it is torn down.
        playerScreen.pause().stop().destroy();
        assertFalse(listening.getAsBoolean());
    }

    @Test
    public void artistTappedPlaysItsTopTracks() {
        // Section 2 is the artists section; position 0 is its first artist.
        View row = row(mainSection(2), 0);
        Intent intent = tapAndContinue(main, row, text(row, R.id.typeTTitleView));
        List<Content> tracks = chart();
        // An artist tap loads that artist's top tracks: three here, each carrying the tapped
        // artist's name.
        assertEquals(3, tracks.size());
        tracks.forEach(track -> assertEquals(text(row, R.id.typeTTitleView), track.getArtistName()));
        PlayerContentActivity_ player = Robolectric.buildActivity(PlayerContentActivity_.class, intent).setup().get();
        waitForPlayer(player, tracks.get(0), PlayerState.VIDEO_CUED);
    }

    @Test
    public void moreListsWholeArtistChart() {
        // More opens the whole artist chart; the intent is taken before the main screen stops.
        mainSection(2).findViewById(R.id.more).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        List<Content> artists = chart();
        Robolectric.buildActivity(ArtistsActivity_.class, intent).setup().pause().stop().destroy(); // left before its rows come
        // The second screen, built from the same intent, must still fill even though the first was
        // destroyed while its load was pending.
        ActivityController<ArtistsActivity_> screen = Robolectric.buildActivity(ArtistsActivity_.class, intent).setup();
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);
        // One second of looper time lets the loaded rows be bound before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, artists.size());
        assertEquals(10, list.getAdapter().getItemCount());
        // an artist past the section's five opens the player on its top tracks, as in the section
        list.scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = row(list, 6);
        assertEquals(artists.get(6).getName(), text(row, R.id.typeLTitleView));
        tapAndContinue(screen, row, artists.get(6).getName());
        // After the tap, the held chart is that artist's top tracks, so its first entry carries
        // the artist's name.
        assertEquals(artists.get(6).getName(), chart().get(0).getArtistName());
    }

    @Test
    public void controlsMoveSeekAndFollowTheMode() {
        PlayerContentActivity_ player = openTrackPlayer();
        List<Content> chart = chart();
        // While the video is only cued, button 2 steps to the next entry and button 0 steps back,
        // so the player goes from entry 1 to 2 and back to 1.
        control(player, 2);
        waitForPlayer(player, chart.get(2), PlayerState.VIDEO_CUED);
        control(player, 0);
        waitForPlayer(player, chart.get(1), PlayerState.VIDEO_CUED);

        // while playing the same buttons seek by 10 s, forward no further than 3 s before the end
        player.findViewById(R.id.play_pause_button).performClick();
        waitForPlayer(player, chart.get(1), PlayerState.PLAYING);
        // duration, in seconds as a float, is read by reflection from the player.
        float end = field(player(player), "duration");
        control(player, 2);
        // From 0 s, forward lands on exactly 10 s.
        waitFor(() -> (float) field(player(player), "currentSecond") == 10f);
        // From end − 5, a full 10 s step would pass the end, so forward must stop at end − 3.
        player(player).seekTo(end - 5);
        idle();
        control(player, 2);
        waitFor(() -> (float) field(player(player), "currentSecond") == end - 3);
        control(player, 0);
        // Rewind from end − 3 goes back a full 10 s, to end − 13.
        waitFor(() -> (float) field(player(player), "currentSecond") == end - 13);

        // at the end standard stops; the mode button steps to repeat all (next entry), repeat one, random
        FloatingActionButton mode = player.findViewById(R.id.playMode);
        // icons[i % 4] is the expected mode icon on pass i. Standard and repeat all share the
        // repeat icon and differ only in tint, which is grey for standard.
        int[] icons = {R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_shuffle_black_24dp};
        // Five passes walk through all four modes and wrap once, so pass 4 checks standard again
        // after random.
        for (int i = 0; i < 5; i++) {
            assertEquals(icons[i % 4], shadowOf(mode.getDrawable()).getCreatedFromResId());
            assertEquals(ContextCompat.getColor(player, i % 4 == 0 ? R.color.grey : R.color.colorPrimary),
                    mode.getBackgroundTintList().getDefaultColor());
            String before = field(player(player), "videoId");
            // Seeking to 10000 s goes past any video's end, so the end-of-video handling of the
            // current mode runs.
            player(player).seekTo(10000);
            // Only standard stays ENDED; every other mode starts a video and reports PLAYING.
            PlayerState state = i % 4 == 0 ? PlayerState.ENDED : PlayerState.PLAYING;
            waitFor(() -> field(player(player), "state") == state && field(player, "playerState") == state);
            settle();
            assertEquals(state, field(player(player), "state"));
            // Random (pass 3) must pick another video, and repeat all (pass 1) moves from entry 1
            // to entry 2. Standard and repeat one keep the video that was playing.
            if (i == 3) {
                assertNotEquals(before, field(player(player), "videoId"));
            } else {
                assertEquals(i == 1 ? chart.get(2).getVideoId() : before, field(player(player), "videoId"));
            }
            mode.performClick();
            idle();
        }
    }

    @Test
    public void playerErrorShowsToastAndSkipsOnlyInRepeatAllAndRandom() {
        PlayerContentActivity_ player = openTrackPlayer();
        // A Content holding only the video id broken, which the player then reports as failing.
        Content broken = new Content();
        broken.setVideoId("broken");
        EventBus.getDefault().post(new SelectPlayable(broken));
        // The failure shows the generic something-went-wrong toast.
        waitFor(() -> player.getString(R.string.message_something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // In standard mode the failure leaves no video loaded, so no skip took place.
        assertNull(field(player(player), "videoId"));

        // One click moves standard to repeat all, where a failure skips on; the skip is expected
        // to land on entry 0 and play it.
        player.findViewById(R.id.playMode).performClick();
        idle();
        EventBus.getDefault().post(new SelectPlayable(broken));
        waitForPlayer(player, chart().get(0), PlayerState.PLAYING);
    }

    @Test
    public void termsNoticeShowsThreeTimes() {
        // The first player screen already showed the notice. Each pass closes the latest dialog
        // and opens another player screen from the same intent.
        Intent intent = openTrackPlayer().getIntent();
        for (int i = 0; i < 3; i++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Robolectric.buildActivity(PlayerContentActivity_.class, intent).setup();
            idle();
        }
        String notice = RuntimeEnvironment.getApplication().getString(R.string.message_notice_about_youtube_terms);
        // Four screens were opened in total, but only three dialogs carry the notice, so the
        // fourth start did not show it.
        assertEquals(3, ShadowDialog.getShownDialogs().stream()
                .filter(d -> notice.equals(text(d.getWindow().getDecorView(), android.R.id.message))).count());
    }

    @Test
    public void addAndRemoveCurrentVideoInPlaylist() throws Exception {
        PlayerContentActivity_ player = openTrackPlayer();
        View box = player.findViewById(R.id.playlistView);
        // The add button acts on selectedPlaylist, so the test waits until the screen has chosen
        // one.
        waitFor(() -> field(player, "selectedPlaylist") != null);
        // i is the number of links expected: 1 after the first click adds the video, 0 after the
        // second removes it.
        for (int i = 1; i >= 0; i--) {
            player.findViewById(R.id.addToPlaylist).performClick();
            // The box background reflects membership: primary while the video is in the playlist,
            // grey once it is removed.
            int background = i == 1 ? R.drawable.bg_box_primary : R.drawable.bg_box_grey;
            waitFor(() -> shadowOf(box.getBackground()).getCreatedFromResId() == background);
            List<PlaylistMovie> links = OpenHelperManager.getHelper(player, DatabaseHelper.class)
                    .getDao(PlaylistMovie.class).queryForAll();
            assertEquals(i, links.size());
            if (i == 1) {
                assertEquals(chart().get(1).getVideoId(), links.get(0).getVideoId());
                // The link went to the playlist titled PLAYLIST, the one the screen had selected.
                assertEquals("PLAYLIST", links.get(0).getPlaylist().getTitle());
            }
        }
    }

    @Test
    public void videoFoundInALaterPlaylistBeforeThePlaylistsLoadIsShownInIt() {
        View row = row(mainSection(0), 1);
        Intent intent = tapAndContinue(main, row, text(row, R.id.typeTTitleView));
        Content track = chart().get(1);
        YtService repo = YtService.getInstance(RuntimeEnvironment.getApplication());
        repo.fetchPlaylists(new AsyncCallbacks<>()); // makes the first, "PLAYLIST"
        settle();
        // The video is linked only to Rock, the second playlist, so the screen finds it only by
        // looking past the first.
        repo.createPlaylist("Rock", new AsyncCallbacks<Playlist>().setSuccessCallback(rock ->
                repo.toggleMovie(rock, new Movie(track.getVideoTitle(), track.getVideoId()), new AsyncCallbacks<>())));
        settle();

        // The player screen's first background task is held. The screen picks a playlist
        // meanwhile, and once the task is released it must switch to Rock.
        CountDownLatch playlists = holdNextBackgroundTask();
        PlayerContentActivity_ player = Robolectric.buildActivity(PlayerContentActivity_.class, intent).setup().get();
        waitFor(() -> field(player, "selectedPlaylist") != null);
        playlists.countDown();
        Spinner spinner = player.findViewById(R.id.spinner);
        // Position 1 is Rock, after PLAYLIST, and the primary box shows the video is in it.
        waitFor(() -> spinner.getSelectedItemPosition() == 1 && ((Playlist) spinner.getSelectedItem()).getTitle().equals("Rock")
                && shadowOf(player.findViewById(R.id.playlistView).getBackground()).getCreatedFromResId() == R.drawable.bg_box_primary);
    }

    @Test
    public void listQueueMoves() throws Exception {
        // a and a2 share a video id but are separate entries, so moves that skip the same video
        // jump over a2.
        Content a = entry("aaaaaaaaaaa"), a2 = entry("aaaaaaaaaaa"), b = entry("bbbbbbbbbbb"), c = entry("ccccccccccc");
        a2.setName("same video again");
        ListPlaybackQueue queue = new ListPlaybackQueue();
        queue.setQueue(Arrays.asList(a, a2, b, c));
        queue.setCurrentVideo(a);
        // standard: next stops, previous stays; forced moves skip the same video and wrap around
        assertNull(move(queue, true, false));
        assertSame(a, move(queue, false, false));
        // Forced next skips a2, which has the same video as a, and lands on b.
        assertSame(b, move(queue, true, true));
        assertSame(c, move(queue, true, true));
        // Past c, a forced next wraps to a, and a forced previous from a wraps to c.
        assertSame(a, move(queue, true, true));
        assertSame(c, move(queue, false, true));
        queue.cycleRepeatMode(); // repeat all
        // Repeat all wraps even without forcing: next from c gives a, and previous from a gives c.
        assertSame(a, move(queue, true, false));
        assertSame(c, move(queue, false, false));
        queue.cycleRepeatMode(); // repeat one
        // Repeat one returns the current entry c unless forced; a forced next still moves on and
        // wraps to a.
        assertSame(c, move(queue, true, false));
        assertSame(a, move(queue, true, true));
        queue.cycleRepeatMode(); // random
        // In random mode, ten draws in either direction never return the current video id.
        for (int i = 0; i < 10; i++) {
            String before = queue.getCurrentVideo().getVideoId();
            assertNotEquals(before, move(queue, i % 2 == 0, false).getVideoId());
        }
        queue.setQueue(Arrays.asList(a, a2)); // no other video to pick: the same one is played again
        // Run on another thread with a five-second limit, so a pick that keeps looking for a
        // different video fails with a TimeoutException instead of hanging the test.
        assertEquals(a.getVideoId(), CompletableFuture.supplyAsync(() -> move(queue, true, true).getVideoId()).get(5, TimeUnit.SECONDS));
        // one entry: standard ends, any other mode replays it
        queue.setQueue(Arrays.asList(b));
        queue.setCurrentVideo(b);
        assertSame(b, move(queue, true, false));
        assertSame(b, move(queue, false, true));
        // Cycling from random wraps back to standard.
        queue.cycleRepeatMode();
        assertNull(move(queue, true, true));
        assertNull(move(queue, false, false));
    }

    private static Content entry(String videoId) {
        Content content = new Content();
        content.setVideoId(videoId);
        return content;
    }

    private static PlaylistEntry move(ListPlaybackQueue queue, boolean next, boolean forced) {
        // The placeholder id none tells a callback that never ran apart from one that delivered
        // null: assertNull passes only when the callback ran with null. Reading result[0] right
        // after the call expects the queue to call back before returning.
        PlaylistEntry[] result = {entry("none")};
        AsyncCallbacks<PlaylistEntry> callbacks = new AsyncCallbacks<PlaylistEntry>().setSuccessCallback(e -> result[0] = e);
        if (next) {
            queue.moveNext(forced, callbacks);
        } else {
            queue.movePrevious(forced, callbacks);
        }
        return result[0];
    }
}
