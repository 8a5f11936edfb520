/*
 * Queues each task on a single worker thread, so DB tasks run one at a time in submission order.
 */
package com.sigmob.sdk.common.db;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs DB work on one background thread and answers its callback on the main thread.
 */
public class DbExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Callback {
        void onSuccess();

        void onFailed(Throwable throwable);
    }

    public static void execute(final Runnable task, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                // Catches every Throwable, errors included, so a failing task never kills the
                // worker and always reaches the callback.
                try {
                    task.run();
                } catch (Throwable throwable) {
                    error = throwable;
                }
                final Throwable failure = error;
                // The callback is called without a null check, so callers must pass one. It runs
                // on the main thread whether the task passed or failed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.onSuccess();
                        } else {
                            callback.onFailed(failure);
                        }
                    }
                });
            }
        });
    }
}
