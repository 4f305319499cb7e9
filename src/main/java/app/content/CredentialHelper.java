package app.content;

import android.os.CancellationSignal;

import com.ninjasnap.game.MainActivity;

import manager.CredentialClient;

/** The activity's sign-in state: at most one pending request, known by its nonce. */
public final class CredentialHelper {
    public final MainActivity activity;
    public final CredentialClient provider;
    public final MainThreadExecutor executor;
    public String nonce;
    public CancellationSignal cancelSignal;

    public CredentialHelper(MainActivity activity) {
        this.activity = activity;
        provider = new CredentialClient(activity);
        executor = new MainThreadExecutor(activity);
    }

    /** With null or the pending nonce, cancels the pending request (its answer is "cancelled") and clears it. */
    public void reset(String requestId) {
        // An id that is not the pending one leaves the pending request alone.
        if (requestId != null && !requestId.equals(nonce)) return;
        CancellationSignal signal = cancelSignal;
        cancelSignal = null;
        if (signal != null) signal.cancel();
        nonce = null;
    }

    public void reportError(String nonce, String idToken, String error, CredentialResultSender sender) {
        // Only the pending request is answered, and only once. The nonce is cleared before
        // sending, so a late or repeated answer is dropped.
        if (nonce == null || !nonce.equals(this.nonce)) return;
        this.nonce = null;
        cancelSignal = null;
        sender.send(nonce, idToken, error);
    }
}
