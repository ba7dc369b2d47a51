/*
 * Supplies WorkManager with a default configuration through the application object, which
 * WorkManager asks for when it is first used.
 */
package com.lanlefen.spring.google;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Lets WorkManager initialize on demand, with its default configuration, the first time the push
 * service schedules MyWorker.
 */
public class PushApplication extends Application implements Configuration.Provider {
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
