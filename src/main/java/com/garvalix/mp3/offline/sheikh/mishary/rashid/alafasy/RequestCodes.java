package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent, so none replaces an earlier one.
 */
final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
