/*
 * Holds static, process-wide state for the voice chat bridge: lifecycle flags, two packet counters
 * and the last recorded error with its time. GenesisVoicechatBridge writes these values. Atomic
 * counters and volatile fields let them be updated and read without locks.
 */
package com.dravonix.genesisradiovoice.voice;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

public final class VoicechatBridgeStatus {
    private static final AtomicLong FORWARDED_PACKETS = new AtomicLong();
    private static final AtomicLong CANCELLED_PROXIMITY_PACKETS = new AtomicLong();
    private static volatile boolean pluginLoaded;
    private static volatile boolean eventsRegistered;
    private static volatile boolean apiAvailable;
    /**
     * Starts empty, and lastErrorAt stays null until the first recordError call.
     */
    private static volatile String lastError = "";
    private static volatile Instant lastErrorAt;

    private VoicechatBridgeStatus() {
    }

    public static void markPluginLoaded() {
        pluginLoaded = true;
    }

    public static void markEventsRegistered() {
        eventsRegistered = true;
    }

    public static void markApiAvailable(boolean available) {
        apiAvailable = available;
    }

    public static boolean isPluginLoaded() {
        return pluginLoaded;
    }

    public static boolean areEventsRegistered() {
        return eventsRegistered;
    }

    public static boolean isApiAvailable() {
        return apiAvailable;
    }

    public static long incrementForwardedPackets() {
        return FORWARDED_PACKETS.incrementAndGet();
    }

    public static long incrementCancelledProximityPackets() {
        return CANCELLED_PROXIMITY_PACKETS.incrementAndGet();
    }

    public static long forwardedPackets() {
        return FORWARDED_PACKETS.get();
    }

    public static long cancelledProximityPackets() {
        return CANCELLED_PROXIMITY_PACKETS.get();
    }

    /**
     * Builds the detail text as "SimpleName: message" from the throwable. A blank message stores
     * only the detail; otherwise the result is "message (detail)", for example "X
     * (IllegalStateException: boom)". Each call replaces the previous error and timestamp.
     */
    public static void recordError(String message, Throwable throwable) {
        String detail = throwable == null ? "" : throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
        lastError = message == null || message.isBlank() ? detail : message + (detail.isBlank() ? "" : " (" + detail + ")");
        lastErrorAt = Instant.now();
    }

    public static String lastError() {
        return lastError;
    }

    public static Instant lastErrorAt() {
        return lastErrorAt;
    }
}
