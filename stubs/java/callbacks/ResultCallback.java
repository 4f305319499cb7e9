// Stand-in for an R8-merged credential callback whose kind names the request; it logs the answer.
package callbacks;

import android.util.Log;

import credential.CredentialCallback;
import credential.CredentialResult;

public final class ResultCallback implements CredentialCallback {
    public final int kind;

    public ResultCallback(int kind) { this.kind = kind; }

    @Override public void onResult(CredentialResult result) { Log.d("CredentialManager", "request " + kind + " done"); }

    @Override public void onError(Object error) { Log.w("CredentialManager", "request " + kind + " failed: " + error); }
}
