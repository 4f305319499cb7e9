/*
 * Because this is an InterruptedIOException, a pause can be caught by existing IOException
 * handling.
 */
package app.content;

import java.io.InterruptedIOException;

public final class PausedException extends InterruptedIOException {
    public PausedException() { super("Content download paused"); }
}
