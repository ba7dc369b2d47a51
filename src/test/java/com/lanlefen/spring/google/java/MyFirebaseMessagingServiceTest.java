/*
 * Robolectric tests of the push service. Each test builds RemoteMessages from key and value pairs
 * plus an optional title and body, feeds them to one service instance, and checks what the
 * notification manager shows. They also check the channel, the worker outcome, log lines and the
 * foreground check. Text fields are sent base64 URL-encoded, and tests that start the main
 * activity destroy it in finally, so its static reference does not carry into later tests.
 */
package com.lanlefen.spring.google.java;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlefen.spring.google.R;
import com.lanlefen.spring.google.UnityMainPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Expected channel id; it embeds the package name.
     */
    private static final String CHANNEL = "user_channel_1_com.lanlefen.spring.google";
    private final Context app = RuntimeEnvironment.getApplication();
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /**
     * The data values come in key, value order, so an odd count throws at data[i + 1]. With both
     * title and body null, the message is data-only.
     */
    private static RemoteMessage message(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        if (title != null || body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * URL-safe base64 with padding, so "Bo" (bytes 0x42 0x6F) becomes "Qm8=".
     */
    private static String b64(String text) {
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private NotificationManager manager() {
        return app.getSystemService(NotificationManager.class);
    }

    /** The text of the one notification shown, or null when none is. */
    private String shownText() {
        // At most one notification is allowed, so the text read cannot be ambiguous.
        StatusBarNotification[] shown = manager().getActiveNotifications();
        assertTrue(shown.length <= 1);
        // String.valueOf turns a missing text extra into the string "null", not null.
        return shown.length == 0 ? null
                : String.valueOf(shown[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The text shown for template 4 with the given decoded msg, in the given locale. */
    private String templateFour(String qualifiers, String msg) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // Clears the previous call's notification so the one-notification check in shownText holds
        // across repeated calls.
        manager().cancelAll();
        // Template 4 needs server, sender and msg; title "T" with no body keeps the template text
        // as the shown body.
        service.onMessageReceived(message("T", null, "eid", "4", "server", "7", "sender", b64("Bo"), "msg", b64(msg)));
        return shownText();
    }

    @Test
    public void dataMessageInBackgroundShowsFilledTemplate() {
        // Template 5 fills in server, name and stone count. The first notification this service
        // posts gets id 1, as the next line shows.
        service.onMessageReceived(message("Hello", null, "eid", "5", "server", "7",
                "stone", "30", "name", b64("Ann")));
        StatusBarNotification shown = manager().getActiveNotifications()[0];
        Notification n = shown.getNotification();
        assertEquals(1, shown.getId());
        assertEquals(CHANNEL, n.getChannelId());
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("[Server 7] Ann, 30 stones have arrived.", shownText());

        // A data-only message, the usual form in the background, is shown too.
        manager().cancelAll();
        service.onMessageReceived(message(null, null, "eid", "5", "server", "7",
                "stone", "30", "name", b64("Ann")));
        assertEquals("[Server 7] Ann, 30 stones have arrived.", shownText());
    }

    @Test
    public void templateFollowsLocale() {
        // Region does not change English text. Chinese with TW, HK or MO gets the traditional
        // template, and any other language, French here, falls back to the simplified one.
        assertEquals("[Server 7] Bo sent you a message: hi", templateFour("en-rHK", "hi"));
        for (String country : new String[] {"TW", "HK", "MO"}) {
            assertEquals("[7服] Bo 給你發了訊息：hi", templateFour("zh-r" + country, "hi"));
        }
        assertEquals("[7服] Bo 给你发了消息：hi", templateFour("fr-rFR", "hi"));
    }

    @Test
    public void messageCodeInMsgSelectsEntry() {
        // A NUL followed by a code in msg selects an entry: code 2 is replaced by its text, while
        // the unknown code 9 leaves msg shown unchanged, NUL included.
        assertEquals("[Server 7] Bo sent you a message: You have received a gift.", templateFour("en", "abc\0" + "2"));
        assertEquals("[Server 7] Bo sent you a message: abc\0" + "9", templateFour("en", "abc\0" + "9"));
    }

    @Test
    public void notificationMessageInBackgroundShowsTitleAndBody() {
        service.onMessageReceived(message("Title", "Body"));
        Notification n = manager().getActiveNotifications()[0].getNotification();
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", shownText());
    }

    @Test
    public void nothingShownWhileAppInForeground() {
        // A live main activity makes the service treat the app as foreground, so neither the
        // notification message nor the data message is shown.
        ActivityController<UnityMainPlayerActivity> activity =
                Robolectric.buildActivity(UnityMainPlayerActivity.class).setup();
        try {
            service.onMessageReceived(message("Title", "Body"));
            service.onMessageReceived(message("T", null, "eid", "4", "server", "1"));
            assertNull(shownText());
        } finally {
            activity.destroy();
        }
    }

    @Test
    public void onlyForegroundOrVisibleProcessCountsAsForeground() {
        ActivityController<UnityMainPlayerActivity> activity =
                Robolectric.buildActivity(UnityMainPlayerActivity.class).setup();
        try {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = app.getPackageName();
            // Each importance is paired with the expected result in background at the same index:
            // foreground and visible are foreground, background and service are not.
            int[] importances = {ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE,
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND,
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE};
            boolean[] background = {false, false, true, true};
            for (int i = 0; i < importances.length; i++) {
                process.importance = importances[i];
                shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
                assertEquals(background[i], MyFirebaseMessagingService.isBackground(activity.get()));
            }
            // The same object is still in the shadow's process list, so renaming it leaves no
            // process matching the package, and the app counts as background even at foreground
            // importance.
            process.processName = "other.process";
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            assertTrue(MyFirebaseMessagingService.isBackground(activity.get()));
        } finally {
            activity.destroy();
        }
    }

    @Test
    public void badMessagesAreDroppedAndLogged() {
        // A non-numeric eid and the unknown eid 99 each log one line starting "Error: " and show
        // nothing.
        service.onMessageReceived(message("T", null, "eid", "x"));
        service.onMessageReceived(message("T", null, "eid", "99"));
        assertNull(shownText());
        long errors = ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                .filter(item -> item.msg.startsWith("Error: ")).count();
        assertEquals(2, errors);
    }

    @Test
    public void notificationIdsWrapAfter1001() {
        // The counter is written directly; from 1000, the next two posts take 1001 and then wrap
        // to 1.
        service.NOTIFY_ID = 1000;
        service.onMessageReceived(message("A", "a"));
        service.onMessageReceived(message("B", "b"));
        Set<Integer> ids = new HashSet<>();
        for (StatusBarNotification shown : manager().getActiveNotifications()) {
            ids.add(shown.getId());
        }
        assertEquals(new HashSet<>(Arrays.asList(1001, 1)), ids);
    }

    @Test
    public void workerScheduledByDataMessageSucceeds() throws Exception {
        service.onMessageReceived(message("T", null, "eid", "4", "server", "1"));
        WorkManager workManager = WorkManager.getInstance(app);
        List<WorkInfo> infos = null;
        // Polls up to 1000 times, about ten seconds, until at least one tagged work item exists
        // and all of them are finished.
        for (int i = 0; i < 1000 && (infos == null || infos.isEmpty()
                || !infos.stream().allMatch(info -> info.getState().isFinished())); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            infos = workManager.getWorkInfosByTag(MyWorker.class.getName()).get();
        }
        assertFalse(infos.isEmpty());
        for (WorkInfo info : infos) {
            assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        }
    }

    @Test
    public void tapOpensMainActivityWhichReportsItselfWhileRunning() {
        service.onMessageReceived(message("Title", "Body"));
        Notification n = manager().getActiveNotifications()[0].getNotification();
        // The tap intent targets the main activity by class name.
        assertEquals(UnityMainPlayerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        ActivityController<UnityMainPlayerActivity> activity =
                Robolectric.buildActivity(UnityMainPlayerActivity.class).setup();
        // While the activity lives, the static getter returns that same instance, and after
        // destroy it returns null.
        assertSame(activity.get(), UnityMainPlayerActivity.getMainActivity());
        activity.destroy();
        assertNull(UnityMainPlayerActivity.getMainActivity());
    }

    @Test
    public void sendNotificationPostsTitledNotificationZero() {
        // Unlike template pushes, this posts with fixed id 0 on the default channel, titled with
        // the fcm_message string.
        service.sendNotification("some body");
        StatusBarNotification shown = manager().getActiveNotifications()[0];
        assertEquals(0, shown.getId());
        assertEquals(app.getString(R.string.default_notification_channel_id), shown.getNotification().getChannelId());
        assertEquals(app.getString(R.string.fcm_message),
                shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("some body", shownText());
    }

    @Test
    public void channelIsLocalizedAndMadeAnewWhenItsNameChanges() {
        RuntimeEnvironment.setQualifiers("zh-rTW");
        // A channel already exists under the same id with an old name. After createNotification,
        // the channel carries the name localized for zh-TW.
        manager().createNotificationChannel(new NotificationChannel(CHANNEL, "old", NotificationManager.IMPORTANCE_LOW));
        service.createNotification("text", "title");
        assertEquals("推播訊息", manager().getNotificationChannel(CHANNEL).getName().toString());
    }

    @Test
    public void readAssetsTxtGivesUtf8TextOrErr() {
        // Asset text is read as UTF-8, so Chinese text survives, and a missing asset yields the
        // string "err" instead of throwing.
        assertTrue(MyFirebaseMessagingService.readAssetsTxt(app, "PushCN.xml").contains("你收到了一份礼物。"));
        assertEquals("err", MyFirebaseMessagingService.readAssetsTxt(app, "missing.xml"));
    }

    @Test
    public void newTokenIsLogged() {
        // A new token only has to produce the "Refreshed token" log line under the service's tag.
        service.onNewToken("token");
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                .anyMatch(item -> item.msg.equals("Refreshed token")));
    }
}
