/*
 * Marks the content server as temporarily unreachable and carries a suggested retry delay. A
 * wrapped IOException carries a delay of 0.
 */
package app.content;

import java.io.IOException;

public final class ServerUnavailableException extends IOException {
    public final long retryAfterMillis;

    public ServerUnavailableException(IOException cause) {
        super(cause);
        retryAfterMillis = 0;
    }

    public ServerUnavailableException(int responseCode, long retryAfterMillis) {
        super("Content server temporarily unavailable (" + responseCode + ")");
        this.retryAfterMillis = retryAfterMillis;
    }
}
