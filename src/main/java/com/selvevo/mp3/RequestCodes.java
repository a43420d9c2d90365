package com.selvevo.mp3;

/**
 * Request codes for PendingIntents, a new one on each call so no two PendingIntents replace each other.
 */
public class RequestCodes {
    private static int lastCode;

    /**
     * synchronized so two threads never get the same code. The first code is 1.
     */
    public static synchronized int next() {
        return ++lastCode;
    }
}
