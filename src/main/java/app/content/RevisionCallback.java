/*
 * Receives the revision the page script returned after a load and, if it is positive, queues a
 * check for it on the installer's executor.
 */
package app.content;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ninjasnap.game.MainActivity;

import java.util.concurrent.RejectedExecutionException;

/** Schedules a revision check for the revision reported by the loaded document. */
public final class RevisionCallback implements ValueCallback<String> {
    public final ContentWebViewClient client;
    public final WebView webView;
    public final ContentManager installer;

    public RevisionCallback(ContentWebViewClient client, WebView view, ContentManager installer) {
        this.client = client;
        webView = view;
        this.installer = installer;
    }

    @Override public void onReceiveValue(String value) {
        MainActivity activity = client.activity;
        // A late result from a WebView or installer that has since been replaced is dropped.
        if (activity.webView != webView || activity.installer != installer) return;
        long revision;
        try {
            // The script yields null or a number, so "null", text such as "1.5", and values of 0
            // or below all end up as 0 and queue nothing.
            revision = Long.parseLong(value);
            if (revision <= 0L) {
                revision = 0L;
            }
        } catch (NumberFormatException e) {
            revision = 0L;
        }
        if (revision > 0L) {
            try {
                installer.checkExecutor.execute(new RevisionCheckTask(installer, revision));
            } catch (RejectedExecutionException e) {
                // The executor is shut down; the check is skipped.
            }
        }
    }
}
