package com.fenridor.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that intents made for
 * different purposes are never matched to one.
 */
public final class RequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
