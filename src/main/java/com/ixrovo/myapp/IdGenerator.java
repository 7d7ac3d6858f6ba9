package com.ixrovo.myapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that each PendingIntent is one of its own.
 */
final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // Starts at 1; values are unique within one process run until the int wraps.
        return last.incrementAndGet();
    }
}
