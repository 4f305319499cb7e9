// Stand-in for the R8-renamed controller of a Play services credential request.
package credentialrequest;

import credential.CredentialCallback;

public class CredentialRequestController {
    private final CredentialCallback callback;

    public CredentialRequestController(CredentialCallback callback) { this.callback = callback; }

    public CredentialCallback getCallback() { return callback; }
}
