package app.content;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import content.ProgressListener;
import profileinstaller.ProfileDownloader;

/**
 * Fetches one object into its .part file, resuming what is there, and keeps it as .nsp only when
 * its SHA-256 is the hash it is named by.
 */
public final class DownloadTask implements Callable<Void>, ProgressListener {
    public final ContentManager manager;
    public final Map.Entry<String, JSONObject> entry;
    public final String baseUrl;
    public final DownloadSession session;
    public final PausableConnections state;

    public DownloadTask(ContentManager manager, Map.Entry<String, JSONObject> entry, String baseUrl, DownloadSession session, PausableConnections state) {
        this.manager = manager;
        this.entry = entry;
        this.baseUrl = baseUrl;
        this.session = session;
        this.state = state;
    }

    @Override public Void call() throws Exception {
        PausableConnections control = (PausableConnections) state.connections;
        String hash = entry.getKey();
        long size = entry.getValue().getLong("size");
        File part = new File(manager.objectsDir, hash + ".part");
        // An oversized part restarts at 0, as downloadRelease counted it.
        if (part.length() > size && !part.delete()) throw new IOException("Cannot restart content object");
        URL url = new URL(baseUrl + "/content/objects/" + hash + ".nsp");
        // Retries without limit while the server is unavailable. backoffDelay waits between
        // attempts, and any other exception ends the task.
        for (int attempt = 1; ; attempt++) {
            try {
                // Each attempt resumes from the part's current length, so a 503 loses none of the
                // bytes already held.
                manager.downloader.downloadToFile(url, part, size, this, control);
                break;
            } catch (ServerUnavailableException e) {
                manager.downloader.backoffDelay(attempt, e, control);
            }
        }
        // The whole part is hashed, resumed bytes included. A mismatch deletes it, so the next try
        // starts at 0.
        if (!hash.equals(ProfileDownloader.hashFileSha256(part, control))) {
            part.delete();
            throw new SecurityException("Damaged content object");
        }
        // Only a verified object ever gets its .nsp name.
        if (!part.renameTo(new File(manager.objectsDir, hash + ".nsp"))) throw new IOException("Cannot store content object");
        return null;
    }

    @Override public void onProgress(long bytesSoFar) { session.update(entry.getKey(), bytesSoFar); }
}
