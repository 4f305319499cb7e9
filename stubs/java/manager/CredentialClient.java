// Stand-in for the R8-renamed credential manager client over a context.
package manager;

import android.content.Context;

public final class CredentialClient {
    public final Context context;

    public CredentialClient(Context context) { this.context = context; }
}
