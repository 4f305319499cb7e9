/*
 * Kotlin two-argument function that runs a callback unless a cancellation signal has fired, and
 * returns Unit in every case. The first argument must be a CancellationSignal and the second a
 * Function0. Both casts run before the kind is checked, so other argument types fail for every
 * kind.
 */
package app.content;

import android.os.CancellationSignal;

import cancellation.CancellationChecks;
import signals.SignalCallbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CancelAwareFunction implements Function2 {
    public final int kind;

    public CancelAwareFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object first, Object second) {
        Unit result = Unit.INSTANCE;
        CancellationSignal signal = (CancellationSignal) first;
        Function0 callback = (Function0) second;
        switch (kind) {
            case 1:
                {
                    // Kind 1 leaves the cancellation check to SignalCallbacks instead of testing
                    // the signal here.
                    SignalCallbacks.invokeUnlessCancelled(signal, callback);
                    return result;
                }
            case 2:
                {
                    // Runs the callback only while the signal is not cancelled.
                    if (!CancellationChecks.isCancelled(signal)) {
                        callback.invoke();
                    }
                    return result;
                }
            // Any kind other than 1 or 2 behaves the same as kind 2.
            default:
                {
                    if (!CancellationChecks.isCancelled(signal)) {
                        callback.invoke();
                    }
                    return result;
                }
        }
    }
}
