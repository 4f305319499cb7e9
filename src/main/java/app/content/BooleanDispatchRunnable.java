/*
 * Applies one boolean captured at construction when the runnable is later run, so the effect
 * happens on whichever thread the instance was posted to. The owner is cast according to the kind,
 * and a mismatched owner fails with ClassCastException at run time.
 */
package app.content;

import com.ninjasnap.game.MainActivity;

import java.util.concurrent.CopyOnWriteArraySet;

public final class BooleanDispatchRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final boolean value;

    public BooleanDispatchRunnable(Object owner, boolean value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override public void run() {
        // Kind 0 forwards checking changes to listeners; any other kind treats owner as a
        // GameBridge.
        switch (kind) {
    case 0:
        GameEventForwarder forwarder = (GameEventForwarder) owner;
        // The copy-on-write set is iterated as a snapshot, so listeners may change the set during
        // this loop.
        for (ContentListener listener : (CopyOnWriteArraySet<ContentListener>) forwarder.application.listeners) listener.onCheckingChanged(value);
        break;
    default:
        MainActivity activity = ((GameBridge) owner).activity;
        // The flag is set before updateSensorListener is called, so that call runs with the new
        // value already in place.
        activity.orientationEnabled = value;
        activity.updateSensorListener();
        break;
        }
    }
}
