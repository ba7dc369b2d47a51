package com.lanlefen.spring.google.java;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Background job scheduled on data messages; it only logs and reports success.
 */
public class MyWorker extends Worker {
    private static final String TAG = "MyWorker";

    public MyWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Does nothing beyond logging and always reports success, so WorkManager never retries it.
     */
    @Override
    public Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");
        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
