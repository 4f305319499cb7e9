package app.content;

import android.os.OperationCanceledException;

import credential.CredentialResult;
import errors.CredentialError;

/** Turns the provider's answer to one request into the page's answer under that request's nonce. */
public final class CredentialCallback implements credential.CredentialCallback {
    public final CredentialHelper helper;
    public final String nonce;
    public final CredentialResultSender sender;

    public CredentialCallback(CredentialHelper helper, String nonce, CredentialResultSender sender) {
        this.helper = helper;
        this.nonce = nonce;
        this.sender = sender;
    }

    /**
     * A result counts as success: the token goes out with a null error.
     */
    @Override public void onResult(CredentialResult result) { helper.reportError(nonce, result.idToken, null, sender); }

    @Override public void onError(Object error) {
        // The page tells a cancelled request from a failed one by this word.
        helper.reportError(nonce, null, error instanceof OperationCanceledException ? "cancelled" : "error", sender);
    }

    /**
     * The provider could not be used at all.
     */
    public void onFailure(CredentialError error) { helper.reportError(nonce, null, "unavailable", sender); }
}
