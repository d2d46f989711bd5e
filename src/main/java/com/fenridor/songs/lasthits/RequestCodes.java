package com.fenridor.songs.lasthits;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that intents made for
 * different purposes are never matched to one.
 */
public final class RequestCodes {

    private static int nextCode = 1000;

    private RequestCodes() {
    }

    public static int next() {
        return nextCode++;
    }
}
