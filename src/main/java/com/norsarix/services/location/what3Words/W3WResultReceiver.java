/*
 * Receives the local broadcasts from W3WRequestService and dispatches each result by its request
 * code. For a processed response it parses the JSON with Moshi into W3WResponse and, for code 2,
 * passes the words to every registered W3WCallback. For an error action it logs selected HTTP
 * status codes. The service keeps one static instance and adds or removes listeners on it.
 */
package com.norsarix.services.location.what3Words;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsarix.util.Logger;

import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * W3WResultReceiver.
 *
 * Receives a broadcast from [W3WRequestService] which in turn handles the requests.
 */

public class W3WResultReceiver extends BroadcastReceiver
{
    /**
     * Kept free of duplicates by addListener; callbacks run in the order they were added.
     */
    private final ArrayList<W3WCallback> listeners;


    public W3WResultReceiver()
    {
        listeners = new ArrayList<>();
    }

    public void addListener(W3WCallback listener)
    {
        // contains uses equals, so an equal listener added twice is kept once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(W3WCallback listener)
    {
        // Removes the first equal entry; a listener that is not present is ignored.
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action != null)
        {
            switch (action)
            {
                case "com.norsarix.live.intent.action.WHAT3WORDS_PROCESSED":
                    String startData = intent.getStringExtra("startData");
                    String json = intent.getStringExtra("json");
                    int requestCode = intent.getIntExtra("request_code", 0);

                    try {
                        // A new Moshi instance per broadcast builds a reflection adapter;
                        // malformed JSON raises IOException, logged below, and a JSON null yields
                        // null.
                        W3WResponse response = (W3WResponse) new Moshi.Builder().build().adapter(W3WResponse.class).fromJson(json);
                        switch (requestCode)
                        {
                            case 2:
                                if (response != null)
                                {
                                    Logger.debug("W3WBroadcastNotifier", response.words);
                                    for (int i = 0; i < listeners.size(); i++)
                                        listeners.get(i).onWordsReceived(startData, response.words, listeners.get(i));

                                }
                                else
                                    Logger.debug("W3WBroadcastNotifier", "Got nout");
                                break;
                            case 1:
                                if (response != null)
                                    Logger.debug("W3WBroadcastNotifier", response.coordinates.toString());
                                else
                                    Logger.debug("W3WBroadcastNotifier", "Got nout");
                                break;
                            // Codes other than 1 and 2, including the default 0, are only logged.
                            default:
                                Logger.debug("W3WBroadcastNotifier", "Unknown work specified");
                                break;
                        }

                    } catch (IOException e) {
                        Logger.debug("W3WBroadcastNotifier", e.getMessage());
                    }

                    break;
                case "com.norsarix.live.intent.action.WHAT3WORDS_ERROR":
                    int errorCode = intent.getIntExtra("error_code", 0);
                    // Only 200 and 400 are logged; other status codes are ignored silently.
                    switch (errorCode)
                    {
                        case HttpsURLConnection.HTTP_OK:
                            Logger.debug("W3WBroadcastNotifier", "Got a 200! :)");
                            break;
                        case HttpsURLConnection.HTTP_BAD_REQUEST:
                            Logger.debug("W3WBroadcastNotifier", "Got a 400");
                            break;
                    }
                    break;
            }
        }
    }
}
