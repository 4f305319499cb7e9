package app.content;

/** The progress of one release download, published as "downloading" until the download stops. */
public final class DownloadSession {
    public final ContentManager manager;
    public final long totalBytes;
    public final PausableConnections state;
    public final ProgressTracker progress = new ProgressTracker();
    public volatile boolean stopped;

    public DownloadSession(ContentManager manager, long totalBytes, PausableConnections state) {
        this.manager = manager;
        this.totalBytes = totalBytes;
        this.state = state;
    }

    public synchronized void update(String hash, long position) {
        long total = progress.recordPosition(hash, position);
        // Positions are recorded even while paused or stopped, but only published while running,
        // so a paused download keeps its last shown state.
        if (!stopped && !((PausableConnections) state.connections).paused) manager.publishState("downloading", total, totalBytes);
    }
}
