/*
 * Drives one push through the app as a device would. It sets the locale and starts the main
 * activity, then tears the activity down unless foreground is asked for. It builds a RemoteMessage
 * bundle from system properties and hands it to the messaging service. It then waits for any
 * worker the service scheduled, and prints each posted notification, the worker state and the
 * captured log.
 */
package com.lanlefen.spring.google;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlefen.spring.google.java.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: hands one push to the service as Android would.
 * Run it as the README says, with -Dpush.data, -Dpush.title, -Dpush.body, -Dpush.locale and
 * -Dpush.foreground=true.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void deliver() throws Exception {
        String locale = System.getProperty("push.locale", "");
        if (!locale.isEmpty()) {
            // Set before the activity is built, so resources and the service's templates resolve
            // in this locale.
            RuntimeEnvironment.setQualifiers(locale);
        }
        ActivityController<UnityMainPlayerActivity> app =
                Robolectric.buildActivity(UnityMainPlayerActivity.class).setup();
        if (!Boolean.getBoolean("push.foreground")) {
            // Destroying clears the static main activity reference, which is what makes the
            // service treat the app as in the background.
            app.pause().stop().destroy();
        }

        Bundle bundle = new Bundle();
        // Each key of the JSON object becomes one string extra; getString also turns numbers into
        // text, so {"server":7} gives the extra "7".
        JSONObject data = new JSONObject(System.getProperty("push.data", "{}"));
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.getString(key));
        }
        // These keys make the bundle a notification payload, as FCM's own would be; either title
        // or body may stay null.
        if (System.getProperty("push.title") != null || System.getProperty("push.body") != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", System.getProperty("push.title"));
            bundle.putString("gcm.n.body", System.getProperty("push.body"));
        }
        MyFirebaseMessagingService service =
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(bundle));

        Context context = RuntimeEnvironment.getApplication();
        WorkInfo.State state = null;
        // Polls at most 500 times, about five seconds, and is skipped when push.data is empty,
        // since only data pushes schedule the worker. The state kept is that of the last work item
        // listed, and the loop stops once it is finished.
        for (int i = 0; i < 500 && data.length() > 0 && (state == null || !state.isFinished()); i++) {
            // Running the main looper's pending tasks lets queued work and callbacks proceed
            // between polls.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(
                    "com.lanlefen.spring.google.java.MyWorker").get()) {
                state = info.getState();
            }
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification n = shown.getNotification();
            // The content intent is a PendingIntent; the shadow exposes the Intent it wraps, which
            // names the activity a tap opens.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("notification id=" + shown.getId()
                    + " channel=" + n.getChannelId()
                    + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " opens=" + tap.getComponent().getClassName());
        }
        // A null state means no work with the MyWorker tag was ever seen.
        System.out.println("MyWorker: " + (state == null ? "not scheduled" : state));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("log " + item.tag + ": " + item.msg);
        }
    }
}
