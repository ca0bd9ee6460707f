/*
 * A cached pool starts a new thread whenever all threads are busy and reuses idle ones, so work is
 * never queued behind a slow task.
 */
package com.miui.zeus.mimo.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one executor that the SDK runs its requests, downloads and decoding on.
 */
public class ExecutorHolder {
    public static final ExecutorService executor = Executors.newCachedThreadPool();
}
