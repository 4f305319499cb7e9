/*
 * Starts a sign-in credential request for the page after validating its inputs, using the
 * Credential Manager provider found for the request. The helper is created on first use, and its
 * nonce marks one pending request, so a call made while another is pending returns silently.
 * Results and errors go back to the page through a result sender bound to the current WebView,
 * tagged with the nonce.
 */
package app.content;

import android.app.Activity;
import android.os.CancellationSignal;
import android.webkit.WebView;

import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;

import errors.CredentialError;
import providers.ProviderFactory;
import signin.GoogleIdOption;

import com.ninjasnap.game.MainActivity;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class CredentialRequestRunnable implements Runnable {
    public final GameBridge controller;
    public final String clientId;
    public final String token;
    public final String nonce;
    public CredentialRequestRunnable(GameBridge controller, String clientId, String token, String nonce) {
        this.controller = controller;
        this.clientId = clientId;
        this.token = token;
        this.nonce = nonce;
    }

    @Override
    public void run() {
        MainActivity activity = controller.activity;
        // Without a WebView there is nowhere to send a result, so nothing is started.
        if (activity.webView == null) return;
        if (activity.credentialHelper == null) {
            activity.credentialHelper = new CredentialHelper(activity);
        }

        WebView wv = activity.webView;
        CredentialHelper helper = activity.credentialHelper;
        CredentialResultSender res = new CredentialResultSender(controller, wv);
        if (helper.nonce != null) return; //already pending get
        // A missing or malformed nonce returns without any report; the pattern takes 36 hex digits
        // or hyphens, the length of a UUID string.
        if (nonce == null || !nonce.matches("[a-fA-F0-9-]{36}")) return;
        // The nonce is claimed before the remaining checks, so a configuration error is reported
        // under it.
        helper.nonce = nonce;
        // The client ID must end with the fixed client-ID domain suffix, and the token must be
        // exactly 43 word characters or hyphens.
        if (clientId == null || !clientId.matches("[\\w.-]+\\.apps\\.googleusercontent\\.com") || token == null || !token.matches("[\\w-]{43}")) {
            helper.reportError(nonce, null, "configuration", res);
            return;
        }
        // Each request gets a fresh cancellation signal, stored on the helper next to the nonce.
        helper.cancelSignal = new CancellationSignal();
        try {
            GoogleIdOption option = new GoogleIdOption(clientId, token);
            ArrayList<GoogleIdOption> options = new ArrayList<>();
            options.add(option);
            GetCredentialRequest request = new GetCredentialRequest(CollectionsKt.toList(options));
            Activity ctx = helper.activity;
            CancellationSignal cancelSignal = helper.cancelSignal;
            MainThreadExecutor executor = helper.executor;
            CredentialCallback callback = new CredentialCallback(helper, nonce, res);
            CredentialProvider credentialProvider = ProviderFactory.find(new ProviderFactory(ctx, 1), request);
            if (credentialProvider == null) {
                // With no provider, the failure goes through the same callback as provider errors
                // rather than through reportError.
                callback.onFailure(new CredentialError("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", 2));
                return;
            }
            credentialProvider.onGetCredential(ctx, request, cancelSignal, executor, callback);
        } catch (Exception e) {
            // Any failure is reported to the page as unavailable.
            helper.reportError(nonce, null, "unavailable", res);
        }
    }
}
