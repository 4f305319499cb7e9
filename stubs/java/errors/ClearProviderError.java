// Stand-in for the R8-renamed error "no provider for clearing the credential state".
package errors;

public final class ClearProviderError extends CredentialError {
    public ClearProviderError() { super("clearCredentialStateAsync no provider dependencies found", 2); }
}
