// Stand-in for the profile installer's diagnostics callback (library code that R8 merged).
package install;

import java.io.Serializable;

public interface InstallCallback {
    void onInstallResult(int resultCode, Serializable diagnosticID);

    void logCompressedDiagnostic();
}
