package app.content;

import android.os.CancellationSignal;

import cancellation.CancellationChecks;
import constants.RequestConstants;
import functions.NoArgFunction;
import functions.TwoArgFunction;
import results.EmptyResult;
import signals.SignalCallbacks;

public final class CancelAwareFunction implements TwoArgFunction {
    public final int kind;

    public CancelAwareFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object first, Object second) {
        // Every kind returns the same empty result; only whether the callback runs depends on the
        // signal.
        EmptyResult result = EmptyResult.INSTANCE;
        CancellationSignal signal = (CancellationSignal) first;
        NoArgFunction callback = (NoArgFunction) second;
        switch (kind) {
            // The request code read here is not used by this branch.
            case 1:
                {
                    int requestCode = RequestConstants.REQUEST_CODE;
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
            default:
                {
                    // Kinds other than 1 and 2 take the same cancellation check as kind 2.
                    if (!CancellationChecks.isCancelled(signal)) {
                        callback.invoke();
                    }
                    return result;
                }
        }
    }
}
