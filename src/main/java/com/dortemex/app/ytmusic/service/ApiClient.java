/*
 * Builds two Retrofit services, whose base URLs come from string resources, and runs their calls
 * in the background, reporting each result to an optional AsyncCallbacks. Every public load method
 * goes through enqueueCall, which wraps the call in start and end ProgressEvent posts on the
 * default EventBus and shows a long toast on network errors. The context field must be set and
 * initApis called before loadCharts or loadMeta, or the service fields are still null.
 */
package com.dortemex.app.ytmusic.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.R;
import com.dortemex.app.ytmusic.domain.Meta;
import com.dortemex.app.ytmusic.event.ProgressEvent;
import com.dortemex.app.ytmusic.support.youtube.ChartModel;
import com.dortemex.app.ytmusic.support.youtube.RequestBody;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class ApiClient {
    /**
     * Read by initApis for the base URLs and by showMessage for toasts, so it must be assigned
     * before either runs.
     */
    Context context;
    private ApiYoutube youtubeApi;
    private ApiDortemex dortemexApi;

    void initApis() {
        // Answers come back on the main thread, as Retrofit's own Android platform does on a device.
        Executor mainThread = new Handler(Looper.getMainLooper())::post;
        youtubeApi = new Retrofit.Builder()
                .baseUrl(context.getResources().getString(R.string.base_url_youtube))
                .callbackExecutor(mainThread)
                .addConverterFactory(JacksonConverterFactory.create())
                .build().create(ApiYoutube.class);

        dortemexApi = new Retrofit.Builder()
                .baseUrl(context.getResources().getString(R.string.base_url_dortemex))
                .callbackExecutor(mainThread)
                .addConverterFactory(JacksonConverterFactory.create())
                .build().create(ApiDortemex.class);
    }

    /**
     * Callbacks may be null: the request still runs, and progress events are still posted.
     */
    private <T> void enqueueCall(Call<T> call, final AsyncCallbacks<T> callbacks) {
        onRequestStart(call);
        // ProgressEvent(true) is posted before every request, and each outcome below posts exactly
        // one ProgressEvent(false).
        EventBus.getDefault().post(new ProgressEvent(true));
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Stays null on an HTTP error, so dispatchComplete then gets null, while a success
                // passes the parsed body, which can itself be null.
                T body = null;
                if (callbacks != null) {
                    // When callbacks is null, an unsuccessful response shows no toast, unlike a
                    // network failure.
                    if (response.isSuccessful()) {
                        body = response.body();
                        callbacks.dispatchSuccess(body);
                    } else {
                        // If errorBody is null or reading it throws, the exception's message
                        // becomes the failure and the toast is skipped, since showMessage comes
                        // after the read.
                        try {
                            String error = response.errorBody().string();
                            showMessage(R.string.message_common_net_error);
                            callbacks.dispatchFailure(new RuntimeException(error));
                        } catch (Exception e) {
                            callbacks.dispatchFailure(new RuntimeException(e.getMessage()));
                        }
                    }
                    callbacks.dispatchComplete(body);
                }
                EventBus.getDefault().post(new ProgressEvent(false));
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Here the end of progress is posted before the callbacks run, and the toast is
                // shown whether or not callbacks were given.
                EventBus.getDefault().post(new ProgressEvent(false));
                onRequestFailed(call, t);
                if (callbacks != null) {
                    callbacks.dispatchFailure(t);
                    callbacks.dispatchComplete(null);
                }
                showMessage(R.string.message_common_net_error);
            }
        });
    }

    public void loadCharts(RequestBody query, AsyncCallbacks<ChartModel> callbacks) {
        enqueueCall(youtubeApi.charts(query), callbacks);
    }

    public void loadMeta(AsyncCallbacks<Meta> callbacks) {
        enqueueCall(dortemexApi.meta(), callbacks);
    }

    /**
     * Overridable so a subclass can choose the thread the toast is made on.
     */
    void showMessage(int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }

    private void onRequestStart(Call call) {
        // do nothing
    }

    private void onRequestFailed(Call call, Throwable t) {
        // do nothing
    }
}
