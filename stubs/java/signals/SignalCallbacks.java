// Stand-in for the R8-merged helper that runs a callback unless its signal is cancelled.
package signals;

import android.os.CancellationSignal;

import cancellation.CancellationChecks;

import kotlin.jvm.functions.Function0;

public final class SignalCallbacks {
    public static void invokeUnlessCancelled(CancellationSignal signal, Function0 callback) {
        if (!CancellationChecks.isCancelled(signal)) callback.invoke();
    }
}
