/*
 * Checks the main screen's start-up and chart paths: the update check, the country and period
 * spinners, how chart responses are converted and stored, the one-day refetch rule, network
 * errors, and the AppUtils helpers. Requests go to StandInServer or to a one-answer HttpServer put
 * on its port in its place. Charts are read back through ORMLite DAOs by entity id, section and
 * list type, and shows compares them with the text visible in the four sections. When the test
 * registers itself on EventBus, it counts ChartsRefreshedEvent posts in flags and notes in
 * requestEnded when a ProgressEvent with a false value arrives.
 */
package com.dortemex.app.ytmusic;

import static com.dortemex.app.ytmusic.domain.ChartType.TOP_VIEWS_CHART;
import static com.dortemex.app.ytmusic.domain.ChartType.TRENDING_CHART;
import static com.dortemex.app.ytmusic.domain.MediaType.ARTIST;
import static com.dortemex.app.ytmusic.domain.MediaType.TRACK;
import static com.dortemex.app.ytmusic.domain.MediaType.VIDEO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortemex.app.ytmusic.domain.*;
import com.dortemex.app.ytmusic.event.CountryChangedEvent;
import com.dortemex.app.ytmusic.event.ChartsRefreshedEvent;
import com.dortemex.app.ytmusic.event.PeriodChosenEvent;
import com.dortemex.app.ytmusic.event.ProgressEvent;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.support.DatabaseHelper;
import com.dortemex.app.ytmusic.support.youtube.RequestBody;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 2-4 (update check, country, chart period) and the rules they rest on. */
public class ChartsTest extends AppTestBase {

    /**
     * Section i of the main screen shows media type SECTIONS[i] with list type TYPES[i]. Both
     * arrays must follow the order of the container's children.
     */
    private static final MediaType[] SECTIONS = {TRACK, VIDEO, ARTIST, VIDEO};
    private static final ChartType[] TYPES = {TOP_VIEWS_CHART, TOP_VIEWS_CHART, TOP_VIEWS_CHART, TRENDING_CHART};
    /**
     * One answer with a period weekly:good, an artist chart and a track chart. The second artist,
     * UCb, has its id as its name and no thumbnail.
     */
    private static final String ANSWER = """
            {"contents":{"sectionListRenderer":{"contents":[{"musicAnalyticsSectionRenderer":{"content":{
             "perspectiveMetadata":{"entityId":"weekly:good","chartRestrictions":{"chartPeriods":[{"id":"weekly:good"}]}},
             "artists":[{"listType":"TOP_VIEWS_CHART","heroMetadata":{"heroBannerImageUrl":"//h/a/s900/photo.jpg"},
              "artistViews":[{"id":"UCa","name":"Ann","thumbnail":{"thumbnails":[{"url":"//h/t=s88"}]}},{"id":"UCb","name":"UCb"}]}],
             "trackTypes":[{"listType":"TOP_VIEWS_CHART","heroMetadata":{"heroBannerImageUrl":"https://h/b=w100"},
              "trackViews":[{"id":"t1","name":"Song","thumbnail":{"thumbnails":[{"url":"//h/x=s1"}]}}]}]}}}]}}}""";

    /**
     * Raised by each ChartsRefreshedEvent; query waits until it passes the value read before
     * posting.
     */
    private final AtomicInteger flags = new AtomicInteger();
    /**
     * Written by one subscriber and read by another, possibly on different threads, hence
     * volatile.
     */
    private volatile boolean requestEnded;

    @Test
    public void newerVersionOpensStorePageAndFinishes() {
        // Version 2 counts as newer than the app, so the first start opens the store page and
        // finishes.
        StandInServer.setAndroidVersion(2);
        MainActivity_ activity = start();
        // The activity finishes only once the update check has answered.
        waitFor(activity::isFinishing);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dortemex.app.ytmusic", store.getDataString());
    }

    @Test
    public void notNewerOrCheckedTodayShowsCountrySpinner() {
        MainActivity_ activity = start();
        assertEquals("United States", countrySpinner(activity).getSelectedItem());
        StandInServer.setAndroidVersion(2); // newer, but checked less than a day ago
        // The server now reports a newer version, yet this second start must not finish, because
        // the first start's check counts for a day.
        MainActivity_ again = start();
        countrySpinner(again);
        assertFalse(activity.isFinishing() || again.isFinishing());
    }

    @Test
    public void choosingCountryShowsItsChartsAndPeriodsBehindProgress() throws Exception {
        MainActivity_ activity = start();
        Spinner countries = countrySpinner(activity), periods = activity.findViewById(R.id.spinner);
        View progress = activity.findViewById(R.id.progressLayer);
        // The first chart must show and the progress layer be hidden before the country changes,
        // so that any later VISIBLE comes from the change.
        waitFor(() -> progress.getVisibility() == View.GONE && shows(activity, week("us")));
        // indexOfKey gives the spinner position of the country code de.
        countries.setSelection(activity.musicRepository.indexOfKey("de"));
        // shown becomes true once the progress layer has been seen visible, and |= keeps it true
        // after the layer hides again.
        boolean[] shown = {false};
        // Run one task at a time so the brief visible state is caught. The de period list must
        // hold four periods: the first is this week's de key, and the last also ends in :de.
        stepUntil(() -> (shown[0] |= progress.getVisibility() == View.VISIBLE) && progress.getVisibility() == View.GONE
                && periods.getCount() == 4 && ((Period) periods.getItemAtPosition(0)).getEntityId().equals(week("de"))
                && ((Period) periods.getItemAtPosition(3)).getEntityId().endsWith(":de") && shows(activity, week("de")));
    }

    @Test
    public void choosingPeriodShowsThatPeriod() {
        MainActivity_ activity = start();
        countrySpinner(activity);
        Spinner periods = activity.findViewById(R.id.spinner);
        // All four periods must have loaded before one is chosen.
        waitFor(() -> periods.getCount() == 4);
        String earlier = ((Period) periods.getItemAtPosition(2)).getEntityId();
        // Period 2 has no stored chart yet, so seeing it shown later proves it was fetched on
        // selection.
        assertNull(chart(earlier, TRACK, TOP_VIEWS_CHART));
        periods.setSelection(2);
        waitFor(() -> shows(activity, earlier));
    }

    @Test
    public void responseIsConvertedAndAnUnknownListTypeRollsTheSaveBack() throws Exception {
        String[] answer = {ANSWER};
        // A one-element array, so the handler sees the body changed in place for the second
        // request.
        HttpServer server = serve(200, answer);
        try {
            query("weekly:good");
            Chart artists = chart("weekly:good", ARTIST, TOP_VIEWS_CHART);
            // A scheme-relative URL gets https: in front, and a size segment such as /s900 or a
            // suffix such as =s88 or =w100 is removed.
            assertEquals("https://h/a/photo.jpg", artists.getHero().getHeroBannerImageUrl());
            List<Content> artistRows = new ArrayList<>(artists.getContents());
            assertEquals(1, artistRows.size()); // UCb, named by its id, is skipped
            assertEquals("https://h/t", artistRows.get(0).getThumbnails().iterator().next().getUrl());
            Chart tracks = chart("weekly:good", TRACK, TOP_VIEWS_CHART);
            assertEquals("https://h/b", tracks.getHero().getHeroBannerImageUrl());
            // The track's single thumbnail is not kept: its list comes out empty.
            assertTrue(tracks.getContents().iterator().next().getThumbnails().isEmpty());
            assertTrue(dao(Period.class).idExists("weekly:good"));

            // The second answer adds a videos list of the unknown type NEW_CHART, so the whole
            // save for weekly:bad must be undone, leaving neither charts nor the period.
            answer[0] = ANSWER.replace("weekly:good", "weekly:bad")
                    .replace("\"trackTypes\"", "\"videos\":[{\"listType\":\"NEW_CHART\",\"videoViews\":[]}],\"trackTypes\"");
            query("weekly:bad");
            assertEquals(0, dao(Chart.class).queryForEq("entityId", "weekly:bad").size());
            assertFalse(dao(Period.class).idExists("weekly:bad"));
        } finally {
            // Stops the replacement server and starts StandInServer again, so later tests find it
            // on its port.
            server.stop(0);
            StandInServer.start();
        }
    }

    @Test
    public void storedChartIsFetchedAgainOnlyAfterADay() throws Exception {
        String week = week("us");
        // The first query fetches and stores this week's us charts.
        query(week);
        List<Long> first = chartUids(week);
        query(week);
        // A second query within a day keeps the stored rows, so the chart uids are the same.
        assertEquals(first, chartUids(week));
        for (Chart chart : dao(Chart.class).queryForEq("entityId", week)) {
            // Backdating each chart by a day plus one millisecond (86 400 000 + 1 ms) puts it just
            // past the one-day limit.
            chart.setCreatedTimeMillis(chart.getCreatedTimeMillis() - 86_400_001L);
            dao(Chart.class).update(chart);
        }
        query(week);
        List<Long> second = chartUids(week);
        assertEquals(first.size(), second.size());
        // The refetched charts get new uids, and the old charts' heroes and contents are deleted
        // along with them.
        assertTrue(Collections.disjoint(first, second));
        assertEquals(0, dao(Hero.class).queryBuilder().where().in("chartUid", first).countOf());
        assertEquals(0, dao(Content.class).queryBuilder().where().in("chartUid", first).countOf());
    }

    @Test
    public void networkErrorsDispatchFailureAndShowToast() throws Exception {
        // Every request gets status 500 with an error body.
        HttpServer server = serve(500, new String[]{"{\"error\":\"down\"}"});
        try {
            MainActivity_ activity = start();
            countrySpinner(activity); // the failed update check falls back to the country spinner
            waitFor(() -> ShadowToast.shownToastCount() == 2); // the meta and the chart request
            // The latest toast is the common network error message, and the progress layer is
            // hidden again.
            assertEquals(activity.getString(R.string.message_common_net_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.progressLayer).getVisibility());

            server.stop(0); // no server at all: the connection is refused at once
            // Registering turns on the CountryChangedEvent subscriber, which keeps the main thread
            // busy until a ProgressEvent with false arrives, for half a second at most.
            EventBus.getDefault().register(this);
            countrySpinner(activity).setSelection(activity.musicRepository.indexOfKey("de"), false); // reported once, as a user's choice
            waitFor(() -> ShadowToast.shownToastCount() == 3);
            assertEquals(View.GONE, activity.findViewById(R.id.progressLayer).getVisibility());
            // The refused request stores nothing for de.
            assertEquals(0, dao(Chart.class).queryForEq("entityId", week("de")).size());
        } finally {
            server.stop(0);
            StandInServer.start();
        }
    }

    @Test
    public void restoredScreenKeepsItsFourSectionsAndAChartForAGoneScreenIsDropped() {
        ActivityController<MainActivity_> screen = Robolectric.buildActivity(MainActivity_.class).setup();
        waitFor(() -> shows(screen.get(), week("us")));
        // recreate destroys and rebuilds the activity; the rebuilt screen must show the same chart
        // and still only four sections.
        screen.recreate();
        waitFor(() -> shows(screen.get(), week("us")));
        assertEquals(4, ((ViewGroup) screen.get().findViewById(R.id.container)).getChildCount());

        // a section's chart that arrives after the screen is gone
        CountDownLatch chart = holdNextBackgroundTask();
        // The posted refresh starts a section load whose first background task is held until the
        // screen has been destroyed.
        EventBus.getDefault().post(new ChartsRefreshedEvent(false));
        screen.pause().stop().destroy();
        chart.countDown();
        settle();
        // One second of looper time would run any retry scheduled for the screen that is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // no retry left
    }

    @Test
    public void weekKeyRegionKeyLanguageAndCountFormat() {
        Locale locale = Locale.getDefault();
        // Both locales must give the same key, so the locale's first day of the week does not move
        // it.
        for (Locale weekStart : new Locale[]{Locale.US, Locale.GERMANY}) { // Sunday and Monday first
            Locale.setDefault(weekStart);
            // Friday to Thursday of the last week that ended before this Monday
            LocalDate start = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusDays(10);
            // The key is weekly: followed by the start and end dates as yyyyMMdd digits, joined by
            // a colon.
            assertEquals("weekly:" + start.toString().replace("-", "") + ":" + start.plusDays(6).toString().replace("-", ""),
                    AppUtils.currentWeekKey());
        }
        Locale.setDefault(new Locale("zh", "TW")); // Chinese keeps its region, whichever instance holds it
        assertEquals("zh-TW", RequestBody.chart("k").getContext().getClient().getHl());
        Locale.setDefault(locale);

        // A country code is joined with a colon; gl, empty or null gives the bare key; and a null
        // key falls back to the current week key.
        assertEquals("k:kr", AppUtils.buildRegionKey("k", "kr"));
        assertEquals("k", AppUtils.buildRegionKey("k", "gl"));
        assertEquals("k", AppUtils.buildRegionKey("k", ""));
        assertEquals("k", AppUtils.buildRegionKey("k", null));
        assertEquals(AppUtils.currentWeekKey() + ":kr", AppUtils.buildRegionKey(null, "kr"));

        // Zero formats to null and 10000 stays plain. 12345 becomes 12.3K and 100000 becomes
        // 100.0K, while 250000 and 1000000 lose the decimal. 2500000 is shown in M with two
        // decimals.
        String[] expected = {null, "10000", "12.3K", "100.0K", "250K", "1000K", "2.50M"};
        long[] counts = {0, 10_000, 12_345, 100_000, 250_000, 1_000_000, 2_500_000};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(expected[i], AppUtils.formatCount(counts[i]));
        }
    }

    @Subscribe
    public void onEvent(ChartsRefreshedEvent flag) {
        flags.incrementAndGet();
    }

    @Subscribe
    public void onEvent(ProgressEvent state) {
        // Any ProgressEvent with the value false marks that a request ended; nothing resets it
        // within one test.
        requestEnded |= !state.getValue();
    }

    /** Keeps the main thread busy after a country is chosen until a request has ended, for half a second at most. */
    @Subscribe
    public void onEvent(CountryChangedEvent event) throws InterruptedException {
        for (int i = 0; i < 50 && !requestEnded; i++) {
            Thread.sleep(10);
        }
    }

    /** Posts the query the period spinner posts and waits until the repository has answered it. */
    private void query(String entityId) {
        // Created before posting, so the repository exists when the event goes out.
        YtService.getInstance(RuntimeEnvironment.getApplication());
        // Guarded because EventBus refuses to register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        int before = flags.get();
        EventBus.getDefault().post(new PeriodChosenEvent(entityId));
        // Any ChartsRefreshedEvent after the post counts as the answer, whatever its flag.
        waitFor(() -> flags.get() > before);
    }

    /** Answers every request with the given status and body in place of the stand-in. */
    private static HttpServer serve(int status, String[] body) throws Exception {
        // Stops the running StandInServer to free DEFAULT_PORT, which the app's requests still
        // reach.
        StandInServer.running().stop();
        // A backlog of 0 lets the system choose its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.DEFAULT_PORT), 0);
        server.createContext("/", exchange -> {
            // Reads body[0] on each request, so the caller can change the answer between requests.
            byte[] bytes = body[0].getBytes();
            // The length is given up front, so the response is sent with a fixed length rather
            // than chunked.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static MainActivity_ start() {
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    private static String week(String country) {
        return AppUtils.buildRegionKey(AppUtils.currentWeekKey(), country);
    }

    private static Spinner countrySpinner(MainActivity_ activity) {
        MenuItem[] item = {null};
        // Waits until the spinner's adapter is set as well as the menu item.
        waitFor(() -> (item[0] = activity.toolbar.getMenu().findItem(R.id.countrySpinner)) != null
                && ((Spinner) item[0].getActionView()).getAdapter() != null);
        return (Spinner) item[0].getActionView();
    }

    /** Whether the sections show the first five entries and top count of the entity's stored charts. */
    private static boolean shows(MainActivity_ activity, String entityId) {
        ViewGroup container = activity.findViewById(R.id.container);
        for (int i = 0; i < SECTIONS.length; i++) {
            Chart chart = chart(entityId, SECTIONS[i], TYPES[i]);
            // A missing chart, or fewer than four sections, means the chart is not shown yet.
            if (chart == null || container.getChildCount() < SECTIONS.length) {
                return false;
            }
            List<Content> contents = new ArrayList<>(chart.getContents());
            List<String> expected = new ArrayList<>();
            // subList(0, 5) needs at least five entries; a shorter chart throws.
            for (Content content : contents.subList(0, 5)) {
                // Video sections show titles; the other sections show names.
                expected.add(SECTIONS[i] == VIDEO ? content.getTitle() : content.getName());
            }
            // Trending sections show no top count, so only top-view sections expect the formatted
            // view count of entry 0.
            if (TYPES[i] != TRENDING_CHART) {
                expected.add(AppUtils.formatCount(contents.get(0).getViewCount()));
            }
            // containsAll over all the section's shown texts, so their order and any extra texts
            // do not matter.
            if (!texts(container.getChildAt(i), new ArrayList<>()).containsAll(expected)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> texts(View view, List<String> out) {
        // isShown also requires every ancestor to be visible, so text inside hidden parts is left
        // out, although the walk still descends into them.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static Chart chart(String entityId, MediaType section, ChartType listType) {
        // Map.of rejects null values, so entityId must not be null; if several charts match, the
        // first one is taken.
        List<Chart> charts = dao(Chart.class).queryForFieldValues(Map.of("entityId", entityId, "section", section, "listType", listType));
        return charts.isEmpty() ? null : charts.get(0);
    }

    private static List<Long> chartUids(String entityId) {
        // Stream.toList gives an unmodifiable list in query order, which is compared whole in the
        // refetch test.
        return dao(Chart.class).queryForEq("entityId", entityId).stream().map(Chart::getChartUid).toList();
    }

    private static <T> RuntimeExceptionDao<T, Object> dao(Class<T> type) {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getRuntimeExceptionDao(type);
    }

    /** waitFor, one main-looper task at a time, so a state that lasts one task is seen. */
    private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before every single task, unlike waitFor, which runs all due
        // tasks first.
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // With nothing due, the thread sleeps so that background work can post more tasks.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }
}
