/*
 * Supplies the handler function for RxJava's retryWhen: each error from the source either becomes
 * a timer of delayMillis milliseconds, whose emission resubscribes, or is passed on to end the
 * stream.
 */
package com.teldefen.basiclibrary.http;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 *          <p>
 *          重新尝试流程
 */
public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {

    private final int maxRetries;//重试次数
    private final int delayMillis;//延时时长
    /**
     * This counter lives on the object and is never reset, so one instance counts errors across
     * every stream it serves.
     */
    private int retryCount;//重试计数

    public RetryWithDelay(int maxRetries, int delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
    }

    @Override
    public Observable<?> apply(Observable<? extends Throwable> attempts) {
        // 这里，我们收到了一个错误的通知，我们可以选择是重试这一点，还是不是。
        return attempts.flatMap(new Function<Throwable, Observable<?>>() {
            @Override
            public Observable<?> apply(Throwable throwable) {
                // Pre-increment with maxRetries 3 retries the first three errors and rethrows the
                // fourth; with maxRetries 0 the first error is rethrown.
                if (++retryCount <= maxRetries) {
                    // 延时后重新尝试
                    return Observable.timer(delayMillis,
                            TimeUnit.MILLISECONDS);
                }
                // Max retries hit. Just pass the error along.
                return Observable.error(throwable);
            }
        });
    }
}
