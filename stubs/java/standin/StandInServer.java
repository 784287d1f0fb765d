// Stand-in for the charts server (POST /youtube/charts) and the meta server (GET /api/meta/ytmusic) the app calls, on localhost.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the app's chart request (a RequestBody as Jackson writes it) with a ChartModel body
 * computed from stubs/data/charts.json for the country, week or artist asked for, and the meta
 * request with {"androidVersion": N}. Tracks, videos and artists are ranked by view counts that
 * follow from the data (an artist's weekly views, the song's share, the country's taste for the
 * artist) and a noise seeded by country, week and item, so every country and week has its own
 * chart and the same request always gets the same answer.
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter KEY_DATE = DateTimeFormatter.BASIC_ISO_DATE;
    private static final double[] SONG_SHARE = {0.45, 0.33, 0.22};
    private static final int PERIODS = 4;          // weeks listed in chartRestrictions
    private static final int TOP_SONGS = 25;       // entries of the track and video charts
    private static final int TOP_ARTISTS = 10;
    private static final int TRENDING = 20;
    private static final int MAX_PERIODS_ON_CHART = 52;

    private static volatile long androidVersion = Long.getLong("standin.androidVersion", 1L);
    private static StandInServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final JsonNode data;

    /** A ranked entry: a song (track or video) or an artist (song null), with its views. */
    private record Item(String key, JsonNode artist, JsonNode song, long views, long previousViews) {
    }

    private StandInServer(int port, JsonNode data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/youtube/charts", this::handleCharts);
        http.createContext("/api/meta/ytmusic", this::handleMeta);
        http.createContext("/", ex -> send(ex, 404, error("not found")));
    }

    /** Starts the server on the port of system property standin.port (default 8765). */
    public static StandInServer start() {
        return start(Integer.getInteger("standin.port", DEFAULT_PORT));
    }

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized StandInServer start(int port) {
        if (running != null) {
            return running;
        }
        Path file = Path.of(System.getProperty("standin.data", "stubs/data"), "charts.json");
        try {
            StandInServer server = new StandInServer(port, JSON.readTree(file.toFile()));
            server.http.start();
            running = server;
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in server: cannot start on port " + port + " with " + file, e);
        }
    }

    /** The running server, or null. */
    public static synchronized StandInServer running() {
        return running;
    }

    public void stop() {
        synchronized (StandInServer.class) {
            if (running == this) {
                running = null;
            }
        }
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static long getAndroidVersion() {
        return androidVersion;
    }

    /** The version the meta server reports from now on. */
    public static void setAndroidVersion(long version) {
        androidVersion = version;
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start();
        System.out.println("Stand-in charts and meta server on http://localhost:" + server.port()
                + "/ (androidVersion " + androidVersion + ")");
        new CountDownLatch(1).await();
    }

    // ---- HTTP ----

    private void handleMeta(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/meta/ytmusic")) {
            send(ex, 404, error("not found"));
        } else if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 405, error("GET only"));
        } else {
            send(ex, 200, JSON.createObjectNode().put("androidVersion", androidVersion));
        }
    }

    private void handleCharts(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/youtube/charts")) {
            send(ex, 404, error("not found"));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, error("POST only"));
            return;
        }
        JsonNode body;
        try (InputStream in = ex.getRequestBody()) {
            body = JSON.readTree(in);
        } catch (IOException e) {
            send(ex, 400, error("malformed JSON: " + e.getMessage()));
            return;
        }
        if (body == null || !body.isObject()) {
            send(ex, 400, error("a JSON object is expected"));
            return;
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : body.path("query").asText("").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        ObjectNode section = null;
        String perspective = query.getOrDefault("perspective", "");
        if (perspective.equals("CHART") && "WEEK".equals(query.get("chart_params_type"))) {
            section = chartSection(query.getOrDefault("chart_params_id", ""), query.get("flags"));
        } else if (perspective.equals("ARTIST")) {
            section = artistSection(query.getOrDefault("entity_params_id", ""),
                    body.path("context").path("client").path("gl").asText(""));
        }
        send(ex, 200, chartModel(section));
    }

    private static ObjectNode error(String message) {
        return JSON.createObjectNode().put("error", message);
    }

    private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- answers ----

    /** The ChartModel body: one section, or none when section is null. */
    private static ObjectNode chartModel(ObjectNode section) {
        ObjectNode model = JSON.createObjectNode();
        // visitorData and trackingParams are the fixed text "standin" here, unlike YouTube, whose
        // responses carry generated tokens in them.
        model.putObject("responseContext").put("maxAgeSeconds", 3600).put("visitorData", "standin");
        ObjectNode list = model.putObject("contents").putObject("sectionListRenderer");
        ArrayNode contents = list.putArray("contents");
        if (section != null) {
            contents.addObject().putObject("musicAnalyticsSectionRenderer").set("content", section);
        }
        list.put("trackingParams", "standin");
        model.put("trackingParams", "standin");
        return model;
    }

    /** The weekly chart for a key "weekly:yyyyMMdd:yyyyMMdd[:country]", or null for a key without data. */
    private ObjectNode chartSection(String id, String flags) {
        String[] parts = id.split(":", -1);
        if (parts.length < 3 || parts.length > 4 || !parts[0].equals("weekly")) {
            return null;
        }
        String country = parts.length == 4 ? parts[3] : "gl";
        if (parts.length == 4 && country.equals("gl") || !knownCountry(country)) {
            return null;
        }
        LocalDate start;
        try {
            start = LocalDate.parse(parts[1], KEY_DATE);
            if (start.getDayOfWeek() != DayOfWeek.FRIDAY || !LocalDate.parse(parts[2], KEY_DATE).equals(start.plusDays(6))) {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }

        ObjectNode content = JSON.createObjectNode();
        ObjectNode meta = content.putObject("perspectiveMetadata");
        meta.put("entityId", id);
        ObjectNode params = meta.putObject("requestParams").put("perspective", "CHART");
        params.putObject("chartParams").put("type", "WEEK").put("id", id);
        params.put("flags", flags);
        meta.put("startTime", start.toString()).put("endTime", start.plusDays(6).toString());
        ArrayNode periods = meta.putObject("chartRestrictions").putArray("chartPeriods");
        for (int i = 0; i < PERIODS; i++) {
            LocalDate s = start.minusWeeks(i);
            String key = "weekly:" + s.format(KEY_DATE) + ":" + s.plusDays(6).format(KEY_DATE);
            periods.addObject().put("id", country.equals("gl") ? key : key + ":" + country)
                    .put("startTime", s.toString()).put("endTime", s.plusDays(6).toString());
        }
        for (String kind : new String[]{"artist", "track", "video"}) {
            ArrayNode lists = content.putArray(kind.equals("artist") ? "artists" : kind.equals("track") ? "trackTypes" : "videos");
            lists.add(contentData(kind, "TOP_VIEWS_CHART", country, start, null, false));
            lists.add(contentData(kind, "TRENDING_CHART", country, start, null, true));
        }
        return content;
    }

    /** An artist's top tracks and videos of the last full week in the client's country, or null for an unknown artist. */
    private ObjectNode artistSection(String artistId, String gl) {
        JsonNode artist = null;
        for (JsonNode a : data.path("artists")) {
            if (a.path("id").asText().equals(artistId)) {
                artist = a;
            }
        }
        if (artist == null) {
            return null;
        }
        String country = knownCountry(gl.toLowerCase()) ? gl.toLowerCase() : "gl";
        LocalDate week = LocalDate.now().minusWeeks(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        ObjectNode content = JSON.createObjectNode();
        ObjectNode meta = content.putObject("perspectiveMetadata");
        meta.put("entityId", artistId);
        meta.putObject("requestParams").put("perspective", "ARTIST");
        meta.put("startTime", week.toString()).put("endTime", week.plusDays(6).toString());
        content.putArray("trackTypes").add(contentData("track", "TOP_VIEWS", country, week, artist, false));
        content.putArray("videos").add(contentData("video", "TOP_VIEWS", country, week, artist, false));
        return content;
    }

    private boolean knownCountry(String country) {
        for (JsonNode c : data.path("countries")) {
            if (c.asText().equals(country)) {
                return true;
            }
        }
        return false;
    }

    /** One list (artists, tracks or videos) of one list type, with its hero and views. */
    private ObjectNode contentData(String kind, String listType, String country, LocalDate week, JsonNode onlyArtist,
                                   boolean trending) {
        Map<LocalDate, List<Item>> weeks = new HashMap<>();
        List<Item> items = ranked(kind, country, week, onlyArtist, trending, weeks);
        ObjectNode list = JSON.createObjectNode().put("listType", listType);
        ArrayNode views = list.putArray(kind + "Views");
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            int periodsOnChart = 1;
            while (onlyArtist == null && periodsOnChart < MAX_PERIODS_ON_CHART
                    && indexOf(ranked(kind, country, week.minusWeeks(periodsOnChart), onlyArtist, trending, weeks), item.key) >= 0) {
                periodsOnChart++;
            }
            ObjectNode view = view(kind, item);
            view.putObject("chartEntryMetadata")
                    .put("currentPosition", i + 1)
                    .put("previousPosition", indexOf(ranked(kind, country, week.minusWeeks(1), onlyArtist, trending, weeks), item.key) + 1)
                    .put("percentViewsChange", Math.round(1000.0 * (item.views - item.previousViews) / item.previousViews) / 10f)
                    .put("periodsOnChart", periodsOnChart);
            views.add(view);
        }
        if (!items.isEmpty()) {
            Item top = items.get(0);
            ObjectNode topView = (ObjectNode) views.get(0);
            list.putObject("heroMetadata")
                    .put("title", kind.equals("video") ? topView.path("title").asText() : topView.path("name").asText())
                    .put("subTitle", kind.equals("artist") ? top.artist.path("songs").path(0).path("title").asText()
                            : top.artist.path("name").asText())
                    .put("viewCount", top.views)
                    .put("heroBannerImageUrl", top.artist.path("banner").asText());
        }
        return list;
    }

    private static ObjectNode view(String kind, Item item) {
        JsonNode artist = item.artist;
        ObjectNode view = JSON.createObjectNode();
        String artistName = artist.path("name").asText();
        if (kind.equals("artist")) {
            view.put("id", artist.path("id").asText()).put("name", artistName);
            view.putObject("thumbnail").putArray("thumbnails").addObject()
                    .put("url", artist.path("thumbnail").asText()).put("width", 176).put("height", 176);
        } else if (kind.equals("track")) {
            view.put("id", item.song.path("trackId").asText()).put("name", item.song.path("title").asText())
                    .put("encryptedVideoId", item.song.path("videoId").asText());
        } else {
            view.put("id", item.song.path("videoId").asText())
                    .put("title", artistName + " - " + item.song.path("title").asText() + " (Official Video)");
        }
        view.put("viewCount", item.views).put("isLaunched", true).put("isAvailable", true);
        if (item.song != null) {
            view.put("videoDuration", item.song.path("duration").asInt())
                    .put("channelId", artist.path("id").asText()).put("channelName", artistName)
                    .put("artistId", artist.path("id").asText()).put("artistName", artistName);
        }
        return view;
    }

    private static int indexOf(List<Item> items, String key) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    // ---- ranking ----

    /**
     * The chart of one week: all songs (or artists) by views, or by growth over the week before
     * when trending, cut to the chart length. Memoised per week in weeks.
     */
    private List<Item> ranked(String kind, String country, LocalDate week, JsonNode onlyArtist, boolean trending,
                              Map<LocalDate, List<Item>> weeks) {
        List<Item> cached = weeks.get(week);
        if (cached != null) {
            return cached;
        }
        List<Item> items = new ArrayList<>();
        for (JsonNode artist : data.path("artists")) {
            if (onlyArtist != null && onlyArtist != artist) {
                continue;
            }
            if (kind.equals("artist")) {
                items.add(new Item(artist.path("id").asText(), artist, null,
                        artistViews(country, week, artist), artistViews(country, week.minusWeeks(1), artist)));
                continue;
            }
            JsonNode songs = artist.path("songs");
            for (int i = 0; i < songs.size(); i++) {
                items.add(new Item(songs.get(i).path("trackId").asText(), artist, songs.get(i),
                        songViews(kind, country, week, artist, i), songViews(kind, country, week.minusWeeks(1), artist, i)));
            }
        }
        Comparator<Item> order = trending
                ? Comparator.comparingDouble(item -> (double) item.previousViews / item.views)
                : Comparator.comparingLong(item -> -item.views);
        items.sort(order);
        int limit = onlyArtist != null ? items.size() : kind.equals("artist") ? TOP_ARTISTS : trending ? TRENDING : TOP_SONGS;
        List<Item> chart = new ArrayList<>(items.subList(0, Math.min(limit, items.size())));
        weeks.put(week, chart);
        return chart;
    }

    private long artistViews(String country, LocalDate week, JsonNode artist) {
        long sum = 0;
        for (int i = 0; i < artist.path("songs").size(); i++) {
            sum += songViews("track", country, week, artist, i) + songViews("video", country, week, artist, i);
        }
        return sum;
    }

    /**
     * Weekly views of a song's track or video: the artist's weekly views, the song's share, the
     * country's size and its taste for the artist, the song's age in a 26-week cycle (new songs
     * peak, then fade) and a weekly noise.
     */
    private static long songViews(String kind, String country, LocalDate week, JsonNode artist, int song) {
        String artistId = artist.path("id").asText();
        double countryScale = country.equals("gl") ? 1.0 : 0.03 + 0.25 * unit("size:" + country);
        double taste = 0.3 + 1.4 * unit("taste:" + country + ":" + artistId);
        long age = Math.floorMod(Math.floorDiv(week.toEpochDay(), 7) + (long) (26 * unit("age:" + artistId + ":" + song)), 26);
        double cycle = 0.35 + 1.3 * Math.exp(-age / 6.0);
        double noise = 0.7 + 0.6 * unit(kind + ":" + country + ":" + week + ":" + artistId + ":" + song);
        double share = SONG_SHARE[Math.min(song, SONG_SHARE.length - 1)] * (kind.equals("video") ? 0.8 : 1.0);
        return Math.max(1, Math.round(artist.path("weeklyViews").asLong() * share * countryScale * taste * cycle * noise));
    }

    /** A number in [0, 1) that follows from the key alone (FNV-1a, then a SplitMix64 finish). */
    private static double unit(String key) {
        long h = 0xcbf29ce484222325L;
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
        h = h ^ (h >>> 31);
        return (h >>> 11) * 0x1.0p-53;
    }
}
