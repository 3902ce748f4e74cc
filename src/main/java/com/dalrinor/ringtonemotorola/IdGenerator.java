/*
 * Counts up from an AtomicInteger, so concurrent callers never get the same value.
 */
package com.dalrinor.ringtonemotorola;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in this process, e.g. request codes for PendingIntents.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * @return a new id, never returned before in this process
     */
    public static int next() {
        // Increments before returning, so the first id is 1.
        return lastId.incrementAndGet();
    }
}
