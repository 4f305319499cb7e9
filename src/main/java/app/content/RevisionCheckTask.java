package app.content;

import org.json.JSONObject;

/**
 * Runs once a page of a revision has loaded: when that is the active revision, the catalogs older
 * than it are no longer needed, and their objects go.
 */
public final class RevisionCheckTask implements Runnable {
    public final ContentManager manager;
    public final long revision;

    public RevisionCheckTask(ContentManager manager, long revision) {
        this.manager = manager;
        this.revision = revision;
    }

    @Override public void run() {
        synchronized (manager) {
            // A page of a revision that is no longer active removes nothing.
            if (manager.activeCatalog.optLong("revision") != revision) return;
            // Catalogs at or above this revision stay.
            manager.obsoleteCatalogs.removeIf(catalog -> ((JSONObject) catalog).optLong("revision") < revision);
            manager.removeStaleObjects();
        }
    }
}
