/*
 * Executor that runs each task through runOnUiThread: at once if already on the UI thread,
 * otherwise queued.
 */
package app.content;

import android.app.Activity;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final Activity activity;

    public MainThreadExecutor(Activity activity) { this.activity = activity; }

    @Override public void execute(Runnable command) { activity.runOnUiThread(command); }
}
