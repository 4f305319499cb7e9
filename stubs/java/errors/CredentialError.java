// Stand-in for an R8-renamed credential manager error, with its message and type code.
package errors;

public class CredentialError extends Exception {
    public final int type;

    public CredentialError(String message, int type) {
        super(message);
        this.type = type;
    }
}
