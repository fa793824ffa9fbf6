/*
 * Polls a condition, running the Robolectric main looper's pending tasks and sleeping 10 ms
 * between checks. Once the timeout passes, it fails with an AssertionError that names the wait.
 * The short form waits up to 5 seconds.
 */
package com.lorrarix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the condition holds (the SDK's threads post back to it). */
public final class Await {
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        until(what, condition, 5000);
    }

    public static void until(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
