/*
 * Hands out request codes from an atomic counter starting at 1, giving concurrent callers distinct
 * values.
 */
package com.melnetra.baltimore98rockapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique, increasing request codes for PendingIntents.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
