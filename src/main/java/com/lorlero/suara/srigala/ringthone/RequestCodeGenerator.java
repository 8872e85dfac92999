/*
 * Hands out request codes from one static atomic counter that every caller shares.
 */
package com.lorlero.suara.srigala.ringthone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique, increasing request codes for PendingIntents.
 */
public class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        // Increments atomically, so concurrent callers never get the same code; the first code is
        // 1.
        return lastCode.incrementAndGet();
    }
}
