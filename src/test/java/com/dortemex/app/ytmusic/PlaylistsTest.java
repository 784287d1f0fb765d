/*
 * Robolectric tests of the playlists screen, the playlist player and the service layer beneath
 * them. Each tab of the screen shows one playlist, and each test checks paging, pull-to-refresh
 * and the delete actions. YtService, a singleton, and DatabasePlaybackQueue are also driven
 * directly. Their callback APIs become blocking calls through await, which polls via waitFor until
 * the success callback fills a box. Video ids come from id(i) as video000000, video000001 and so
 * on, with titles "title" plus i. Rows are listed newest first, so the toggle order of each test
 * sets the expected row order.
 */
package com.dortemex.app.ytmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dortemex.app.ytmusic.domain.More;
import com.dortemex.app.ytmusic.domain.Movie;
import com.dortemex.app.ytmusic.domain.Playlist;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.service.AdManager;
import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.DatabasePlaybackQueue;
import com.dortemex.app.ytmusic.service.DatabasePlaybackQueueInstance;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.service.YtService;
import com.google.android.gms.ads.AdView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10-12: the playlists screen, a playlist's tab and its actions, the playlist player. */
public class PlaylistsTest extends AppTestBase {

    @Test
    public void drawerOpensPlaylistsWhereCreatingAddsAndSelectsATab() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.playlist, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaylistActivity_.class.getName(), intent.getComponent().getClassName());
        PlaylistActivity_ screen = Robolectric.buildActivity(PlaylistActivity_.class, intent).setup().get();
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        // A fresh database holds one playlist, titled "PLAYLIST", and opening the screen loads the
        // banner exactly once.
        waitFor(() -> tabs.getTabCount() == 1);
        assertEquals("PLAYLIST", tabs.getTabAt(0).getText().toString());
        assertEquals(1, ((AdView) screen.findViewById(R.id.adBanner)).getLoadCount());

        // The blank title "  " must show the no-title label. count is read anew for each title,
        // and each creation must add a tab and select it.
        for (String title : new String[]{"Rock", "  "}) {
            int count = tabs.getTabCount();
            createInDialog(screen, title);
            waitFor(() -> tabs.getTabCount() == count + 1 && tabs.getSelectedTabPosition() == count);
        }
        assertEquals("Rock", tabs.getTabAt(1).getText().toString());
        assertEquals(screen.getString(R.string.label_playlist_no_title), tabs.getTabAt(2).getText().toString());

        // a playlist created before the list has loaded comes with the list
        CountDownLatch load = holdNextBackgroundTask();
        PlaylistActivity_ again = Robolectric.buildActivity(PlaylistActivity_.class, intent).setup().get();
        createInDialog(again, "Jazz");
        // 4 is the default playlist, Rock, the blank one and Jazz. Jazz is in the database before
        // the held load is let go, so the new screen's tabs must show it last.
        waitFor(() -> await(repo()::fetchPlaylists).size() == 4);
        load.countDown();
        TabLayout againTabs = again.findViewById(R.id.tabLayout);
        waitFor(() -> againTabs.getTabCount() == 4);
        assertEquals("Jazz", againTabs.getTabAt(3).getText().toString());
    }

    @Test
    public void tabListsNewestFirstPagesNearTheEndAndRefreshesOnPull() {
        Playlist playlist = defaultPlaylist();
        // 25 rows, title0 to title24. The first page holds the 20 newest, so title24 is on top.
        // Scrolling 40 × 300 px reaches near the end and loads the last 5.
        for (int i = 0; i < 25; i++) {
            toggle(playlist, i);
        }
        PlaylistActivity_ screen = Robolectric.buildActivity(PlaylistActivity_.class).setup().get();
        View page = page(screen, 0);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 20 && "title24".equals(title(list, 0)));
        for (int i = 0; i < 40; i++) {
            list.scrollBy(0, 300);
        }
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        list.scrollToPosition(0);
        // The row added for the refresh is the newest, so a refresh must show title25 first and
        // drop back to a first page of 20.
        toggle(playlist, 25);
        SwipeRefreshLayout swipe = page.findViewById(R.id.refreshLayout);
        // Robolectric never draws, so the end of the spinner's animation, which calls the listener, never comes.
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener")).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 20 && "title25".equals(title(list, 0)) && !swipe.isRefreshing());
    }

    @Test
    public void actionsDeleteARowAllRowsAndThePlaylist() {
        Playlist first = defaultPlaylist();
        Playlist second = create("Second");
        toggle(first, 1);
        toggle(first, 2);
        toggle(second, 2);
        toggle(second, 3);
        PlaylistActivity_ screen = Robolectric.buildActivity(PlaylistActivity_.class).setup().get();
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        View page = page(screen, 0);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // title2 was toggled in after title1, so it is row 0.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && "title2".equals(title(list, 0)));

        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.delete).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1 && "title1".equals(title(list, 0)));
        // Video 2 is still in the second playlist, so deleting its row from the first keeps its
        // movie.
        assertNotNull(movie(2));

        page.findViewById(R.id.actionMenu).performClick();
        page.findViewById(R.id.deleteAll).performClick();
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // Video 1 was in the first playlist only, so emptying that playlist removes its movie.
        assertNull(movie(1));

        ((ViewPager) screen.findViewById(R.id.mainViewPager)).setCurrentItem(1);
        // Deleting the second playlist removes movies 2 and 3, since it was the last playlist
        // holding either. Only the default tab remains.
        page(screen, 1).findViewById(R.id.delete).performClick();
        confirm();
        waitFor(() -> tabs.getTabCount() == 1);
        assertEquals("PLAYLIST", tabs.getTabAt(0).getText().toString());
        assertNull(movie(2));
        assertNull(movie(3));
        assertEquals(0, firstPage(second).getContent().size());
    }

    @Test
    public void tappedRowOpensThePlaylistPlayerWhichMovesThroughTheRows() {
        Playlist playlist = defaultPlaylist();
        for (int i = 0; i < 3; i++) {
            toggle(playlist, i);
        }
        PlaylistActivity_ screen = Robolectric.buildActivity(PlaylistActivity_.class).setup().get();
        RecyclerView list = page(screen, 0).findViewById(R.id.recyclerView);
        waitFor(() -> "title1".equals(title(list, 1)));
        // Row 1 is title1, so the player must start on video 1.
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.itemSelector).performClick();
        confirm();
        Object adView = field(AdManagerInstance.getInstance(screen), AdManager.class, "adView"); // shared, so made on no screen
        // The shared ad view is made with the application context, so it holds no reference to a
        // screen.
        assertEquals(RuntimeEnvironment.getApplication(), ((View) adView).getContext());

        Intent intent = shadowOf(screen).getNextStartedActivity();
        PlayerPlaylistActivity_ player = Robolectric.buildActivity(PlayerPlaylistActivity_.class, intent).setup().get();
        RecyclerView rows = player.findViewById(R.id.recyclerView);
        waitFor(() -> id(1).equals(playing(player)) && rows.getAdapter().getItemCount() == 3);
        // The stand-in player's controls: previous (0), play/pause, next (2).
        ViewGroup controls = (ViewGroup) ((ViewGroup) player.findViewById(R.id.youtubeView)).getChildAt(0);
        // The rows run video2, video1, video0. Next from video1 gives video0. Previous gives
        // video1, then previous again gives video2, so the player follows row order.
        for (int[] step : new int[][]{{2, 0}, {0, 1}, {0, 2}}) {
            controls.getChildAt(step[0]).performClick();
            waitFor(() -> id(step[1]).equals(playing(player)));
        }
    }

    @Test
    public void toggleAddsThenRemovesOneMovieRowServesEveryPlaylistAndPagesGoByKeyset() {
        Playlist first = defaultPlaylist();
        Playlist second = create("Second");
        toggle(first, 1);
        toggle(second, 1);
        // Both playlists point at the same movie uid, so one movie row serves both.
        assertEquals(firstPage(first).getContent().get(0).getMovie().getMovieUid(),
                firstPage(second).getContent().get(0).getMovie().getMovieUid());

        toggle(first, 1);
        assertNull(PlaylistsTest.<Playlist>await(c -> repo().fetchPlaylistOfVideo(first, id(1), c)));
        // The removal from the first playlist leaves the last playlist uid on the second.
        assertEquals(second.getPlaylistUid(), new ServicePrefs(RuntimeEnvironment.getApplication()).getLastPlaylistUid().get());
        // The movie outlives its removal from one playlist and goes only when the last playlist
        // holding it lets it go.
        assertNotNull(movie(1));
        toggle(second, 1);
        assertNull(movie(1));

        for (int i = 0; i < 25; i++) {
            // Video 1 was removed from both playlists above, so the first playlist holds 24 rows,
            // every id but 10. The first page is title24 to title11 (14 rows) plus title9 to
            // title4 (6 rows), so it ends on title4 and the gap at 10 does not shift it.
            toggle(i == 10 ? second : first, i);
        }
        More page = firstPage(first);
        assertEquals(20, page.getContent().size());
        assertEquals("title24", page.getContent().get(0).getVideoTitle());
        assertEquals("title4", page.getContent().get(19).getVideoTitle());
        assertTrue(page.isHasMore());
        // Handing the first page's More back continues after its last row, leaving title3 to
        // title0 and no more.
        page = PlaylistsTest.<More>await(c -> repo().loadPlaylistPage(first, firstPage(first), c));
        assertEquals(4, page.getContent().size());
        assertEquals("title3", page.getContent().get(0).getVideoTitle());
        assertFalse(page.isHasMore());
    }

    @Test
    public void queueMovesInRowOrderWrapsAroundNeverRepeatsAtRandomAndStopsWhenItCannotCount() {
        Playlist playlist = defaultPlaylist();
        for (int i = 0; i < 3; i++) {
            toggle(playlist, i);
        }
        // The rows run video2, video1, video0, and the current video is video1.
        DatabasePlaybackQueue queue = DatabasePlaybackQueueInstance.getInstance(RuntimeEnvironment.getApplication());
        queue.setPlaylist(playlist);
        queue.setCurrentVideo(firstPage(playlist).getContent().get(1));
        // Next from video1 gives video0, then wraps to video2. Previous from video2 wraps to
        // video0, then gives video1.
        assertEquals(id(0), move(queue, true, true));
        assertEquals(id(2), move(queue, true, true));
        assertEquals(id(0), move(queue, false, true));
        assertEquals(id(1), move(queue, false, true));
        assertNull(move(queue, true, false)); // standard ends at the end of a video
        queue.cycleRepeatMode();
        // Each cycleRepeatMode steps through standard, repeat all, repeat one and random.
        assertEquals(id(0), move(queue, true, false)); // repeat all
        queue.cycleRepeatMode();
        assertEquals(id(0), move(queue, true, false)); // repeat one
        queue.cycleRepeatMode(); // random
        for (int i = 0; i < 20; i++) {
            // Next and previous take turns here, and neither may return the current video.
            assertNotEquals(queue.getCurrentVideo().getVideoId(), move(queue, i % 2 == 0, false));
        }

        String current = queue.getCurrentVideo().getVideoId();
        queue.setPlaylist(new Playlist("unsaved")); // a null uid fails the count query
        // When counting fails, a forced move in random mode stays on the current video, while
        // standard mode gives null.
        assertEquals(current, move(queue, true, true));
        queue.cycleRepeatMode(); // standard
        assertNull(move(queue, true, true));
    }

    private static String move(DatabasePlaybackQueue queue, boolean next, boolean forcefully) {
        PlaylistEntry entry = PlaylistsTest.<PlaylistEntry>await(c -> {
            if (next) {
                queue.moveNext(forcefully, c);
            } else {
                queue.movePrevious(forcefully, c);
            }
        });
        // A null entry, meaning no move, becomes a null id.
        return entry == null ? null : entry.getVideoId();
    }

    private static YtService repo() {
        return YtService.getInstance(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<AsyncCallbacks<T>> call) {
        AtomicReference<Object[]> box = new AtomicReference<>();
        call.accept(new AsyncCallbacks<T>().setSuccessCallback(r -> box.set(new Object[]{r})));
        waitFor(() -> box.get() != null);
        return (T) box.get()[0];
    }

    private static Playlist defaultPlaylist() {
        // The first playlist the service returns is taken as the default one.
        return await(repo()::fetchPlaylists).iterator().next();
    }

    private static Playlist create(String title) {
        return await(c -> repo().createPlaylist(title, c));
    }

    private static More firstPage(Playlist playlist) {
        return await(c -> repo().loadPlaylistPage(playlist, new More(), c));
    }

    private static Movie movie(int i) {
        return await(c -> repo().fetchMovieByVideoId(id(i), c));
    }

    private static String id(int i) {
        // Six-digit padding makes every id eleven characters, for example video000001. That length
        // matches the video id pattern the stub player accepts.
        return String.format("video%06d", i);
    }

    /** Types the title into the screen's new-playlist dialog and presses Create. */
    private static void createInDialog(Activity screen, String title) {
        screen.findViewById(R.id.addScrap).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void confirm() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work started by the Create or OK click run before the caller's next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            // The field is looked up on the given class, so a field of a superclass is reached by
            // naming that class. A missing field fails the test as an AssertionError.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The video the stand-in player holds. */
    private static String playing(Activity player) {
        // Reads the stub player's own fields, youTubePlayer on the view and videoId on the player.
        Object youTubePlayer = field(player.findViewById(R.id.youtubeView), YouTubePlayerView.class, "youTubePlayer");
        return (String) field(youTubePlayer, YouTubePlayer.class, "videoId");
    }

    private static void toggle(Playlist playlist, int i) {
        // The same call adds the movie when it is absent from the playlist and removes it when
        // present.
        PlaylistsTest.<Void>await(c -> repo().toggleMovie(playlist, new Movie("title" + i, id(i)), c));
    }

    private static View page(Activity screen, int index) {
        ViewPager pager = screen.findViewById(R.id.mainViewPager);
        // Waits until the pager has a page at index and that page's fragment has a view.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > index
                && ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView() != null);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static String title(RecyclerView list, int row) {
        View view = list.getLayoutManager().findViewByPosition(row);
        // A row not laid out gives null, so waitFor conditions stay false instead of throwing.
        return view == null ? null : ((TextView) view.findViewById(R.id.typeLTitleView)).getText().toString();
    }
}
