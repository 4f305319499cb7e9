// Stand-in for the Google ID credential option: the server client id and the nonce of a request.
package signin;

public final class GoogleIdOption {
    public final String serverClientId;
    public final String nonce;

    public GoogleIdOption(String serverClientId, String nonce) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }
}
