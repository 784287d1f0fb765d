/*
 * Three chart kinds, each with a boolean helper that compares by identity, so callers can branch
 * without a switch.
 */
package com.dortemex.app.ytmusic.domain;

public enum ChartType {
    TOP_VIEWS_CHART, TRENDING_CHART, TOP_VIEWS;

    public boolean isTopViewChart() { return this == TOP_VIEWS_CHART; }

    public boolean isTrendingChart() { return this == TRENDING_CHART; }

    public boolean isTopViews() { return this == TOP_VIEWS; }

}
