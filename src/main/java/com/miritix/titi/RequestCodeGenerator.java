/*
 * A process-wide atomic counter: the first call returns 1, and the count starts over when the
 * process restarts.
 */
package com.miritix.titi;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a new one each call, so no two intents share a code. */
public class RequestCodeGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    public static int next() {
        return LAST.incrementAndGet();
    }
}
