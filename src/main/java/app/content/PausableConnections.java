/*
 * Tracks HTTP connections so that a download can be stopped. cancelAll raises the paused flag and
 * disconnects every tracked connection, and workers call throwIfPaused between steps to abort.
 */
package app.content;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;

public final class PausableConnections {
    public final Object connections;
    public volatile boolean paused;

    public PausableConnections(int kind) {
        switch (kind) {
            case 1:
                // Kind 1 wraps a set-backed instance instead of holding the set itself.
                connections = new PausableConnections(0);
                return;
            default:
                connections = new HashSet<HttpURLConnection>();
                return;
        }
    }

    public void throwIfPaused() throws PausedException {
        // Thread interruption counts as a pause too. isInterrupted leaves the interrupt flag set.
        if (paused || Thread.currentThread().isInterrupted()) throw new PausedException();
    }

    public void cancelAll() {
        paused = true;
        ArrayList<HttpURLConnection> active;
        // Copies the set under the instance lock and disconnects outside it, so no disconnect call
        // runs while the lock is held.
        synchronized (this) { active = new ArrayList<HttpURLConnection>((HashSet<HttpURLConnection>) connections); }
        for (HttpURLConnection connection : active) connection.disconnect();
    }
}
