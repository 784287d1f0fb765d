/*
 * Shared helpers that pick a chart region from the device locale, build chart keys and shorten
 * counts for display. getCountryCode turns the locale's country into a lower-case code from
 * SUPPORTED_COUNTRIES, or "gl". buildRegionKey joins a chart key with such a code. When it gets no
 * chart key, it falls back to currentWeekKey, which names a past Friday-to-Thursday span.
 * formatCount stands apart from the rest.
 */
package com.dortemex.app.ytmusic;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public interface AppUtils {

    Set<String> SUPPORTED_COUNTRIES = new HashSet<>(Arrays.asList("AR", "AU", "AT", "BE", "BR",
            "CA", "CL", "CO", "CZ", "DK", "EE", "FI", "FR", "DE", "IS", "IE", "IT", "JP", "KE", "LU",
            "MX", "NL", "NZ", "NG", "NO", "PE", "PL", "PT", "RO", "RU", "RS", "ZA", "KR", "ES", "SE",
            "CH", "TZ", "TR", "UG", "UA", "GB", "US", "ZW"));

    org.apache.commons.lang3.time.FastDateFormat WEEK_DATE_FORMAT = org.apache.commons.lang3.time.FastDateFormat.getInstance("yyyyMMdd",
            TimeZone.getDefault(), Locale.getDefault());

    public enum ImageSize {
        LARGE, MEDIUM, SMALL, TEXT, NONE;

        public boolean isLarge() {
            return this == LARGE;
        }

        public boolean isMedium() {
            return this == MEDIUM;
        }

        public boolean isSmall() {
            return this == SMALL;
        }

        public boolean isText() {
            return this == TEXT;
        }
    }

    /**
     * An empty or unlisted country gives "gl". A listed one comes back lower-cased, e.g. "US"
     * gives "us".
     */
    static String getCountryCode() {
        String code = Locale.getDefault().getCountry();
        return SUPPORTED_COUNTRIES.contains(code.toUpperCase()) ? code.toLowerCase() : "gl";
    }

    /**
     * With chartKey "weekly:a:b" and code "us", the result is "weekly:a:b:us". A null, empty or
     * "gl" code returns the chart key unchanged.
     */
    static String buildRegionKey(String chartKey, String countryCode) {
        chartKey = chartKey == null ? currentWeekKey() : chartKey;

        return countryCode == null || countryCode.isEmpty() || "gl".equals(countryCode) ? chartKey :
                chartKey + ":" + countryCode;
    }

    /**
     * Called on a Wednesday, the end is the Thursday one week back and the start is the Friday
     * before that, so the key spans seven days. A Sunday is first moved back a week, so it gets
     * the same key as the Saturday before it, and the key only advances on Mondays.
     */
    static String currentWeekKey() {
        Calendar cal = Calendar.getInstance();
        // Weeks start on Sunday whatever the locale, so set(DAY_OF_WEEK) below lands in the same
        // week everywhere (else a Sunday in a Monday-first locale goes one week too far back).
        cal.setFirstDayOfWeek(Calendar.SUNDAY);

        if (cal.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY) {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
        }

        cal.add(Calendar.WEEK_OF_YEAR, -1);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        Date endDate = cal.getTime();

        cal.add(Calendar.WEEK_OF_YEAR, -1);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        Date startDate = cal.getTime();

        return String.format("weekly:%s:%s", WEEK_DATE_FORMAT.format(startDate), WEEK_DATE_FORMAT
                .format(endDate));
    }

    /**
     * Returns null below 1. Worked values: 2,500,000 gives "2.50M", 250,000 gives "250K" by
     * integer division, 12,345 gives "12.3K" and 9,999 gives "9999". The default locale decides
     * the decimal separator.
     */
    static String formatCount(long count) {
        if (count < 1) {
            return null;
        }

        if (count > 1_000_000) {
            return String.format(Locale.getDefault(), "%.2fM", count / 1_000_000f);
        }

        if (count > 100_000) {
            return String.format(Locale.getDefault(), "%dK", count / 1_000);
        }

        if (count > 10_000) {
            return String.format(Locale.getDefault(), "%.1fK", count / 1_000.f);
        }

        return String.valueOf(count);
    }
}
