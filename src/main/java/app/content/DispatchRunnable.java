/*
 * Runnable whose kind picks one of several fixed actions on its target, so one class can be posted
 * to handlers by different callers. Kinds 0 and 1 act on the content download service, and kind 2
 * cancels tracked connections. Kinds 3 and 4 report a selector-launch failure with error code 3,
 * and unknown kinds do nothing.
 */
package app.content;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.ninjasnap.game.ContentDownloadService;

import credentialerror.CredentialError;
import credentialrequest.CredentialRequestController;
import signin.SignInRequestController;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) { this.kind = kind; this.target = target; }

    @Override public void run() {
        switch (kind) {
    case 0:
        ContentDownloadService service = (ContentDownloadService) target;
        // Skips the check when the service is stopped, has no installer, or a check is already
        // running. The wake lock is taken before checkForUpdates starts, so the device stays awake
        // during the check.
        if (!service.stopped && service.installer != null && !service.installer.checking) {
            service.acquireWakeLock();
            service.installer.checkForUpdates(service.origin, true);
        }
        break;
    case 1:
        ContentDownloadService connected = ((NetworkAvailabilityCallback) target).service;
        // A newly available network only triggers a retry when the service is in the foreground
        // and the installer last reported the offline state.
        if (!connected.stopped && connected.foreground && connected.installer != null
                && !connected.installer.checking
                && "offline".equals(connected.installer.state.optString("state"))) {
            // Removing before posting leaves at most one queued copy of retryRunnable, so repeated
            // network callbacks do not stack retries.
            connected.handler.removeCallbacks(connected.retryRunnable);
            connected.handler.post(connected.retryRunnable);
        }
        break;
        case 2:
            ((PausableConnections) target).cancelAll();
            break;
        case 3:
            ((SignInRequestController) target).getCallback().onError(new CredentialError("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 3));
            break;
        case 4:
            ((CredentialRequestController) target).getCallback().onError(new CredentialError("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 3));
            break;
        case 5:
            ((SignInHubActivity) target).invalidateOptionsMenu();
            break;
        case 6:
            androidx.activity.g_2.a((androidx.activity.g_2) target);
            break;
        default:
            break;
        }
    }
}
