/*
 * Declares one POST call that sends a RequestBody and parses the reply as ChartModel; callers
 * execute or enqueue the returned Call.
 */
package com.dortemex.app.ytmusic.service;

import com.dortemex.app.ytmusic.support.youtube.ChartModel;
import com.dortemex.app.ytmusic.support.youtube.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit service of the charts server; the path is relative to base_url_youtube.
 */
public interface ApiYoutube {

    @POST("charts")
    Call<ChartModel> charts(@Body RequestBody body);
}
