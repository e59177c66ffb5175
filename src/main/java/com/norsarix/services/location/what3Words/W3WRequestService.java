/*
 * Fetches what3words results over HTTP and passes them to registered callbacks by local broadcast.
 * Callers add a W3WCallback through requestWords, which lazily creates the static OkHttpClient and
 * one W3WResultReceiver registered on the application context, and then start this service with
 * the request URL. onHandleIntent runs a blocking GET on the worker thread. On success it
 * broadcasts the JSON with its startData and request code; otherwise it broadcasts an error action
 * with the status code.
 */
package com.norsarix.services.location.what3Words;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.norsarix.components.KaneApp;
import com.norsarix.util.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * W3WRequestService.
 *
 * Accesses the what3words API to obtain 'three words'
 * for a location.
 */

public class W3WRequestService extends IntentService
{
    /**
     * Shared by all callers; unregisterReceiver nulls it, which drops every listener added so far.
     */
    private static W3WResultReceiver resultReceiver;
    private static OkHttpClient httpClient;

    public W3WRequestService()
    {
        super("W3WRequestService");
        ensureInitialized();
    }


    public static void requestWords(W3WCallback listener)
    {
        ensureInitialized();
        resultReceiver.addListener(listener);
    }

    private static void ensureInitialized()
    {
        // Each part is created only when missing, so calls from the constructor and from
        // requestWords keep the same receiver.
        if (httpClient == null)
            httpClient = new OkHttpClient();
        if (resultReceiver == null)
        {
            resultReceiver = new W3WResultReceiver();
            // Register the result receiver for processed results
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.norsarix.live.intent.action.WHAT3WORDS_PROCESSED");
            LocalBroadcastManager.getInstance(KaneApp.appContext).registerReceiver(resultReceiver, filter);
        }
    }

    public static void removeCallback(W3WCallback listener)
    {
        // Does nothing before initialization or after unregisterReceiver.
        if (resultReceiver != null && httpClient != null)
            resultReceiver.removeListener(listener);
    }

    public static void unregisterReceiver()
    {
        if (resultReceiver != null)
        {
            LocalBroadcastManager.getInstance(KaneApp.appContext).unregisterReceiver(resultReceiver);
            // A later requestWords creates a fresh receiver with an empty listener list.
            resultReceiver = null;
            Logger.debug(W3WResultReceiver.class.getSimpleName(), "Killing the receiver");
        }

    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String message = intent.getStringExtra("message");
        String startData = intent.getStringExtra("startData");
        // Defaults to 0 when absent, which the receiver treats as unknown work.
        int requestCode = intent.getIntExtra("request_code", 0);
        try
        {
            // A missing or malformed URL makes the builder throw, and the outer catch only prints
            // it.
            Request request = new Request.Builder()
                    .url(message)
                    .build();

            // The resultReceiver that will be notified when broadcasting the result.
            try
            {

                Call call = httpClient.newCall(request);
                // Blocks this worker thread; the Firebase Performance wrapper records the call's
                // timing.
                Response response = FirebasePerfOkHttpClient.execute(call);
                Intent broadcastIntent = new Intent(KaneApp.appContext, W3WResultReceiver.class);
                if (response.code() == 200 && response.body() != null)
                {
                    broadcastIntent.setAction("com.norsarix.live.intent.action.WHAT3WORDS_PROCESSED");
                    // string() reads the whole body and closes it.
                    broadcastIntent.putExtra("json", response.body().string());
                    broadcastIntent.putExtra("startData", startData);
                    broadcastIntent.putExtra("request_code", requestCode);
                    LocalBroadcastManager.getInstance(KaneApp.appContext).sendBroadcast(broadcastIntent);
                }
                else
                {
                    broadcastIntent.setAction("com.norsarix.live.intent.action.WHAT3WORDS_ERROR");
                    broadcastIntent.putExtra("error_code", response.code());
                    // Closed here because the body is not read on this path.
                    response.close();
                    LocalBroadcastManager.getInstance(KaneApp.appContext).sendBroadcast(broadcastIntent);
                }

            } catch (IOException e)
            {
                // A network failure is only logged; no broadcast is sent, so listeners are not
                // called.
                Logger.debug("GPSTracker", e.getMessage());
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }



}
