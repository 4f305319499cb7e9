// Stand-in for the R8-renamed credential manager callback.
package credential;

public interface CredentialCallback {
    void onResult(CredentialResult result);

    void onError(Object error);
}
