/*
 * Runs one numbered bridge task: clearing credential state, reloading or first loading the game,
 * asking the page whether an update step may run now, or starting a content check download. Page
 * questions go through evaluateJavascript, so their answers arrive later in callbacks that act on
 * them. Tasks 2, 3 and 5 differ in what the script checks and in which callback mode handles the
 * answer.
 */
package app.content;

import android.webkit.WebView;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialProvider;

import callbacks.ResultCallback;
import errors.ClearProviderError;
import manager.CredentialClient;
import providers.ProviderFactory;

import com.ninjasnap.game.MainActivity;
import com.ninjasnap.game.R;

public final class TaskRunnable implements Runnable {
    public final int task;
    public final GameBridge bridge;
    public TaskRunnable(GameBridge bridge, int task) {
        this.task = task;
        this.bridge = bridge;
    }

    public TaskRunnable(GameBridge bridge, String value) {
        task = 6;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        switch (task) {
            case 0: {
                // Clears the stored credential state through the best available provider.
                MainActivity activity = bridge.activity;
                if (activity.credentialHelper == null) {
                    activity.credentialHelper = new CredentialHelper(activity);
                }
                CredentialHelper helper = activity.credentialHelper;
                helper.reset(null);
                ClearCredentialStateRequest clearCredentialStateRequest = new ClearCredentialStateRequest();
                ResultCallback clearCredentialStateCallback = new ResultCallback(2);
                CredentialClient client = helper.provider;
                MainThreadExecutor executor = helper.executor;
                // The clear request is sent with no cancellation signal, and this code passes its
                // outcome nowhere back to the page.
                CredentialProvider credentialProvider = ProviderFactory.find(new ProviderFactory(client.context, 1),
                        "androidx.credentials.TYPE_CLEAR_CREDENTIAL_STATE");
                if (credentialProvider == null) {
                    new ClearProviderError();
                } else {
                    credentialProvider.onClearCredential(clearCredentialStateRequest, null, executor, clearCredentialStateCallback);
                }
                break;
            }
            case 1:
                bridge.activity.reloadGame();
                break;
            case 2: {
                MainActivity activity = bridge.activity;
                if (activity.webView != null) {
                    ContentManager installer = activity.installer;
                    // Skipped while the bootstrap page is active, so an update already under way
                    // is not started again.
                    if (installer != null && !installer.active) {
                        // True only when no battle is running, no dialog is open and the page's
                        // canUpdateContent hook agrees; a missing hook counts as true.
                        activity.webView.evaluateJavascript("!document.body.classList.contains('battle-active') && !document.querySelector('dialog[open]') && (window.narutoSnap?.canUpdateContent?.() ?? true)",
                                new ScriptResultCallback(bridge, 0));
                    }
                }
                break;
            }
            case 3: {
                MainActivity activity = bridge.activity;
                WebView webView = activity.webView;
                if (webView != null && activity.installer != null) {
                    // Unlike task 2 it ignores open dialogs and does not require the bootstrap
                    // page to be inactive; its callback applies pending content.
                    webView.evaluateJavascript("!document.body.classList.contains('battle-active') && (window.narutoSnap?.canUpdateContent?.() ?? true)",
                            new ScriptResultCallback(bridge, 1));
                }
                break;
            }
            case 4: {
                MainActivity activity = bridge.activity;
                // Without a WebView the game is loaded for the first time; otherwise the existing
                // view is reloaded.
                if (activity.webView == null) {
                    activity.getString(R.string.game_origin);
                    activity.loadGame();
                } else {
                    activity.reloadGame();
                }
                break;
            }
            case 5: {
                MainActivity activity = bridge.activity;
                WebView webView = activity.webView;
                // Skipped while the activity is paused; the script also requires a visible
                // document, and the mode 1 callback then opens the app download page.
                if (webView != null && !activity.paused) {
                    webView.evaluateJavascript("!document.hidden && !document.body.classList.contains('battle-active') && !document.querySelector('dialog[open]') && (window.narutoSnap?.canUpdateContent?.() ?? true)",
                            new UpdateCheckCallback(bridge, webView, 1));
                }
                break;
            }
            case 6:
                // Nothing to do for this task.
                break;
            // Any unlisted code starts a "check" download with its flag true, unlike the false one
            // started in onPageFinished.
            default:
                bridge.activity.startDownloadService("check", null, null, true);
                break;
        }
    }
}
