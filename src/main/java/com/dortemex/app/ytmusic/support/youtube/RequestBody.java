/*
 * Builds the JSON bodies sent to the music analytics browse endpoint. The static chart and artist
 * factories set the same browse id, put their arguments into a query string, and attach a fresh
 * Context. Context.instance in turn builds a Client from the JVM default locale, so hl and gl
 * follow whatever locale is the default at the time of the call. Lombok supplies the accessors,
 * and Jackson skips unknown fields when reading.
 */
package com.dortemex.app.ytmusic.support.youtube;

import com.dortemex.app.ytmusic.AppUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestBody implements Serializable {
    private static final long serialVersionUID = -5284817181564065381L;

    private Context context;
    private String query;
    private String browseId;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Context implements Serializable {
        private static final long serialVersionUID = 6392120356719602454L;

        private Client client;
        private Map<String, Object> capabilities;
        private Map<String, Object> request;

        /**
         * Each call builds a new Context whose capabilities map is empty and whose request map
         * holds only internalExperimentFlags set to an empty list.
         */
        public static Context instance() {
            var context = new Context();
            context.setClient(Client.instance());
            context.setCapabilities(new HashMap<>());
            Map<String, Object> request = new HashMap<>();
            request.put("internalExperimentFlags", Collections.emptyList());
            context.setRequest(request);
            return context;
        }
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Client implements Serializable {
        private static final long serialVersionUID = 655750581108228414L;

        private String clientName;
        private String clientVersion;
        private String theme;
        private String hl;
        private String gl;
        private List<String> experimentIds;
        /**
         * Language codes accepted as hl; getLanguage replaces any default language not in this set
         * with en.
         */
        private static Set<String> LANG_SET = new HashSet<>(Arrays.asList("af", "az", "id", "ms", "bs", "ca", "cs",
                "da", "de", "et", "en", "es", "eu", "fr", "gl", "hr", "zu", "is", "it", "sw", "lv", "lt", "hu", "nl",
                "no", "uz", "pl", "pt", "ro", "sq", "sk", "sl", "fi", "sv", "vi", "tr", "be", "bg", "ky", "kk", "mk",
                "mn", "ru", "sr", "uk", "el", "hy", "iw", "ur", "ar", "fa", "ne", "mr", "hi", "bn", "pa", "gu", "ta",
                "te", "kn", "ml", "si", "th", "lo", "my", "ka", "am", "km", "ja", "ko", "fil", "zh"));

        /**
         * Client name, version and theme are fixed values; only hl and gl depend on the default
         * locale, and experimentIds is left null.
         */
        public static Client instance() {
            var client = new Client();
            client.setClientName("WEB_MUSIC_ANALYTICS");
            client.setClientVersion("0.2");
            client.setTheme("MUSIC");
            client.setHl(getLanguage());
            // gl is the default locale's country code, which is an empty string when that locale
            // has no country.
            client.setGl(Locale.getDefault().getCountry());
            return client;
        }

        /**
         * Chooses hl from the default locale: zh_CN gives zh-CN and zh_TW gives zh-TW, a listed
         * language such as de passes through unchanged, and an unlisted one such as xx becomes en.
         */
        private static String getLanguage() {
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            // The two Chinese locales are checked before the set lookup so that they keep their
            // country suffix; a plain zh locale with no country skips this branch and returns zh
            // from the set.
            if (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.TRADITIONAL_CHINESE)) {
                return lang + "-" + locale.getCountry();
            }
            if (!LANG_SET.contains(lang)) lang = "en";
            return lang;
        }
    }

    /**
     * Delegates to chart(String) with the region key built by AppUtils.buildRegionKey from the
     * chart key and country code.
     */
    public static RequestBody chart(String chartKey, String countryCode) {
        return chart(AppUtils.buildRegionKey(chartKey, countryCode));
    }

    public static RequestBody chart(String region) {
        var requestBody = new RequestBody();
        requestBody.setBrowseId("FEmusic_analytics");
        // The region is appended as is as chart_params_id of a weekly CHART perspective query; the
        // type, perspective and flags are fixed.
        requestBody.setQuery("chart_params_type=WEEK&perspective=CHART&flags=viral_video_chart&chart_params_id=" + region);
        requestBody.setContext(Context.instance());
        return requestBody;
    }

    public static RequestBody artist(String channelId) {
        var requestBody = new RequestBody();
        requestBody.setBrowseId("FEmusic_analytics");
        // The channel id is appended as is as entity_params_id of an ARTIST perspective query.
        requestBody.setQuery("perspective=ARTIST&entity_params_entity=ARTIST&entity_params_id=" + channelId);
        requestBody.setContext(Context.instance());
        return requestBody;
    }
}
