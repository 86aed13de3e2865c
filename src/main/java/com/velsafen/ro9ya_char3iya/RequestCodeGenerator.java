/*
 * Hands out request codes counting up from 1000; the atomic counter gives concurrent callers
 * distinct values within one process.
 */
package com.velsafen.ro9ya_char3iya;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives each PendingIntent a request code of its own, so none replaces another. */
final class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
