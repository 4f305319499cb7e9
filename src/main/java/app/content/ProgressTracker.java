/*
 * Keeps the latest byte position for each asset and a running total of those positions.
 */
package app.content;

import java.util.HashMap;

public final class ProgressTracker {
    public final HashMap<String, Long> positions = new HashMap<String, Long>();
    public long total;

    public synchronized long recordPosition(String asset, long position) {
        if (position < 0) throw new IllegalArgumentException("Negative position");
        Long previous = positions.put(asset, position);
        // Adds only the change: positions 100 then 250 for one asset give totals of 100 then 250,
        // not 350.
        total += position - (previous == null ? 0 : previous.longValue());
        return total;
    }

    public synchronized long getTotal() { return total; }
}
