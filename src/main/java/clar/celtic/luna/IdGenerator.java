/*
 * A process-wide AtomicInteger makes each value unique across threads; after Integer.MAX_VALUE it
 * wraps to Integer.MIN_VALUE.
 */
package clar.celtic.luna;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new int on each call (1, 2, 3, ...), e.g. for PendingIntent request codes. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
