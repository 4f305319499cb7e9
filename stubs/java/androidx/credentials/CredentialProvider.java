// Stand-in for androidx.credentials' provider interface, as the R8-merged callers use it.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import credential.CredentialCallback;

import java.util.concurrent.Executor;

/**
 * Declares the get and clear calls only, without androidx's isAvailableOnDevice.
 */
public interface CredentialProvider {
    void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialCallback callback);

    void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialCallback callback);
}
