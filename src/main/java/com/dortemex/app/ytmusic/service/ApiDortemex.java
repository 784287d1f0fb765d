/*
 * Retrofit endpoint that returns the app Meta from a fixed GET path.
 */
package com.dortemex.app.ytmusic.service;

import com.dortemex.app.ytmusic.domain.Meta;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiDortemex {

    @GET("/api/meta/ytmusic")
    Call<Meta> meta();
}
