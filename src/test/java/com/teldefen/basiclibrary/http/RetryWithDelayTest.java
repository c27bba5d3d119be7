/*
 * Checks RetryWithDelay as a retryWhen handler: a source that always fails is resubscribed the
 * given number of times, each after the given delay, before its error passes on, and a source that
 * recovers completes normally.
 */
package com.teldefen.basiclibrary.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RetryWithDelayTest {

    @Test
    public void retriesAfterTheDelayThenPassesTheErrorOn() {
        AtomicInteger subscriptions = new AtomicInteger();
        long start = System.nanoTime();
        Observable.defer(() -> {
            subscriptions.incrementAndGet();
            return Observable.error(new IOException("down"));
        }).retryWhen(new RetryWithDelay(2, 100))
                .test().awaitDone(5, TimeUnit.SECONDS).assertError(IOException.class);
        // One first subscription plus 2 retries gives 3.
        assertEquals(3, subscriptions.get());
        // Two waits of 100 ms make at least 200 ms.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
    }

    @Test
    public void completesWhenARetrySucceeds() {
        AtomicInteger subscriptions = new AtomicInteger();
        // Only the first subscription fails, so one retry yields "up".
        Observable.defer(() -> subscriptions.incrementAndGet() == 1
                ? Observable.<String>error(new IOException("down")) : Observable.just("up"))
                .retryWhen(new RetryWithDelay(2, 10))
                .test().awaitDone(5, TimeUnit.SECONDS).assertResult("up");
    }
}
