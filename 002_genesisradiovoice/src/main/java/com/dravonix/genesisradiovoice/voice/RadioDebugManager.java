/*
 * Holds two process-wide atomic counters that no member resets. One counts radio voice events
 * forwarded to at least one listener; the other counts proximity voice events whose cancel call
 * returned true. Because the state is static, every caller shares the same totals.
 */
package com.dravonix.genesisradiovoice.voice;

import java.util.concurrent.atomic.AtomicLong;

public final class RadioDebugManager {
    private static final AtomicLong FORWARDED_PACKETS = new AtomicLong();

    private static final AtomicLong CANCELLED_PROXIMITY_PACKETS =
        new AtomicLong();

    private RadioDebugManager() {}

    public static void incrementForwardedPackets() {
        FORWARDED_PACKETS.incrementAndGet();
    }

    public static void incrementCancelledProximityPackets() {
        CANCELLED_PROXIMITY_PACKETS.incrementAndGet();
    }

    public static long forwardedPackets() {
        return FORWARDED_PACKETS.get();
    }

    public static long cancelledProximityPackets() {
        return CANCELLED_PROXIMITY_PACKETS.get();
    }
}
