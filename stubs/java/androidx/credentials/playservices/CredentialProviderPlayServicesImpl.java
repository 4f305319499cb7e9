// Stand-in for the Google Play services credential provider. There are no Play services and no Google
// account here: a request is answered with an unsigned ID token built from its GoogleIdOption.
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;

import cancellation.CancellationChecks;
import credential.CredentialCallback;
import credential.CredentialResult;
import signin.GoogleIdOption;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * Answers credential requests without Play services: a get request yields a token with no
 * signature from the first GoogleIdOption, unlike the real provider, which shows an account picker
 * and returns a Google-signed token.
 */
public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    public final Context context;

    public CredentialProviderPlayServicesImpl(Context context) { this.context = context; }

    public static void sendError(CredentialCallback callback, Exception error) { callback.onError(error); }

    public static void sendHeldError(CredentialCallback callback, Ref.ObjectRef holder) { callback.onError(holder.element); }

    /** Answers later on the main looper, as the account picker would; a cancel answers at once. */
    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor, CredentialCallback callback) {
        if (signal != null) {
            signal.setOnCancelListener(() -> executor.execute(() -> sendError(callback, new OperationCanceledException("Sign-in cancelled"))));
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (CancellationChecks.isCancelled(signal)) return;
            CredentialResult result = new CredentialResult(idToken((GoogleIdOption) request.credentialOptions.get(0)));
            executor.execute(() -> callback.onResult(result));
        });
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor, CredentialCallback callback) {
        // Answers at once, with no sign-out, whereas the real provider signs out of the account
        // first.
        executor.execute(() -> callback.onResult(null));
    }

    private static String idToken(GoogleIdOption option) {
        try {
            String claims = new JSONObject().put("iss", "local-stand-in").put("aud", option.serverClientId)
                    .put("nonce", option.nonce).put("iat", System.currentTimeMillis() / 1000).toString();
            int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
