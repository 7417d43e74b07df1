package quavonix.opera.radio.ws;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for pending intents, a fresh one each call. */
public final class NotificationIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
