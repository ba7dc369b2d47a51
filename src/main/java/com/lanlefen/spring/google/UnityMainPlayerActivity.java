/*
 * Keeps the one live activity in a static field, set when the activity is created and cleared when
 * it is destroyed, so other code can ask whether it is running.
 */
package com.lanlefen.spring.google;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Unity player activity: the Unity engine is not rebuilt here. It only keeps the
 * running instance for the push service's foreground check and is what a notification tap opens.
 */
public class UnityMainPlayerActivity extends Activity {
    private static UnityMainPlayerActivity mainActivity;

    /** The running activity, or null when none runs. */
    public static UnityMainPlayerActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass teardown, so a destroyed activity is never reported as
        // running.
        mainActivity = null;
        super.onDestroy();
    }
}
