// Stand-in for the R8-renamed error of a credential request.
package credentialerror;

public class CredentialRequestError extends Exception {
}
