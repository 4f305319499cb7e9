package com.ninjasnap.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import app.content.ContentListener;
import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in content server, the
 * application, the launcher activity. Robolectric's WebView runs no page, so this does its part:
 * the URL the activity loaded goes through the WebView client, and the page load ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        // Revision 1 alone serves the stored bytes as they are.
        ContentServer server = Harness.server(1);
        try {
            Harness.app().listeners.add(new ContentListener() {
                @Override public void onStateChanged(JSONObject state) { System.out.println("content state: " + state); }
                @Override public void onCheckingChanged(boolean checking) { System.out.println("checking: " + checking); }
            });
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
            String url = shadowOf(activity.webView).getLastLoadedUrl();
            WebResourceResponse page = Harness.load(activity, url);
            String body = Harness.body(page);
            System.out.println("GET " + url + " -> " + page.getStatusCode() + " " + page.getMimeType());
            // Prints at most 400 characters; min keeps a shorter body from going out of range.
            System.out.println(body.substring(0, Math.min(400, body.length())));
            activity.webView.getWebViewClient().onPageFinished(activity.webView, url);
            // Runs what onPageFinished posted before the server stops.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopping in finally frees the port even after a failure, since another server cannot
            // bind it while this one holds it.
            server.stop();
        }
    }
}
