/*
 * Turns Firebase Cloud Messaging messages into system notifications, but only while the app is not
 * in the foreground. For a data payload, onMessageReceived URL-decodes the data as JSON and
 * Base64url-decodes the name, sender and msg fields. It then picks a template by eid from a
 * language-specific assets XML file, fills the {key} placeholders and passes the text to
 * createNotification. A notification-only payload is shown with its own body and title.
 * isBackground gates all of this, and createNotification shares the NOTIFY_ID counter across
 * calls, so successive notifications stack rather than replace each other.
 */
package com.lanlefen.spring.google.java;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lanlefen.spring.google.R;
import com.lanlefen.spring.google.UnityMainPlayerActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Notification id counter, raised before each post and wrapped once it passes 1000, so
     * createNotification uses ids 1 to 1001: at 1000 the next call posts 1001, and the call after
     * resets to 0 and posts 1. It is an instance field, so a new service instance starts again
     * from 0.
     */
    public int NOTIFY_ID  = 0;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any failure below is only logged and no notification is shown. This covers a missing
        // assets file, fewer templates than indexed, bad Base64 and a bad eid.
        try{
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // A null main activity counts as background, so messages are still shown when no
            // activity is alive. In the foreground the message is dropped entirely.
            if(!isBackground(UnityMainPlayerActivity.getMainActivity()))
            {
                //当前程序在前台
                return;
            }

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                // A MyWorker job is enqueued for every data message, whether or not the message is
                // later shown.
                scheduleJob();
                // The whole data map is serialized to JSON and then URL-decoded as one string.
                // Percent-escapes anywhere in it become characters and a '+' becomes a space.
                String sContent = new JSONObject(remoteMessage.getData()).toString();
                Log.d("222onMessageReceived = ",  sContent+"") ;
                String sDecoded = null;
                try
                {
                    sDecoded = URLDecoder.decode(sContent, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                Log.d("222onMessageReceived = ",  "sDecoded = " + sDecoded) ;

                // Only these six data keys become placeholders; any other key in the payload is
                // ignored.
                List<String> selected = new ArrayList<>(Arrays.asList("eid", "server", "stone", "name","sender","msg"));
                // 没有可替换的关键字时显示原始内容
                String text = sContent;

                Map<String, String> keyWordMap = new HashMap<>();

                List<student> templates;

                //获取系统语言
                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();
                Log.d("222onMessageReceived = ",  "Language = " + locale.getLanguage() + locale.getCountry()) ;

                // The language is checked before the country, so en-HK uses PushEN. zh-TW and
                // zh-HK use PushTW, and any other locale, such as fr-FR, falls back to PushCN.
                if(language.equals("en")) {
                    templates = saxxml.sax2xml(getResources().getAssets().open("PushEN.xml"));
                }else if(locale.getCountry().equals("HK") || locale.getCountry().equals("TW") || locale.getCountry().equals("MO")) {
                    templates = saxxml.sax2xml(getResources().getAssets().open("PushTW.xml"));
                }else {
                    templates = saxxml.sax2xml(getResources().getAssets().open("PushCN.xml"));
                }

                // The msg codes "1" to "3" map to the first three templates. This needs at least
                // three entries, or get throws and the message is dropped.
                Hashtable<String, String> table = new Hashtable<>();

                table.put("1", templates.get(0).GetContent());
                table.put("2", templates.get(1).GetContent());
                table.put("3", templates.get(2).GetContent());

                // fastjson parses the decoded JSON into a map whose values are read with toString
                // below.
                Map<String,Object> map = com.alibaba.fastjson.JSONObject.parseObject(sDecoded,Map.class);
                for(int i=0;i<selected.size();i++){
                    String key = selected.get(i);
                    // Keys with a null or missing value add no placeholder.
                    if(map.get(key) != null){
                        String show = map.get(key).toString();
                        if(key.equals("name") || key.equals("sender") || key.equals("msg")){
                            Log.d("222onMessageReceived = ",  "show = " + show) ;
                            // name, sender and msg arrive Base64url-encoded; invalid input throws
                            // IllegalArgumentException. The bytes become a string in the platform
                            // default charset.
                            show = new String(java.util.Base64.getUrlDecoder().decode(show.getBytes()));
                            Log.d("222onMessageReceived = ",  "show = " + show) ;
                            if(key.equals("msg"))
                            {
                                // Decoded msg fields are separated by NUL. If the second field is
                                // a known code, it replaces the whole msg. For example, "abc\02"
                                // gives the content of template entry 1; an unknown code keeps the
                                // decoded text.
                                String split[] = show.split("\0");
                                Log.d("222onMessageReceived = ", "split.length = " + split.length);
                                if(split != null && split.length>1)
                                {
                                    String s1 = split[1];
                                    if(table.containsKey(s1))
                                    {
                                        show = table.get(s1);
                                    }
                                    Log.d("222onMessageReceived = ", s1+"show ==== " + show);
                                    for(int a = 0; a < split.length-1; a++){
                                        Log.d("222onMessageReceived = ", a+" ==== " + split[a]);
                                    }
                                }
                            }
                        }
                        // Each value is stored under its braced key, for example "{sender}",
                        // matching the placeholder form in the templates.
                        keyWordMap.put("{"+key+"}",  show) ;
                    }
                }




                //根据eid读取对应的string
                if(!keyWordMap.isEmpty())
                {
                    if(keyWordMap.containsKey("{eid}"))
                    {
                        // eid is 1-based: eid "4" selects templates.get(3). A non-numeric or
                        // out-of-range eid throws, and no notification is shown.
                        int key = Integer.parseInt(keyWordMap.get("{eid}")) - 1;
                        Log.d("222onMessageReceived = ",  "key = " + key) ;
                        text = templates.get(key).GetContent();
                    }
                    else
                    {
                        // Without eid there is no template, so the replacements below act on an
                        // empty string and the notification text is empty.
                        text = "";
                    }


                    // String.replace substitutes every literal occurrence without regex. For
                    // example, template "{sender}: {msg}" with sender "X" and msg "hi" gives "X:
                    // hi".
                    for (Map.Entry<String, String> entry : keyWordMap.entrySet()) {
                        text = text.replace(entry.getKey(), entry.getValue());
                    }
                }



                Log.d("222onMessageReceived = ", "显示" +  text) ;


                // The title comes from the notification payload. A data-only message, the usual
                // form in the background, has none and is shown without a title.
                createNotification(text, remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null);


            }

            // Check if message contains a notification payload.
            else if (remoteMessage.getNotification() != null) {
                // A data payload takes precedence, so this branch runs only for notification-only
                // messages.
                String sMessage = remoteMessage.getNotification().getBody();

                Log.d(TAG, "Message Notification Body: " + sMessage);
                createNotification(sMessage, remoteMessage.getNotification().getTitle());
            }
        }catch (Exception e){
            Log.d(TAG, "Error: " + e);
        }
    }

    /**
     * 判断程序是否在后台。
     */
    public static boolean isBackground(Context context)
    {
        // A null context is treated as background.
        if (context == null)
            return true;

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // If no process matches the package name, the result stays background.
        boolean background = true;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            if (appProcess.processName.equals(context.getPackageName()))
            {
                // Foreground and visible importance count as not background. Background and every
                // other level count as background, and the last matching process decides.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
                    background = true;
                else if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND )
                    background = false;
                else if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                    background = false;
                else
                    background = true;
            }
        }
        return background;
    }


    /**
     * 返回assets文件夹内的文件内容
     * @param context  上下文参数
     * @param path  assets文件夹内的文件路径
     * @return 返回读取到的内容
     */
    public static String readAssetsTxt(Context context, String path){
        try {
            // available() is used as the file size and filled by a single read. The bytes are
            // decoded as UTF-8, and on IOException the literal "err" is returned instead of
            // throwing.
            InputStream is = context.getAssets().open(path);
            // 获取文件的字节数
            int length = is.available();
            // 创建byte数组
            byte[] buffer = new byte[length];
            // 将文件中的数据读到byte数组中
            is.read(buffer);
            is.close();
            return new String(buffer,"utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "err";
        }
    }

    /**
     * Called when the registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Schedule async work using WorkManager.
     */
    private void scheduleJob() {
        // A one-time request with no constraints, built anew on each call.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    public void sendNotification(String messageBody) {

        // The title always comes from a string resource, not from the message.
        String sMessageTitle = getString(R.string.fcm_message);
        Log.d("FireBase", "Title = " + sMessageTitle + "  Text" + messageBody);

        Intent intent = new Intent(this, UnityMainPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Long.toString(System.currentTimeMillis()));//用当前时间来刷新一下intent,避免拿到旧intent
        // Request code 0 with FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take
        // this intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Log.d("FireBase", " intent =  " +" pendingIntent = " + pendingIntent + "   channelId = " + channelId);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.app_icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(sMessageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "----Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each call replace the previous one. createNotification's ids start
        // at 1, so the two never collide.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }


    public void createNotification(String contentText, String aMessageTitle) {

        if(NOTIFY_ID > 1000){
            NOTIFY_ID = 0;
        }
        NOTIFY_ID++;
        Intent intent = new Intent(this,UnityMainPlayerActivity.class);
        // The channel name comes from a resource and can differ by locale, which is why the
        // channel is compared by name below.
        String CHANNEL_ONE_NAME = getString(R.string.channel);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {/* Android 8.0及以上   */
            String CHANNEL_ONE_ID = "user_channel_1_com.lanlefen.spring.google";
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ONE_ID);
            // 渠道不存在或名称已改变时重新创建
            if(notificationChannel == null || !notificationChannel.getName().equals(CHANNEL_ONE_NAME)) {
                //用户可以看到此消息
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel = new NotificationChannel(CHANNEL_ONE_ID,
                        CHANNEL_ONE_NAME, importance);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{500, 500, 500});
                notificationManager.createNotificationChannel(channel);
            }
            // From Android 8.0 the channel's settings, such as importance and vibration, govern
            // how the notification alerts.
            builder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 and flag 0 give every notification the same PendingIntent for the
            // main activity.
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    0,
                    intent,
                    0);
            // 设置通知标题
            builder.setContentTitle(aMessageTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.app_icon)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(aMessageTitle)
                    .setVibrate(new long[]{500, 500, 500});
        }
        else /*  Android 8.0以下   */{

            // Before Android 8.0 there are no channels, so the builder takes no channel id and its
            // priority sets the alert level.
            builder = new NotificationCompat.Builder(this);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP  );
            PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);

            builder.setContentTitle(aMessageTitle)
                    .setContentText(contentText)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(aMessageTitle)
                    .setVibrate(new long[]{500, 500, 500})
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        Notification notification = builder.build();
        // Distinct ids keep earlier notifications visible, until the counter wraps and an old id
        // is reused.
        notificationManager.notify(NOTIFY_ID, notification);
    }
}
