// Stand-in for androidx.credentials' request to clear the stored credential state (library code that R8 merged).
package androidx.credentials;

public final class ClearCredentialStateRequest {
}
