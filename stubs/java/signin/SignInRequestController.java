// Stand-in for the R8-renamed controller of a Play services sign-in request.
package signin;

import credential.CredentialCallback;

public class SignInRequestController {
    private final CredentialCallback callback;

    public SignInRequestController(CredentialCallback callback) { this.callback = callback; }

    public CredentialCallback getCallback() { return callback; }
}
