package app.content;

import java.util.concurrent.FutureTask;

/**
 * One update check on the installer's check executor. cancel(true) interrupts it; whether it ran,
 * failed or was cancelled before it started, it ends by handing itself to finishCheck.
 */
public final class CheckTask extends FutureTask<Void> {
    public final PausableConnections state;
    public final ContentManager manager;
    public volatile boolean done;

    public CheckTask(PausableConnections state, ContentManager manager, String baseUrl) {
        super(() -> { manager.downloadRelease(baseUrl, state); return null; });
        this.state = state;
        this.manager = manager;
    }

    @Override public void run() {
        // done is set before finishCheck hears of the task. If the task was cancelled before it
        // started, super.run returns at once and the finally still runs.
        try { super.run(); } finally { done = true; manager.finishCheck(this); }
    }
}
