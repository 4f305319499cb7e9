// Stand-in for the R8-merged check of a cancellation signal.
package cancellation;

import android.os.CancellationSignal;

public final class CancellationChecks {
    public static boolean isCancelled(CancellationSignal signal) { return signal != null && signal.isCanceled(); }
}
