// Stand-in for the R8-renamed credential provider factory: hands out the Play services stand-in
// for the requests that it serves, and null for any other.
package providers;

import android.content.Context;

import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import signin.GoogleIdOption;

public final class ProviderFactory {
    public final Context context;

    public ProviderFactory(Context context, int flags) { this.context = context; }

    public static CredentialProvider find(ProviderFactory factory, String requestType) {
        return "androidx.credentials.TYPE_CLEAR_CREDENTIAL_STATE".equals(requestType) ? new CredentialProviderPlayServicesImpl(factory.context) : null;
    }

    public static CredentialProvider find(ProviderFactory factory, GetCredentialRequest request) {
        for (Object option : request.credentialOptions) if (!(option instanceof GoogleIdOption)) return null;
        return request.credentialOptions.isEmpty() ? null : new CredentialProviderPlayServicesImpl(factory.context);
    }
}
