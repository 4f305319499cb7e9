// Stand-in for androidx.credentials' credential request: the options a provider is asked for.
package androidx.credentials;

import java.util.List;

public final class GetCredentialRequest {
    public final List credentialOptions;

    /**
     * An empty option list is accepted here; androidx.credentials throws instead.
     */
    public GetCredentialRequest(List credentialOptions) { this.credentialOptions = credentialOptions; }
}
