// Stand-in for the R8-renamed credential response: the Google ID token it carries.
package credential;

public final class CredentialResult {
    public final String idToken;

    public CredentialResult(String idToken) { this.idToken = idToken; }
}
