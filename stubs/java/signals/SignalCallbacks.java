// Stand-in for the R8-merged helper that runs a callback unless its signal is cancelled.
package signals;

import android.os.CancellationSignal;

import cancellation.CancellationChecks;
import functions.NoArgFunction;

public final class SignalCallbacks {
    public static void invokeUnlessCancelled(CancellationSignal signal, NoArgFunction callback) {
        if (!CancellationChecks.isCancelled(signal)) callback.invoke();
    }
}
